package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.core.runtime.api.Component
import dagger.Lazy
import javax.inject.Inject

@Component
class AccessControlStrategies @Inject constructor(
    onAppUpdateGetter: Lazy<QueuedAccessRecomputer>, syncStrategyGetter: Lazy<DirectAccessRecomputer>,
    onContextCloseStrategyGetter: Lazy<ComputeQueueStrategy>
) {
    private val onAppUpdateGetter: Lazy<QueuedAccessRecomputer>
    private val syncStrategyGetter: Lazy<DirectAccessRecomputer>
    private val onContextCloseStrategyGetter: Lazy<ComputeQueueStrategy>

    init {
        this.onAppUpdateGetter = onAppUpdateGetter
        this.syncStrategyGetter = syncStrategyGetter
        this.onContextCloseStrategyGetter = onContextCloseStrategyGetter
    }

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
