package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessControlUser
import com.e1c.g5rt.appengine.users.common.constants.UserConstants

/**
 * Коллбэк для фильтрации обобщённых пользователей,
 * у которых установлен флаг [UserConstants.FLAG].
 */
internal data object UserFlagFilter : (AccessControlUser) -> Boolean {

    override fun invoke(usr : AccessControlUser): Boolean {
        // Comparing with true makes a missing attribute or a non-Boolean value count as unset.
        return usr.attribute(UserConstants.FLAG) == true
    }

}
