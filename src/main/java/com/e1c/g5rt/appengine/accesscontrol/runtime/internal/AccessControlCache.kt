/*
 * Collects the entity references, access key records, users and access managers changed during a
 * request. On recomputeAll it passes them to the recompute service and the user access key
 * manager, then empties every buffer. Deferred managers are recomputed over all their entities,
 * and their buffered references are dropped so they are not processed a second time. When user
 * handlers are disabled, the cache subscribes to request end and recomputes there, and it refuses
 * to do so while a transaction is open.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.accesskeys.common.types.AccessKeyType
import com.e1c.g5rt.appengine.accesskeys.runtime.AccessKeyRecord
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessCache
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessControlManagersProvider
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.ManagerObject
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.RecomputeService
import com.e1c.g5rt.appengine.core.entity.common.Entity
import com.e1c.g5rt.appengine.core.entity.common.G5EntityReference
import com.e1c.g5rt.appengine.core.entity.common.EntityType
import com.e1c.g5rt.appengine.core.mdd.common.types.MdType
import com.e1c.g5rt.appengine.core.runtime.api.Component
import com.e1c.g5rt.appengine.core.runtime.api.RequestContext
import com.e1c.g5rt.appengine.core.runtime.api.UserHandlersMode
import com.e1c.g5rt.appengine.core.runtime.api.spi.RequestEndListener
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager
import com.e1c.g5rt.appengine.users.runtime.User
import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.Multimaps
import dagger.Lazy
import java.util.UUID
import javax.inject.Inject

/**
 * Накапливает измененные сущности, ключи доступа, пользователей и менеджеры доступа
 * и пересчитывает по ним данные доступа.
 */
@Component
class AccessControlCache @Inject constructor(
    private val recomputeService: Lazy<RecomputeService>,
    private val accessKeysByUserManager: Lazy<UserAccessKeyManager>,
    private val accessControlManagersProvider: AccessControlManagersProvider,
    request: RequestContext,
    private val transactionManager: TransactionManager,
) : AccessCache, RequestEndListener {

    /**
     * ArrayListMultimap keeps duplicates, so a reference added twice is passed on twice.
     */
    private val entities = ArrayListMultimap.create<MdType, G5EntityReference>()
    /**
     * Grouped by key type so that each group is rebuilt with a single call.
     */
    private val accessKeys = ArrayListMultimap.create<AccessKeyType, AccessKeyRecord>()

    // Менеджеры, пересчитываемые целиком.
    private val pendingManagers = mutableSetOf<ManagerObject>()
    // Менеджеры сущностных типов; их накопленные сущности исключаются из пересчета по ссылкам.
    private val deferredManagers = mutableSetOf<ManagerObject>()
    /**
     * Keyed by item id, so adding the same user again replaces the earlier instance.
     */
    private val usersById = mutableMapOf<UUID, User>()

    /**
     * Only in this mode does the cache trigger its own recompute at request end; in other modes
     * nothing here starts it.
     */
    init {
        if (request.userHandlersMode == UserHandlersMode.DISABLED)
            request.addRequestListener(this)
    }

    fun addEntity(entity: Entity) {
        entities.put(entity.type, entity.reference)
    }

    fun addAccessKey(key: AccessKeyRecord) {
        accessKeys.put(key.type, key)
    }

    fun addUser(user: User) {
        usersById.put(user.itemId, user)
    }

    /**
     * Зарегистрировать менеджер доступа для пересчета.
     * @param manager менеджер доступа.
     * @param deferred учитывается только для менеджеров сущностных типов.
     */
    fun addManager(manager: ManagerObject, deferred: Boolean = false) {
        // The flag is ignored for non-entity types: addManager(m, true) with a type that is not an
        // EntityType still puts m in pendingManagers.
        if (deferred && manager.type is EntityType)
            deferredManagers += manager
        else
            pendingManagers += manager
    }

    /**
     * Пересчитать данные доступа по накопленным изменениям и очистить состояние.
     */
    override fun recomputeAll() {
        // Returns early when nothing was buffered, so neither lazy service is created.
        if (isIdle()) return
        try {
            pendingManagers.forEach { recomputeService.get().updateDescriptors(it) }
            // Must run before the reference pass, because it clears these managers' types out of
            // entities.
            deferredManagers.forEach {
                recomputeService.get().updateDescriptorsForEntities(it, null)
                entities[it.type].clear() // исключаем из обработки сущностей
            }

            // filterValues skips empty collections, so no manager is looked up for a type with
            // nothing left.
            entities.asMap().filterValues { it.isNotEmpty() }.forEach { (mdType, list) ->
                val manager = accessControlManagersProvider.getAccessManager(mdType)
                // The cast is needed because asMap exposes Collection values; ArrayListMultimap
                // stores lists, so the cast succeeds.
                recomputeService.get().updateReferences(manager, list as List<G5EntityReference>)
            }

            // Makes one call per key type with all its buffered records: for example, three
            // records of two types give two calls.
            Multimaps.asMap(accessKeys).forEach { (type, value) ->
                accessKeysByUserManager.get().rebuildKeysOfTypeFor(null, type, value)
            }

            // Passes a copy, so the clearState that follows does not empty the list handed over.
            accessKeysByUserManager.get().rebuildAccessKeys(ArrayList(usersById.values))
        }
        finally {
            // Runs even when a step throws, so a failed batch is never replayed by a later
            // recompute.
            clearState()
        }
    }

    /**
     * Очистить состояние.
     */
    private fun clearState() {
        entities.clear()
        usersById.clear()
        accessKeys.clear()
        pendingManagers.clear()
        deferredManagers.clear()
    }

    override fun onRequestEnd(request: RequestContext) {
        // error() throws IllegalStateException before any buffered change is processed.
        if (transactionManager.isTransactionActive)
            error("transaction is active")
        recomputeAll()
    }

    /**
     * True only when all five buffers are empty.
     */
    private fun isIdle() = entities.isEmpty()
            && accessKeys.isEmpty()
            && usersById.isEmpty()
            && pendingManagers.isEmpty()
            && deferredManagers.isEmpty()
}
