package com.e1c.g5rt.appengine.accesscontrol.runtime

import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessDescriptor
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessKeyHeaders.AccessKeyHeader
import com.e1c.g5rt.appengine.core.entity.common.G5EntityReference
import com.e1c.g5rt.appengine.core.mdd.common.types.MdType
import com.e1c.g5rt.appengine.core.runtime.api.Component

/**
 * Компонент, предоставляющий наборы описателей доступа к данным.
 */
@Component
interface AccessControlProvider {

    /**
     * Получить список наборов описателей доступа по типу элемента данных.
     *
     * @param type тип элемента данных.
     * @return список описателей доступа.
     */
    fun getAccessSetsByType(type: MdType): List<AccessDescriptor<out AccessKeyHeader>>

    /**
     * Получить список наборов описателей доступа по ссылке сущности.
     *
     * @param reference ссылка на сущность.
     * @return список описателей доступа.
     */
    fun getAccessSetsByEntity(reference: G5EntityReference): List<AccessDescriptor<out AccessKeyHeader>>

}
