// Host stand-in: TreeSQL DSL (com.e1c.g5.treesql.dsl).
package com.e1c.g5.treesql.dsl

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.parameters.IHostParameterContainer

/** Named parameter values of a statement, by plain names. */
class HostParameterContainer(values: Map<String, Any?>) : IHostParameterContainer {
    override val values: Map<ShortName, Any?> = values.entries.associate { ShortName.unqualified(it.key) to it.value }

    companion object {
        /** From alternating names and values: `of("a", 1, "b", 2)`. */
        fun of(vararg namesAndValues: Any?): HostParameterContainer {
            require(namesAndValues.size % 2 == 0) { "Names and values must alternate" }
            return HostParameterContainer(
                (namesAndValues.indices step 2).associate { namesAndValues[it] as String to namesAndValues[it + 1] },
            )
        }

        fun from(values: Map<ShortName, Any?>): IHostParameterContainer {
            val copy = values.toMap()
            return object : IHostParameterContainer {
                override val values: Map<ShortName, Any?> = copy
            }
        }
    }
}
