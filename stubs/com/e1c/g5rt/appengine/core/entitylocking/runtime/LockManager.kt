// Host stand-in: com.e1c.g5rt.appengine.core.entitylocking.runtime (locks: a registry of held locks).
package com.e1c.g5rt.appengine.core.entitylocking.runtime

import com.e1c.g5rt.appengine.core.entity.common.EntityReference
import com.e1c.g5rt.appengine.core.lock.espi.LockMode
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionListener
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager
import com.e1c.g5rt.types.utils.QName

/** Holds locks until they are closed or, when taken in a transaction, until it ends. */
open class LockManager(private val transactionManager: TransactionManager) {
    val heldLocks = ArrayList<Any>()

    fun lock(resource: String, fields: Map<String, Any?>): AutoCloseable = hold(listOf(resource, fields, LockMode.EXCLUSIVE))

    fun lockByField(resource: String, field: QName, value: Any?): AutoCloseable = hold(listOf(resource, field, value, LockMode.EXCLUSIVE))

    fun lock(references: List<EntityReference>, mode: LockMode): AutoCloseable = hold(listOf(references.toList(), mode))

    private fun hold(lock: Any): AutoCloseable {
        heldLocks += lock
        val release = AutoCloseable { heldLocks.remove(lock) }
        if (transactionManager.isInTransaction) {
            transactionManager.addListener(object : TransactionListener {
                override fun onStart() = Unit

                override fun onCommit() = release.close()

                override fun onRollback() = release.close()
            })
        }
        return release
    }
}

class EntityLockingService(transactionManager: TransactionManager) : LockManager(transactionManager)
