// Host stand-in: com.e1c.g5rt.appengine.core.runtime.api.transaction (transactions over the in-memory database).
package com.e1c.g5rt.appengine.core.runtime.api.transaction

import com.e1c.g5.treesql.execution.InMemoryDatabase

interface TransactionListener {
    fun onStart()

    fun onCommit()

    fun onRollback()
}

/** Nested transactions; a rollback restores the database, listeners hear the outermost end once. */
class TransactionManager(private val database: InMemoryDatabase) {
    private val snapshots = ArrayList<Any>()
    private val listeners = ArrayList<TransactionListener>()

    val isTransactionActive: Boolean get() = snapshots.isNotEmpty()

    val isInTransaction: Boolean get() = isTransactionActive

    fun addListener(listener: TransactionListener) {
        listeners += listener
    }

    fun beginTransaction(): Transaction {
        snapshots += database.snapshot()
        return Transaction()
    }

    inner class Transaction : AutoCloseable {
        private var ended = false

        fun commit() = end(committed = true)

        /** Rolls back unless committed. */
        override fun close() {
            if (ended) return
            database.restore(snapshots.last())
            end(committed = false)
        }

        private fun end(committed: Boolean) {
            ended = true
            snapshots.removeAt(snapshots.size - 1)
            if (snapshots.isNotEmpty()) return
            val told = listeners.toList()
            listeners.clear()
            told.forEach { if (committed) it.onCommit() else it.onRollback() }
        }
    }
}
