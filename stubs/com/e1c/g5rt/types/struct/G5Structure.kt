// Host stand-in: com.e1c.g5rt.types.struct (structured values: fields by layout).
package com.e1c.g5rt.types.struct

interface G5Structure {
    val layout: G5Layout

    fun getFieldValue(field: G5Field): Any?
}

class G5Layout(private val fields: List<G5Field>) {
    fun fields(): List<G5Field> = fields
}

data class G5Field(private val name: String) {
    fun names(): String = name
}

/** A plain structure value, equal by its field values. */
data class G5StructureValue(val values: Map<String, Any?>) : G5Structure {
    override val layout: G5Layout get() = G5Layout(values.keys.map(::G5Field))

    override fun getFieldValue(field: G5Field): Any? = values[field.names()]
}
