// Host stand-in: TreeSQL executor (com.e1c.g5.treesql.execution).
package com.e1c.g5.treesql.execution

import com.e1c.g5.treesql.ast.statements.IDmlStatement
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.parameters.IHostParameterContainer
import com.e1c.g5rt.bytes.ByteString

/** How the host runs a query (cursors, caching); no option changes the rows. */
enum class TreeSqlExecuteOptions { NO_CURSOR, NO_CURSOR_NO_CACHE }

/** A result row, read by column index or by column name. */
interface ITreeSqlRow {
    operator fun get(index: Int): Any?

    fun getBoolean(column: String): Boolean

    fun getBytes(column: String): ByteString

    fun getString(column: String): String
}

interface ITreeSqlRowSet : Iterable<ITreeSqlRow>, AutoCloseable

interface ITreeSqlExecutor {
    fun executeQuery(statement: SelectStatement, parameters: IHostParameterContainer?, options: TreeSqlExecuteOptions?): ITreeSqlRowSet

    fun executeQuery(statement: SelectStatement, parameters: IHostParameterContainer): ITreeSqlRowSet =
        executeQuery(statement, parameters, null)

    fun executeQuery(statement: SelectStatement, options: TreeSqlExecuteOptions): ITreeSqlRowSet =
        executeQuery(statement, null, options)

    fun executeDml(statement: IDmlStatement, parameters: IHostParameterContainer)

    /** Runs [statement] once for each parameter container (an INSERT adds one row per container). */
    fun executeDmlBatch(statement: IDmlStatement, parameters: List<IHostParameterContainer>) {
        parameters.forEach { executeDml(statement, it) }
    }
}
