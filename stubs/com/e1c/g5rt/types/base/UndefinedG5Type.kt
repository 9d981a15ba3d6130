// Host stand-in: com.e1c.g5rt.types.base (the "Undefined" type and its single value).
package com.e1c.g5rt.types.base

import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.vals.IG5TypeHolder
import com.e1c.g5rt.utils.common.LangAlias

class UndefinedG5Type private constructor() : IG5Type, IG5TypeHolder {
    override val g5Type: IG5Type get() = this

    override fun getSignature(alias: LangAlias): String = "Undefined"

    override fun toString(): String = "Undefined"

    companion object {
        @JvmField
        val VALUE_INSTANCE = UndefinedG5Type()
    }
}
