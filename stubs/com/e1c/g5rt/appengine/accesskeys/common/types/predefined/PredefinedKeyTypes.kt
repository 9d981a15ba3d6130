// Host stand-in: com.e1c.g5rt.appengine.accesskeys.common.types.predefined (the built-in key types).
package com.e1c.g5rt.appengine.accesskeys.common.types.predefined

import com.e1c.g5rt.appengine.accesskeys.common.types.AccessKeyType

class EveryoneKeyType private constructor() : AccessKeyType("Everyone", "Everyone") {
    companion object {
        @JvmField
        val INSTANCE = EveryoneKeyType()
    }
}

class AuthenticatedKeyType private constructor() : AccessKeyType("Authenticated", "Authenticated") {
    companion object {
        @JvmField
        val INSTANCE = AuthenticatedKeyType()
    }
}

class AdminKeyType private constructor() : AccessKeyType("Admins", "Admins") {
    companion object {
        @JvmField
        val INSTANCE = AdminKeyType()
    }
}

class UserKeyType private constructor() : AccessKeyType("User", "User") {
    companion object {
        @JvmField
        val INSTANCE = UserKeyType()
    }
}
