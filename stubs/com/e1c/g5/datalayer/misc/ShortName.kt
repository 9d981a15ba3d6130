// Host stand-in: data layer names (com.e1c.g5.datalayer.misc), a field, alias or parameter name.
package com.e1c.g5.datalayer.misc

/** A name with an optional namespace; equal by both parts. */
class ShortName private constructor(private val namespace: String, private val name: String) {

    /** The name without its namespace. */
    fun getNamePlain(): String = name

    override fun equals(other: Any?): Boolean = other is ShortName && namespace == other.namespace && name == other.name

    override fun hashCode(): Int = 31 * namespace.hashCode() + name.hashCode()

    override fun toString(): String = if (namespace.isEmpty()) name else "$namespace:$name"

    companion object {
        @JvmStatic
        fun unqualified(name: String): ShortName = ShortName("", name)

        @JvmStatic
        fun fromParts(namespace: String, name: String): ShortName = ShortName(namespace, name)
    }
}
