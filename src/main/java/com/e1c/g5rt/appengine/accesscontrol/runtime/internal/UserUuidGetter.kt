package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessControlUser
import java.util.UUID

/**
 * Коллбэк для извлечения УИД из объекта пользователя.
 */
internal data object UserUuidGetter : (AccessControlUser) -> UUID {

    /**
     * Unlike UserUuidSelector, this accepts only an AccessControlUser, never a UserRef.
     */
    override fun invoke(usr : AccessControlUser) = usr.uuid()

}
