/*
 * Maps an access descriptor to its set of privileges, as a singleton function object usable
 * wherever a descriptor-to-privileges function is expected.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.core.accesscontrol.common.IPrivilege
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessDescriptor
import com.e1c.g5rt.appengine.core.accesscontrol.common.AccessKey

internal object DescriptorPrivileges : (AccessDescriptor<out AccessKey>) -> Set<IPrivilege> {
    override fun invoke(descriptor: AccessDescriptor<out AccessKey>) =
        descriptor.privileges
}
