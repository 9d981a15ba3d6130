package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessControlUser
import com.e1c.g5rt.appengine.core.users.common.UserRef
import java.util.UUID

/**
 * Коллбэк для получения учётного идентификатора из
 * объекта пользователя.
 *
 * Если объект не является пользователем, приводит его к ссылке
 * на пользователя и возвращает её идентификатор
 */
internal data object UserUuidSelector : (Any?) -> UUID {

    /**
     * A user gives its uuid() directly. Anything else must be a UserRef, and any other value, null
     * included, makes the cast throw.
     */
    override fun invoke(obj : Any?) =
        if (obj is AccessControlUser)
            obj.uuid()
        else (
            (obj as UserRef).userUuid()
        )

}
