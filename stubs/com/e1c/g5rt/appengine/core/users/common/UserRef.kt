// Host stand-in: com.e1c.g5rt.appengine.core.users.common (user references).
package com.e1c.g5rt.appengine.core.users.common

import com.e1c.g5rt.appengine.core.entity.common.EntityReference
import java.util.UUID

interface UserRef : EntityReference {
    fun userUuid(): UUID
}

typealias UserReference = UserRef
