/*
 * Wraps a tree-SQL expression into a select-list item, passing null as the item's second
 * constructor argument, as a reusable function object.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem

internal object ExpressionToSelectItem : (IExpression) -> ExpressionSelectListItem {
    override fun invoke(expression: IExpression): ExpressionSelectListItem =
        ExpressionSelectListItem(expression, null)
}
