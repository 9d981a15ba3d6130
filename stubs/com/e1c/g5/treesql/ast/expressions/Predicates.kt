// Host stand-in: TreeSQL AST (com.e1c.g5.treesql.ast).
package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.treesql.ast.statements.SelectStatement

enum class CompareOperator { EQ, NOT_EQ }

/** `left operator right`; with [nullsEqual] NULL equals NULL, without it a NULL side makes the result unknown. */
class CompareExpression(
    val operator: CompareOperator,
    val left: IExpression,
    val right: IExpression,
    val nullsEqual: Boolean,
) : IExpression

/** `operand IN (items)`; an item whose value is a collection stands for its elements. */
class InExpression(val operand: IExpression, items: List<IExpression>) : IExpression {
    val items: List<IExpression> = items.toList()
}

/** `EXISTS (query)`; the query sees the enclosing query's aliases. */
class ExistsExpression(val query: SelectStatement) : IExpression
