// Host stand-in: com.e1c.g5rt.appengine.users.common.constants (user attribute and field names).
package com.e1c.g5rt.appengine.users.common.constants

object UserConstants {
    const val FLAG = "flag"
}

object UserFieldNames {
    const val SERVICE_FIELD = "service"
    const val TECHNICAL_FIELD = "technical"
}
