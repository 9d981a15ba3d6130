/*
 * Declares the component contract for getting computed access sets for a manager object and
 * metadata type. Results can be keyed by specific access keys at a given resolve level, or
 * returned as one whole collection, and reportError always aborts.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime

import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessDescriptor
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessKeyHeaders.AccessKeyHeader
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.ManagerObject
import com.e1c.g5rt.appengine.core.mdd.common.types.MdType
import com.e1c.g5rt.appengine.core.runtime.api.Component
import com.e1c.g5rt.types.collections.iface.IG5ReadableCollection
import com.e1c.g5rt.utils.common.Term

/**
 * Исполнитель получения результатов расчета наборов доступа.
 */
@Component
interface AccessControlResolver {

    /**
     * Возвращает наборы описателей доступа менеджера по конкретным ключам доступа.
     */
    fun getAccessSetsByKeys(
        manager: ManagerObject,
        type: MdType,
        keys: List<*>,
        resolveLevel: Term
    ): Map<*, IG5ReadableCollection<out AccessDescriptor<out AccessKeyHeader>>>

    /**
     * Takes the same inputs as getAccessSetsByKeys, but each key maps to a readable collection of
     * access key headers instead of full descriptors. The map's key type is a star projection, so
     * callers must cast the keys.
     */
    fun getAccessDescriptorsByKeys(
        manager: ManagerObject,
        type: MdType,
        keys: List<*>,
        resolveLevel: Term
    ): Map<*, IG5ReadableCollection<out AccessKeyHeader>>

    /**
     * Returns every descriptor set of the manager for the type, with no key filtering.
     */
    fun getAccessSets(
        manager: ManagerObject,
        type: MdType,
    ): Collection<AccessDescriptor<out AccessKeyHeader>>

    /**
     * Сгенерировать ошибку.
     */
    fun reportError(message: String): Nothing
}
