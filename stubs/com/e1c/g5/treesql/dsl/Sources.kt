// Host stand-in: TreeSQL DSL (com.e1c.g5.treesql.dsl).
package com.e1c.g5.treesql.dsl

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.statements.IFromListItem
import com.e1c.g5.treesql.ast.statements.ISelectListItem
import com.e1c.g5.treesql.ast.statements.InnerJoinFromListItem
import com.e1c.g5.treesql.ast.statements.NamedFromListItem

/** An alias of a row source, and the fields read through it. */
class RowsSourcePlaceHolder(alias: String) {
    val alias: ShortName = ShortName.unqualified(alias)

    fun field(name: String): FieldExpression = field(ShortName.unqualified(name))

    fun field(name: ShortName): FieldExpression = FieldExpression(alias, name)

    fun fields(names: List<String>): SelectList = SelectList(names.map { field(it) })

    companion object {
        fun t1(): RowsSourcePlaceHolder = RowsSourcePlaceHolder("t1")

        fun t2(): RowsSourcePlaceHolder = RowsSourcePlaceHolder("t2")
    }
}

/** A view not yet given an alias. */
class ViewWithoutAlias(val name: LongName) {

    fun `as`(alias: RowsSourcePlaceHolder): ProtoRowsSource = ProtoRowsSource(NamedFromListItem(name, alias.alias))

    companion object {
        fun view(name: LongName): ViewWithoutAlias = ViewWithoutAlias(name)

        /** An application view (empty namespace). */
        fun view(name: String): ViewWithoutAlias = ViewWithoutAlias(LongName("", name))
    }
}

/** A FROM source being built. */
class ProtoRowsSource(val item: IFromListItem) {

    fun innerJoin(right: ProtoRowsSource): Join = Join(right)

    inner class Join internal constructor(private val right: ProtoRowsSource) {
        fun on(condition: IExpression): ProtoRowsSource = ProtoRowsSource(InnerJoinFromListItem(item, right.item, condition))
    }
}

/** The columns of a SELECT; a select list given to [select] adds its columns in place. */
class SelectList internal constructor(val items: List<ISelectListItem>) : ISelectListItem {
    companion object {
        fun select(vararg items: ISelectListItem): SelectList =
            SelectList(items.flatMap { if (it is SelectList) it.items else listOf(it) })
    }
}
