// Host stand-in: data layer runtime, TreeSQL parameters (com.e1c.g5rt.appengine.core.datalayer.runtime.treesql).
package com.e1c.g5rt.appengine.core.datalayer.runtime.treesql

import com.e1c.g5.datalayer.misc.ShortName

/** Collects the values of a statement's parameters, each under a generated name. */
class TreeSqlParameters {
    private val parameters = LinkedHashMap<ShortName, Any?>()

    /** The values added so far, by name. */
    val values: Map<ShortName, Any?> get() = parameters

    /** Adds [value] under a new name (`p1`, `p2`, ...) and returns that name. */
    fun add(value: Any?): ShortName {
        val name = ShortName.unqualified("p${parameters.size + 1}")
        parameters[name] = value
        return name
    }
}
