/*
 * Maps a privilege to the English variant of its name via name.en().
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.core.accesscontrol.common.IPrivilege

internal object PrivilegeName : (IPrivilege) -> CharSequence {
    override fun invoke(privilege: IPrivilege) = privilege.name.en()
}
