// Host stand-in: data layer views (com.e1c.g5.datalayer.views).
package com.e1c.g5.datalayer.views

import com.e1c.g5.datalayer.misc.LongName

/** A stored view: its name and its columns. */
interface ITableView {
    val name: LongName
    val columns: List<String>
}

/** Finds views by name. */
interface IViewProvider {
    /** The view named [name] as a one-element list, or an empty list; a non-null [namespace] limits the search to that namespace. */
    fun findView(namespace: String?, name: LongName): List<ITableView>
}
