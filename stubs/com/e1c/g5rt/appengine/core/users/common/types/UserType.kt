// Host stand-in: com.e1c.g5rt.appengine.core.users.common.types (the users' entity type).
package com.e1c.g5rt.appengine.core.users.common.types

import com.e1c.g5rt.appengine.core.entity.common.EntityType

class UserType private constructor() : EntityType("Users", "Users", "users") {
    companion object {
        @JvmField
        val INSTANCE = UserType()

        @JvmField
        val USER = INSTANCE

        @JvmField
        val ENTITY_TYPE = INSTANCE
    }
}

object UserTypes {
    @JvmField
    val USER = UserType.INSTANCE
}
