// Host stand-in: com.e1c.g5rt.appengine.core.entity.runtime (reading stored entities).
package com.e1c.g5rt.appengine.core.entity.runtime

import com.e1c.g5.treesql.dsl.WhereClause
import com.e1c.g5.treesql.execution.InMemoryTreeSqlExecutor
import com.e1c.g5rt.appengine.accesskeys.common.types.AccessKeyType
import com.e1c.g5rt.appengine.accesskeys.runtime.AccessKeyRecord
import com.e1c.g5rt.appengine.core.entity.common.Entity
import com.e1c.g5rt.appengine.core.entity.common.EntityAttributes
import com.e1c.g5rt.appengine.core.entity.common.EntityReference
import com.e1c.g5rt.appengine.core.mdd.common.types.MdType
import com.e1c.g5rt.appengine.core.users.common.types.UserType
import com.e1c.g5rt.appengine.users.runtime.UserRecord

class ObjectReader(private val store: EntityStore) {
    fun readReferences(type: MdType): List<EntityReference> = store.entitiesOf(type).map { it.reference() }

    fun readObjectsReferences(type: UserType): List<EntityReference> = readReferences(type)

    fun readKeyInfo(type: MdType): KeyInfo = KeyInfo(EntityAttributes.REFERENCE_ATTRIBUTE_NAME)

    fun readObjects(type: MdType, where: WhereClause): ObjectSet<Entity> = ObjectSet(select(type, where))

    fun readObjects(type: UserType, where: WhereClause): ObjectSet<UserRecord> = ObjectSet(select(type, where).map { it as UserRecord })

    fun readAllObjects(type: AccessKeyType): ObjectSet<AccessKeyRecord> = ObjectSet(store.entitiesOf(type).map { it as AccessKeyRecord })

    private fun select(type: MdType, where: WhereClause): List<Entity> =
        store.entitiesOf(type).filter { InMemoryTreeSqlExecutor.matches(where.expression, (it as EntityObject).row()) }

    class KeyInfo(val name: String)

    class ObjectSet<T>(private val items: List<T>) : Iterable<T> by items, AutoCloseable {
        override fun close() = Unit
    }
}
