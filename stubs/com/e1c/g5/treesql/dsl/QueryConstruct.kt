// Host stand-in: TreeSQL DSL (com.e1c.g5.treesql.dsl).
package com.e1c.g5.treesql.dsl

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.statements.DeleteStatement
import com.e1c.g5.treesql.ast.statements.IFromListItem
import com.e1c.g5.treesql.ast.statements.InsertStatement
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.RestrictionMode
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.ast.statements.UnionType

/** A WHERE condition. */
class WhereClause(val expression: IExpression)

/** A query to be added to a union. */
class UnionClause internal constructor(val type: UnionType, val query: SelectStatement)

/** Builds statements; several of these also exist as top-level functions of this package. */
object QueryConstruct {

    /** `SELECT select FROM from WHERE where`, without FROM when [from] is null. */
    fun selectQuery(select: SelectList, from: IFromListItem? = null, where: WhereClause? = null): SelectStatement =
        SelectStatement(
            listOf(
                UnionPart(
                    RestrictionMode.DEFAULT, false, null, select.items, null, listOfNotNull(from),
                    where?.expression, listOf(), null, listOf(),
                ),
            ),
            listOf(UnionType.ALL), listOf(), null, null, listOf(),
        )

    fun from(source: ProtoRowsSource): IFromListItem = source.item

    /** The application view [viewName] (empty namespace), without alias. */
    fun from(viewName: String): IFromListItem = NamedFromListItem(LongName("", viewName), null)

    fun where(condition: IExpression): WhereClause = WhereClause(condition)

    /** A field without alias. */
    fun field(name: String): FieldExpression = FieldExpression(null, ShortName.unqualified(name))

    fun field(name: ShortName): FieldExpression = FieldExpression(null, name)

    fun fields(vararg names: String): SelectList = SelectList(names.map { field(it) })

    fun unionAll(query: SelectStatement): UnionClause = UnionClause(UnionType.ALL, query)

    /** [first] followed by the parts of [others]; none of them may have ORDER BY, OFFSET, LIMIT or TOTALS. */
    fun unionQuery(first: SelectStatement, others: List<UnionClause>): SelectStatement {
        val queries = listOf(first) + others.map { it.query }
        require(queries.all { it.orderBy.isEmpty() && it.limit == null && it.offset == null && it.totals.isEmpty() }) {
            "Only plain queries can be united"
        }
        return SelectStatement(
            queries.flatMap { it.unionParts },
            first.unionTypes + others.flatMap { listOf(it.type) + it.query.unionTypes.drop(1) },
            listOf(), null, null, listOf(),
        )
    }

    /** `INSERT INTO into (columns) VALUES (values)`. */
    fun insert(into: LongName, columns: List<String>, values: List<IExpression>): InsertStatement =
        InsertStatement(into, columns, values)

    fun into(view: LongName): LongName = view

    /** The application view [view] (empty namespace). */
    fun into(view: String): LongName = LongName("", view)

    fun into(view: ITableView): LongName = view.name

    fun columnNames(names: List<String>): List<String> = names

    /** One named parameter per name, named as it. */
    fun parameters(names: List<String>): List<IExpression> = names.map { Expressions.namedParameter(it) }
}

fun selectQuery(select: SelectList, from: IFromListItem? = null, where: WhereClause? = null): SelectStatement =
    QueryConstruct.selectQuery(select, from, where)

fun from(viewName: String): IFromListItem = QueryConstruct.from(viewName)

fun where(condition: IExpression): WhereClause = QueryConstruct.where(condition)

fun field(name: String): FieldExpression = QueryConstruct.field(name)

fun insert(into: LongName, columns: List<String>, values: List<IExpression>): InsertStatement =
    QueryConstruct.insert(into, columns, values)

fun into(view: ITableView): LongName = QueryConstruct.into(view)

fun columns(vararg names: String): List<String> = names.toList()

fun values(vararg values: IExpression): List<IExpression> = values.toList()

/** `DELETE FROM from WHERE where`; [from] names a view. */
fun delete(from: IFromListItem, where: WhereClause): DeleteStatement {
    require(from is NamedFromListItem) { "DELETE needs a view" }
    return DeleteStatement(from.viewName, from.alias, listOf(), where.expression)
}
