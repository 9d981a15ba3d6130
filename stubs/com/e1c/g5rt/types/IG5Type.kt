// Host stand-in: com.e1c.g5rt.types (the host's type system).
package com.e1c.g5rt.types

import com.e1c.g5rt.utils.common.LangAlias

interface IG5Type {
    fun getSignature(alias: LangAlias): String
}

/** A simple (non-structured) type; access key types are such. */
interface G5SimpleType : IG5Type
