package com.e1c.g5rt.appengine.accesscontrol.runtime

import com.e1c.g5rt.appengine.core.commons.di.DiBinding
import com.e1c.g5rt.types.IG5Type

/**
 * Обработчик доступа к объектам системы.
 */
@DiBinding()
interface AccessControlListener {

    /**
     * Запрос доступа к объектам системы по типу.
     *
     * @param mdType тип по которому запрашиваем доступ.
     */
    fun onTypeAccess(mdType: IG5Type)

}
