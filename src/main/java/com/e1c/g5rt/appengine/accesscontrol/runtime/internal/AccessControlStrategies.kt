package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.core.runtime.api.Component
import dagger.Lazy
import javax.inject.Inject

/**
 * Each strategy sits behind a dagger Lazy, so an implementation is created only when its property
 * is first read, and later reads reuse that same instance.
 */
@Component
class AccessControlStrategies @Inject constructor(
    private val onAppUpdateGetter: Lazy<QueuedAccessRecomputer>,
    private val syncStrategyGetter: Lazy<DirectAccessRecomputer>,
    private val onContextCloseStrategyGetter: Lazy<ComputeQueueStrategy>
) {

    /**
     * Универсальная реализация перевычисления доступа при применении приложения
     */
    val onContextCloseStrategy: AccessRecomputer
        get() = onContextCloseStrategyGetter.get()

    /**
     * Реализация перевычисления доступа при применении приложения в ручную, во время обычного контекста
     */
    val onAppUpdateStrategy: AccessRecomputer
        get() = onAppUpdateGetter.get()

    /**
     * Реализация перевычисления доступа при принудительном перевычислении доступа
     */
    val syncStrategy: AccessRecomputer
        get() = syncStrategyGetter.get()
}
