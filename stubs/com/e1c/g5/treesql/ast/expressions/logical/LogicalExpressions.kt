// Host stand-in: TreeSQL AST (com.e1c.g5.treesql.ast).
package com.e1c.g5.treesql.ast.expressions.logical

import com.e1c.g5.treesql.ast.expressions.IExpression

enum class LogicalOperator { AND }

/** The operands joined by one [operator]. */
class LogicalMultiExpression(val operator: LogicalOperator, operands: List<IExpression>) : IExpression {
    val operands: List<IExpression> = operands.toList()

    companion object Description {
        fun create(operator: LogicalOperator, operands: List<IExpression>): LogicalMultiExpression =
            LogicalMultiExpression(operator, operands)
    }
}

class LogicalNotExpression(val operand: IExpression) : IExpression
