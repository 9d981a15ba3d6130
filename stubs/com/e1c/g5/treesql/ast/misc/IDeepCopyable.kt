// Host stand-in: TreeSQL AST (com.e1c.g5.treesql.ast).
package com.e1c.g5.treesql.ast.misc

/**
 * A node that can be copied with its subtree. The stand-in's nodes are immutable (each keeps its own
 * copies of the lists it is given), so a node is its own deep copy whatever [copyParameters] says.
 */
interface IDeepCopyable {
    fun deepCopyRaw(copyParameters: Boolean): IDeepCopyable = this
}
