/*
 * Recomputes and stores access descriptors for access-controlled types and their entities. A
 * type-level update asks the resolver for the type's access sets, saves them and invalidates the
 * runtime key provider for that type. An entity-level update either uses the entities it is given
 * or reads every reference of the type. Read references go through batches of 1000, each held
 * under a shared lock while the objects are re-read. Each handler in the type's access control
 * metadata then runs over the entities, and its results are merged per entity in handler order
 * before being saved by type.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5.datalayer.misc.DO_SLOW_CHECK
import com.e1c.g5.treesql.dsl.Expressions
import com.e1c.g5.treesql.dsl.QueryConstruct
import com.e1c.g5rt.appengine.accesscontrol.runtime.AccessControlResolver
import com.e1c.g5rt.appengine.core.accesscontrol.common.IPrivilege
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessControl
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessDescriptor
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessKeyHeaders.AccessKeyHeader
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessControlManagersProvider
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessUpdater
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.EntityAccessObject
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.IAccessDescriptorsManager
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.ManagerObject
import com.e1c.g5rt.appengine.core.entity.common.rtmetadata.EntityAccessControlMetadata
import com.e1c.g5rt.appengine.core.entity.common.rtmetadata.EntityAccessControlMetadata.HandlerMetadata
import com.e1c.g5rt.appengine.core.entity.common.EntityReference
import com.e1c.g5rt.appengine.core.entity.common.EntityType
import com.e1c.g5rt.appengine.core.entity.common.Entity
import com.e1c.g5rt.appengine.core.entity.runtime.EntityManager
import com.e1c.g5rt.appengine.core.entity.runtime.ObjectReader
import com.e1c.g5rt.appengine.core.entitylocking.runtime.LockManager
import com.e1c.g5rt.appengine.core.lock.espi.LockMode
import com.e1c.g5rt.appengine.core.mdd.common.types.MdType
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataProvider
import com.e1c.g5rt.appengine.core.runtime.api.Component
import com.e1c.g5rt.types.struct.G5Structure
import com.google.common.collect.Lists
import dagger.Lazy
import javax.inject.Inject

/**
 * Access control managers and the entity manager come through Dagger Lazy, so each is resolved
 * only on its first get() call.
 */
@Component
class AccessControlUpdater @Inject constructor(
    private val accessControlService: AccessControl,
    private val descriptorsSaver: IAccessDescriptorsManager,
    private val accessDescriptorsProvider: AccessKeyRuntimeProvider,
    private val objectReader: ObjectReader,
    private val lockManagerNoTransaction: LockManager,
    private val accessControlManagersProvider: Lazy<AccessControlManagersProvider>,
    private val entityManagerProvider: Lazy<EntityManager>,
    private val rtMetadataProvider: IRtMetadataProvider,
    private val handlerInvokeService: AccessControlResolver
) : AccessUpdater {

    /**
     * Refreshes only type-level descriptors; per-entity descriptors are left untouched.
     */
    fun updateAllManagers() {
        accessControlService.checkState()
        for (manager in accessControlManagersProvider.get().allAccessManagers) {
            updateDescriptors(manager)
        }
    }

    /**
     * Skips manager types that currently have no entities; passing null makes
     * updateDescriptorsForEntities read every reference of the type.
     */
    fun updateManagersWithEntities() {
        accessControlService.checkState()
        for (manager in accessControlManagersProvider.get().allAccessManagers) {
            if (entityManagerProvider.get().hasEntities(manager.type)) {
                updateDescriptorsForEntities(manager, null)
            }
        }
    }

    /**
     * The save happens before the invalidation, so the provider drops its state for the type only
     * after the new descriptors are stored.
     */
    override fun updateDescriptors(managerObject: ManagerObject) {
        accessControlService.checkState()
        val targetType = managerObject.type
        val keys = handlerInvokeService.getAccessSets(managerObject, targetType)
        descriptorsSaver.setDescriptors(targetType, keys)
        accessDescriptorsProvider.invalidate(targetType)
    }

    override fun updateDescriptorsForEntities(
        managerObject: ManagerObject,
        entities: MutableList<out Entity>?
    ) {
        accessControlService.checkState()
        // Throws ClassCastException if the manager's type is not an EntityType.
        val entityType = managerObject.type as EntityType
        // A supplied list is processed as is, without locking or re-reading; an empty list gives
        // an empty descriptor map.
        if (entities != null) {
            val entityDescriptors = collectHandlerDescriptors(managerObject, entities)
            descriptorsSaver.setDescriptorsByType(entityType, entityDescriptors, true)
        } else {
            // For a null list, all references are read within a privileged context, and
            // updateReferences opens another such context for itself.
            accessControlService.createPrivilegedContext().use {
                updateReferences(
                    managerObject,
                    objectReader.readReferences(entityType)
                )
            }
        }
    }

    override fun updateReferences(managerObject: ManagerObject, references: List<EntityReference>) {
        accessControlService.createPrivilegedContext().use {
            val entityType = managerObject.type as EntityType
            // The name of the type's key field is used to build the IN query that re-reads each
            // batch by reference.
            val keyToQuery = objectReader.readKeyInfo(entityType).name
            // For example, 2500 references give batches of 1000, 1000 and 500; each batch is
            // locked, read and saved separately, so earlier batches stay saved if a later one
            // fails.
            for (referencesPart in Lists.partition(references, BATCH_SIZE)) {
                // The shared lock spans both the read and the save for the batch and is released
                // when the use block ends.
                lockManagerNoTransaction.lock(referencesPart, LockMode.SHARED).use { lock ->
                    val objects = ArrayList<Entity>(BATCH_SIZE)
                    val keys = referencesPart.map { Expressions.constant(it) }
                    // The query result is closed after copying; references whose objects are not
                    // returned simply get no descriptors.
                    objectReader.readObjects(
                        entityType,
                        QueryConstruct.where(QueryConstruct.field(keyToQuery).`in`(keys))
                    ).use { objects += it }
                    val entityDescriptors = collectHandlerDescriptors(managerObject, objects)
                    descriptorsSaver.setDescriptorsByType(entityType, entityDescriptors, true)
                }
            }
        }
    }

    /**
     * Result maps each entity to the descriptors from all handlers; an entity appears only if some
     * handler returned an entry for it.
     */
    private fun collectHandlerDescriptors(
        managerObject: ManagerObject,
        entities: List<Entity>
    ): MutableMap<Entity, MutableCollection<AccessDescriptor<out AccessKeyHeader>>> {
        val entityType = managerObject.type as EntityType
        val accessControlMetadata = getAccessControlMetadata(entityType)
        val result = LinkedHashMap<Entity, MutableCollection<AccessDescriptor<out AccessKeyHeader>>>()
        for (handlerMetadata in accessControlMetadata.handlersMetadata()) {
            // Non-key handlers are invoked directly on the entities, with the entity type as the
            // access object type.
            val handlerResult = if (!handlerMetadata.isKeyCompute) {
                val entityResults = computeHandlerResults(
                    managerObject,
                    entityType,
                    entities,
                    handlerMetadata
                )
                // Results of a non-key handler are keyed by the entities themselves
                if (DO_SLOW_CHECK) {
                    // Runs only when DO_SLOW_CHECK is enabled, and fails with an empty message.
                    check(entityResults.keys.all { it is Entity }) { "" }
                }
                entityResults
            } else {
                // Key-compute handlers must declare a privilege; checkNotNull throws
                // IllegalStateException otherwise.
                val privilege = checkNotNull(handlerMetadata.privilege())
                // The handler runs once per distinct access object, e.g. three entities sharing
                // two access objects give two inputs, and the results fan back out to all three
                // entities.
                val accessObjectResults = computeHandlerResults(
                    managerObject,
                    handlerMetadata.accessObjectType(),
                    collectAccessObjects(entities, privilege),
                    handlerMetadata
                )
                // Results are keyed by access objects; map them back to the entities
                entities.asSequence()
                    .map { entity ->
                        entity to (accessObjectResults[getAccessObject(entity, privilege)] ?: emptyList())
                    }
                    .filter { (_, descriptors) -> descriptors.isNotEmpty() }
                    .associate { it }
            }
            // getOrPut appends each handler's descriptors to the entity's list, so several
            // handlers accumulate on one entity, and LinkedHashMap keeps first-seen entity order.
            for ((key, value) in handlerResult) {
                val entityList = result.getOrPut(key as Entity) { ArrayList() }
                entityList += value
            }
        }
        return result
    }

    /**
     * Duplicate access objects are removed using G5Structure equality, so entities sharing one are
     * computed once.
     */
    private fun collectAccessObjects(entities: List<Entity>, privilege: IPrivilege): List<G5Structure> =
        entities
            .map { getAccessObject(it, privilege) }
            .distinct()

    /**
     * Throws ClassCastException when the entity does not implement EntityAccessObject.
     */
    internal fun getAccessObject(entity: Entity, privilege: IPrivilege): G5Structure =
        (entity as EntityAccessObject).getAccessObject(privilege)

    private fun computeHandlerResults(
        managerObject: ManagerObject,
        accessObjectType: MdType,
        entities: List<*>,
        handlerMetadata: HandlerMetadata
    ): Map<*, Collection<AccessDescriptor<out AccessKeyHeader>>> {
        // LinkedHashMap preserves the order in which the resolver returns keys.
        val handlerResult = LinkedHashMap<Any?, Collection<AccessDescriptor<out AccessKeyHeader>>>()
        if (!handlerMetadata.isKeyCompute) {
            val handlerTerm = handlerMetadata.computeHandlerTerm()
            // For non-key handlers, each returned key set is converted with asCollection and used
            // as the descriptor collection.
            handlerInvokeService.getAccessSetsByKeys(
                    managerObject,
                    accessObjectType,
                    entities,
                    handlerTerm
                )
                .mapValuesTo(handlerResult) { (_, keys) ->
                    keys.asCollection()
                }
        } else {
            val privilege = checkNotNull(handlerMetadata.privilege())
            val handlerTerm = handlerMetadata.computeHandlerTerm()
            // For key-compute handlers, each key in a group becomes a separate descriptor carrying
            // the single privilege, e.g. a group of two keys yields two descriptors.
            handlerInvokeService.getAccessDescriptorsByKeys(
                    managerObject,
                    accessObjectType,
                    entities,
                    handlerTerm
                )
                .mapValuesTo(handlerResult) { (_, keyGroup) ->
                    keyGroup.map {
                        AccessDescriptor<AccessKeyHeader>(setOf(privilege), setOf(it))
                    }
                }
        }
        return handlerResult
    }

    /**
     * Computes descriptors for one entity without locking or saving them, and returns an empty
     * list when no handler produced any.
     */
    override fun getAccessDescriptors(managerObject: ManagerObject, entity: Entity): Collection<AccessDescriptor<out AccessKeyHeader>> =
        collectHandlerDescriptors(managerObject, listOf(entity))[entity] ?: emptyList()

    /**
     * Assumes the metadata stored under the type's access control path is an
     * EntityAccessControlMetadata; otherwise the cast throws.
     */
    private fun getAccessControlMetadata(type: EntityType): EntityAccessControlMetadata =
        rtMetadataProvider.getRtMetadata(EntityAccessControlMetadata.getPath(type)) as EntityAccessControlMetadata

    companion object {
        /**
         * Also used as the initial capacity of the per-batch object list.
         */
        private const val BATCH_SIZE = 1000
    }
}
