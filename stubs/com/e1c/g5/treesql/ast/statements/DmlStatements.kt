// Host stand-in: TreeSQL AST (com.e1c.g5.treesql.ast).
package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.IExpression

/** A statement that changes rows. */
interface IDmlStatement

/** Inserts one row into [viewName]: each of [columns] gets the value of the expression at its place in [values]. */
class InsertStatement(val viewName: LongName, columns: List<String>, values: List<IExpression>) : IDmlStatement {
    val columns: List<String> = columns.toList()
    val values: List<IExpression> = values.toList()

    init {
        require(this.columns.size == this.values.size) { "INSERT into $viewName: ${columns.size} columns, ${values.size} values" }
    }
}

/** Deletes the rows of [viewName] (named [alias]) that [where] accepts, all of them without [where]. [usings] is not supported. */
class DeleteStatement(
    val viewName: LongName,
    val alias: ShortName?,
    usings: List<IFromListItem>,
    val where: IExpression?,
) : IDmlStatement {
    val usings: List<IFromListItem> = usings.toList()
}
