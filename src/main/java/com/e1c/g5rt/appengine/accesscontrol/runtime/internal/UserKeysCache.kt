package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.core.accesscontrol.common.AccessKey
import com.e1c.g5rt.appengine.core.runtime.api.Component
import com.google.common.collect.ImmutableList
import javax.inject.Inject

@Component
class UserKeysCache @Inject constructor() {
    /**
     * There is no locking, so concurrent first calls may each run the supplier.
     */
    private var userKeys: ImmutableList<out AccessKey>? = null

    /**
     * Получить список ключей доступа текущего пользователя, либо загрузить их
     *
     * @param supplier Загрузчик ключей пользователя
     * @return Ключи доступа текущего пользователя
     */
    fun getOrLoadUserKeys(supplier: () -> ImmutableList<out AccessKey>): ImmutableList<out AccessKey> {
        var accessKeys = this.userKeys

        // Only null triggers loading, so an empty list is cached like any other.
        if (accessKeys == null) {
            accessKeys = supplier()
            this.userKeys = accessKeys
        }

        return accessKeys
    }

    /**
     * Очистить ключи доступа текущего пользователя
     */
    fun clearUserKeys() {
        userKeys = null
    }
}
