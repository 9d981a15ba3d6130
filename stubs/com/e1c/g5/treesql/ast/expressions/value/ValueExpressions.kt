// Host stand-in: TreeSQL AST (com.e1c.g5.treesql.ast).
package com.e1c.g5.treesql.ast.expressions.value

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.IExpression

/** A constant [value] (a number, string, boolean, or a host value such as a reference or bytes). */
class ConstantExpression(val value: Any?) : IExpression {
    companion object Description {
        fun number(value: Number): ConstantExpression = ConstantExpression(value)

        /** A host value, taken as it is. */
        fun host(value: Any?): ConstantExpression = ConstantExpression(value)
    }
}

/** The column [field] of the row bound under [alias], or, without alias, of the one row that has such a column. */
class FieldExpression(val alias: ShortName?, val field: ShortName) : IExpression

/** The statement's parameter [name]. */
class ParameterExpression(val name: ShortName) : IExpression

/** The attribute [attribute] of the value of [owner] (a reference). */
class AttributeExpression(val owner: IExpression, val attribute: ShortName) : IExpression
