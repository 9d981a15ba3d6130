// Host stand-in: TreeSQL executor (com.e1c.g5.treesql.execution), the database it runs on.
package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.datalayer.views.IViewProvider

/** Named views held in memory, each a list of rows (column name to value). */
class InMemoryDatabase : IViewProvider {

    private class View(override val name: LongName, override val columns: List<String>) : ITableView {
        val rows = ArrayList<MutableMap<String, Any?>>()
    }

    private class Snapshot(val rows: Map<LongName, List<Map<String, Any?>>>)

    private val views = LinkedHashMap<LongName, View>()

    fun createView(name: LongName, columns: List<String>) {
        require(name !in views) { "View $name already exists" }
        views[name] = View(name, columns.toList())
    }

    fun hasView(name: LongName): Boolean = name in views

    /** The live rows of the view [name]: changes to this list are changes to the view. */
    fun rows(name: LongName): MutableList<MutableMap<String, Any?>> = view(name).rows

    internal fun columns(name: LongName): List<String> = view(name).columns

    private fun view(name: LongName): View = views[name] ?: throw IllegalArgumentException("No view $name")

    /** A copy of every view's rows, for [restore]. */
    fun snapshot(): Any = Snapshot(views.mapValues { (_, view) -> view.rows.map { LinkedHashMap(it) } })

    /** Puts back the rows of every view as [snapshot] saw them (a view created since then is left empty). */
    fun restore(snapshot: Any) {
        val saved = (snapshot as Snapshot).rows
        for (view in views.values) {
            view.rows.clear()
            saved[view.name]?.forEach { view.rows.add(LinkedHashMap(it)) }
        }
    }

    override fun findView(namespace: String?, name: LongName): List<ITableView> =
        listOfNotNull(views[name]?.takeIf { namespace == null || namespace == name.namespace })
}
