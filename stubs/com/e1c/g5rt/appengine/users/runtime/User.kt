// Host stand-in: com.e1c.g5rt.appengine.users.runtime (the application's users).
package com.e1c.g5rt.appengine.users.runtime

import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessControlUser
import com.e1c.g5rt.appengine.core.entity.common.Entity
import com.e1c.g5rt.appengine.core.entity.runtime.EntityObject
import com.e1c.g5rt.appengine.core.users.common.types.UserType
import java.util.UUID

interface User : AccessControlUser, Entity {
    val itemId: UUID
}

class UserRecord(
    itemId: UUID,
    fields: MutableMap<String, Any?>,
    override val isAdmin: Boolean = false,
) : EntityObject(UserType.INSTANCE, itemId, fields), User {
    override val id: UUID get() = itemId

    override fun uuid(): UUID = itemId

    override fun attribute(name: String): Any? = fields[name]
}
