// Host stand-in: TreeSQL DSL (com.e1c.g5.treesql.dsl).
package com.e1c.g5.treesql.dsl

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.ExistsExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.statements.SelectStatement

object Expressions {
    fun constant(value: Any?): ConstantExpression = ConstantExpression(value)

    fun exists(query: SelectStatement): IExpression = ExistsExpression(query)

    fun namedParameter(name: String): ParameterExpression = ParameterExpression(ShortName.unqualified(name))
}
