// Host stand-in: com.e1c.g5rt.appengine.core.accesscontrol.common (privilege names, privilege sets, constants).
package com.e1c.g5rt.appengine.core.accesscontrol.common

import com.e1c.g5rt.appengine.core.mdd.common.types.MdType

typealias IAccessKey = AccessKey

/** A privilege's names. */
class Names(private val en: String) {
    fun en(): String = en

    override fun toString(): String = en
}

/** A type's privileges and the type of its access manager. */
interface PrivilegeSetProvider {
    fun getPrivileges(type: MdType): List<IPrivilege>

    fun getManagerType(type: MdType): MdType
}

object AccessControlConstants {
    const val ACCESS_DESCRIPTORS_SPACE = "AccessDescriptors"
}
