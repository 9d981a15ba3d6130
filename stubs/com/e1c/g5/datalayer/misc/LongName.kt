// Host stand-in: data layer names (com.e1c.g5.datalayer.misc), a view's full name.
package com.e1c.g5.datalayer.misc

/** A view's full name: [namespace] (empty for the application's own views) and [name]. */
data class LongName(val namespace: String, val name: String) {
    override fun toString(): String = if (namespace.isEmpty()) name else "$namespace.$name"
}
