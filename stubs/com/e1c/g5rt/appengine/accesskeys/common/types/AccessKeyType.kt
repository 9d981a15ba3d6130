// Host stand-in: com.e1c.g5rt.appengine.accesskeys.common.types (access key types).
package com.e1c.g5rt.appengine.accesskeys.common.types

import com.e1c.g5rt.appengine.accesskeys.runtime.AccessKeyRecord
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessControlUser
import com.e1c.g5rt.appengine.core.entity.common.EntityType
import com.e1c.g5rt.appengine.core.mdd.common.types.TypeKind
import com.e1c.g5rt.types.G5SimpleType

/**
 * A type of access keys; its records are entities.
 * @param checkHasAccessKey the application's handler: which of the users hold which of the keys.
 */
open class AccessKeyType(
    val uniqueId: String,
    name: String,
    var checkHasAccessKey: ((List<AccessKeyRecord>, List<AccessControlUser>) -> Any?)? = null,
) : EntityType(uniqueId, name, "accesskeys"), G5SimpleType {
    companion object {
        @JvmField
        val KIND = TypeKind(AccessKeyType::class.java)
    }
}
