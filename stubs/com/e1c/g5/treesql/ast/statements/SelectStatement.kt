// Host stand-in: TreeSQL AST (com.e1c.g5.treesql.ast).
package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.dsl.ProtoRowsSource
import com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder

/** An item of a select list: an [IExpression] (column without alias) or an [ExpressionSelectListItem]. */
interface ISelectListItem

/** A select list column: [expression] named [alias]. */
class ExpressionSelectListItem(val expression: IExpression, val alias: String?) : ISelectListItem

/** ALLOWED: rows that the read predicate refuses are left out; DEFAULT: reading such a row is refused. */
enum class RestrictionMode { DEFAULT, ALLOWED }

enum class UnionType { ALL }

/**
 * One SELECT of a union. [top] limits this part's rows. [into], [groupBy], [having] and [forUpdate] are
 * not supported by the stand-in (the executor refuses a part that uses them).
 */
class UnionPart(
    val restrictionMode: RestrictionMode,
    val distinct: Boolean,
    val top: IExpression?,
    selectList: List<ISelectListItem>,
    val into: LongName?,
    from: List<IFromListItem>,
    val where: IExpression?,
    groupBy: List<IExpression>,
    val having: IExpression?,
    forUpdate: List<LongName>,
) {
    val selectList: List<ISelectListItem> = selectList.toList()
    val from: List<IFromListItem> = from.toList()
    val groupBy: List<IExpression> = groupBy.toList()
    val forUpdate: List<LongName> = forUpdate.toList()
}

/**
 * A query: [unionParts] joined by [unionTypes] (one per part, the first one's unused), the result's columns
 * named by the first part, then ordered by [orderBy] (ascending, over the result's columns), [offset] rows
 * skipped and [limit] rows kept. [totals] is not supported by the stand-in.
 */
class SelectStatement(
    unionParts: List<UnionPart>,
    unionTypes: List<UnionType>,
    orderBy: List<IExpression>,
    val limit: IExpression?,
    val offset: IExpression?,
    totals: List<IExpression>,
) {
    val unionParts: List<UnionPart> = unionParts.toList()
    val unionTypes: List<UnionType> = unionTypes.toList()
    val orderBy: List<IExpression> = orderBy.toList()
    val totals: List<IExpression> = totals.toList()

    init {
        require(this.unionParts.isNotEmpty() && this.unionTypes.size == this.unionParts.size) {
            "A query needs one union type per part"
        }
    }

    /** This query ordered by [expressions] too. */
    fun orderBy(vararg expressions: IExpression): SelectStatement =
        SelectStatement(unionParts, unionTypes, orderBy + expressions, limit, offset, totals)

    /** This query as a FROM source named [alias]. */
    fun `as`(alias: RowsSourcePlaceHolder): ProtoRowsSource = ProtoRowsSource(SubQueryFromListItem(this, alias.alias))
}
