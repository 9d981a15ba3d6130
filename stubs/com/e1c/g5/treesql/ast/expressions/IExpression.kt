// Host stand-in: TreeSQL AST (com.e1c.g5.treesql.ast).
package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator
import com.e1c.g5.treesql.ast.expressions.value.AttributeExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.misc.IDeepCopyable
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.ISelectListItem

/** An expression node; it is also a select list item (a column without alias). */
interface IExpression : IDeepCopyable, ISelectListItem {

    /** Nodes are immutable: the copy is the node itself. */
    fun copy(): IExpression = this

    fun and(other: IExpression): IExpression = LogicalMultiExpression(LogicalOperator.AND, listOf(this, other))

    /** `this = other`; [other] is an expression, or a value taken as a constant. */
    fun eq(other: Any?): IExpression =
        CompareExpression(CompareOperator.EQ, this, other as? IExpression ?: ConstantExpression(other), false)

    /** `this IN (values)`. */
    fun `in`(values: List<IExpression>): IExpression = InExpression(this, values)

    /** `this IN (collection)`, the expression (a parameter) giving a collection of values. */
    fun `in`(collection: IExpression): IExpression = InExpression(this, listOf(collection))

    /** `this IN (values)` with the values as constants. */
    fun inValues(values: Collection<*>): IExpression = InExpression(this, values.map { ConstantExpression(it) })

    /** The attribute [name] of the value of this expression (a reference). */
    fun attribute(name: ShortName): IExpression = AttributeExpression(this, name)

    /** This expression as a select list column named [alias]. */
    fun `as`(alias: String): ExpressionSelectListItem = ExpressionSelectListItem(this, alias)
}
