// Host stand-in: com.e1c.g5rt.appengine.core.entitylocking.common (lock resource names).
package com.e1c.g5rt.appengine.core.entitylocking.common

import com.e1c.g5rt.types.utils.QName

object LockingUtils {
    @JvmStatic
    fun spaceOf(typeName: QName, space: String): String = "$typeName/$space"
}
