package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.core.entity.common.EntityReference
import com.e1c.g5rt.appengine.core.users.common.UserRef

/**
 * Коллбэк, приводящий ссылку на объект к ссылке на пользователя.
 */
data object EntityReferenceToUserRef : (EntityReference) -> UserRef {

    override fun invoke(ref : EntityReference): UserRef {
        // This cast is unchecked, so a reference that is not a UserRef throws ClassCastException.
        return ref as UserRef
    }

}
