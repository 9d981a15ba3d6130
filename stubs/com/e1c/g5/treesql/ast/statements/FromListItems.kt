// Host stand-in: TreeSQL AST (com.e1c.g5.treesql.ast).
package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.IExpression

/** A row source of a FROM list; several items in one list are cross-joined. */
interface IFromListItem

/** The view [viewName], its rows named [alias] (null: fields are found by column name). */
class NamedFromListItem(val viewName: LongName, val alias: ShortName?) : IFromListItem

/** The rows of [query] named [alias]. */
class SubQueryFromListItem(val query: SelectStatement, val alias: ShortName) : IFromListItem

/** `left INNER JOIN right ON condition`. */
class InnerJoinFromListItem(val left: IFromListItem, val right: IFromListItem, val condition: IExpression) : IFromListItem
