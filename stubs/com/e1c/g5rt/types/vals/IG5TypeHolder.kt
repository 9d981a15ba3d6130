// Host stand-in: com.e1c.g5rt.types.vals (values that know their type).
package com.e1c.g5rt.types.vals

import com.e1c.g5rt.types.IG5Type

interface IG5TypeHolder {
    val g5Type: IG5Type
}
