// Host stand-in: application.runtime.server, the application server that loads this module. It holds the
// application's state and builds each request's graph from the module's factories, as the host's Dagger graph does.
package application.runtime.server

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.execution.InMemoryDatabase
import com.e1c.g5.treesql.execution.InMemoryTreeSqlExecutor
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.lang.execution.ViewOperation
import com.e1c.g5rt.appengine.accesscontrol.common.schema.UserAccessKeys
import com.e1c.g5rt.appengine.accesscontrol.runtime.AccessControlListener
import com.e1c.g5rt.appengine.accesscontrol.runtime.AccessControlProvider
import com.e1c.g5rt.appengine.accesscontrol.runtime.AccessControlResolver
import com.e1c.g5rt.appengine.accesscontrol.runtime.internal.*
import com.e1c.g5rt.appengine.accesskeys.common.types.AccessKeyType
import com.e1c.g5rt.appengine.accesskeys.common.types.predefined.AdminKeyType
import com.e1c.g5rt.appengine.accesskeys.common.types.predefined.AuthenticatedKeyType
import com.e1c.g5rt.appengine.accesskeys.common.types.predefined.EveryoneKeyType
import com.e1c.g5rt.appengine.accesskeys.common.types.predefined.UserKeyType
import com.e1c.g5rt.appengine.accesskeys.runtime.AccessKeyCallbacks
import com.e1c.g5rt.appengine.accesskeys.runtime.AccessKeyService
import com.e1c.g5rt.appengine.core.accesscontrol.common.IPrivilege
import com.e1c.g5rt.appengine.core.accesscontrol.common.PrivilegeSetProvider
import com.e1c.g5rt.appengine.core.accesscontrol.common.rtmetadata.AccessSettings
import com.e1c.g5rt.appengine.core.accesscontrol.common.views.IViewOperationPrivilege
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.*
import com.e1c.g5rt.appengine.core.appliedcontexts.runtime.AppliedContextsService
import com.e1c.g5rt.appengine.core.cache.espi.IG5ApplicationCache
import com.e1c.g5rt.appengine.core.datalayer.common.schema.view.md.ViewHolderImpl
import com.e1c.g5rt.appengine.core.datalayer.common.schema.view.viewMdPath
import com.e1c.g5rt.appengine.core.entity.common.EntityAttributes
import com.e1c.g5rt.appengine.core.entity.common.EntityReference
import com.e1c.g5rt.appengine.core.entity.common.EntityService
import com.e1c.g5rt.appengine.core.entity.common.EntityType
import com.e1c.g5rt.appengine.core.entity.common.EntityViewNames
import com.e1c.g5rt.appengine.core.entity.common.rtmetadata.EntityAccessControlMetadata
import com.e1c.g5rt.appengine.core.entity.runtime.EntityObject
import com.e1c.g5rt.appengine.core.entitylocking.runtime.EntityLockingService
import com.e1c.g5rt.appengine.core.entity.runtime.EntityStore
import com.e1c.g5rt.appengine.core.entity.runtime.ObjectReader
import com.e1c.g5rt.appengine.core.entity.runtime.events.EntityChangeEvent
import com.e1c.g5rt.appengine.core.entity.runtime.events.EntityLifecycleEvent
import com.e1c.g5rt.appengine.core.eventbus.EventListener
import com.e1c.g5rt.appengine.core.mdd.common.types.MdType
import com.e1c.g5rt.appengine.core.mdd.common.types.TypeKind
import com.e1c.g5rt.appengine.core.mdd.common.types.providers.ProjectTypeProvider
import com.e1c.g5rt.appengine.core.mdd.common.types.providers.TypeProvider
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataRegistry
import com.e1c.g5rt.appengine.core.runtime.RuntimeEnvironment
import com.e1c.g5rt.appengine.core.runtime.api.EventLog
import com.e1c.g5rt.appengine.core.runtime.api.RequestContext
import com.e1c.g5rt.appengine.core.runtime.api.UserHandlersMode
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager
import com.e1c.g5rt.appengine.core.users.common.types.UserType
import com.e1c.g5rt.appengine.core.variant.shared.identity.IPrincipal
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.collections.iface.IG5ReadableCollection
import com.e1c.g5rt.types.struct.G5Structure
import com.e1c.g5rt.types.struct.G5StructureValue
import com.e1c.g5rt.utils.common.Term
import dagger.internal.DoubleCheck
import java.util.UUID
import javax.inject.Provider

/** The application: its database, metadata, types, entities, caches and event log. */
class ApplicationServer {
    val database = InMemoryDatabase()
    val metadata = RtMetadataRegistry()
    val entities = EntityStore()
    val runtime = RuntimeEnvironment()
    val applicationCache = IG5ApplicationCache()
    val eventLog = EventLog()
    val hashCache: HashCache = HashCache_Factory.newInstance()
    val descriptorsCache: DescriptorsCache = DescriptorsCache_Factory.newInstance(applicationCache)
    private val accessKeyService = AccessKeyService()
    private val accessKeyCallbacks = AccessKeyCallbacks()
    private val types = LinkedHashMap<String, MdType>()
    private val privileges = HashMap<MdType, List<IPrivilege>>()
    private val managerTypes = HashMap<MdType, MdType>()
    private val entityViews = HashMap<LongName, EntityType>()
    private val savedStates = HashMap<EntityReference, G5Structure>()

    private val typeRegistry = object : ProjectTypeProvider, TypeProvider {
        override fun findType(id: String): MdType? = types[id]

        override fun findById(id: String?): IG5Type? = types[id]

        override fun <T : MdType> getTypesOfKind(kind: TypeKind<T>): Set<T> = types.values.filterIsInstance(kind.typeClass).toSet()
    }

    private val privilegeSetProvider = object : PrivilegeSetProvider {
        override fun getPrivileges(type: MdType): List<IPrivilege> = privileges[type].orEmpty()

        override fun getManagerType(type: MdType): MdType = managerTypes.getValue(type)
    }

    private val entityService = object : EntityService {
        override fun findEntityType(view: LongName): EntityType? = entityViews[view]
    }

    /** Runs the application's handlers, registered by name on its manager objects. */
    private val handlerRunner = object : AccessControlResolver {
        override fun getAccessSetsByKeys(manager: ManagerObject, type: MdType, keys: List<*>, resolveLevel: Term) =
            cast<Map<*, IG5ReadableCollection<out AccessDescriptor<out AccessKeyHeader>>>>(run(manager, resolveLevel.name, keys))

        override fun getAccessDescriptorsByKeys(manager: ManagerObject, type: MdType, keys: List<*>, resolveLevel: Term) =
            cast<Map<*, IG5ReadableCollection<out AccessKeyHeader>>>(run(manager, resolveLevel.name, keys))

        override fun getAccessSets(manager: ManagerObject, type: MdType) =
            cast<Collection<AccessDescriptor<out AccessKeyHeader>>>(run(manager, ACCESS_SETS_HANDLER, emptyList<Any>()))

        override fun reportError(message: String): Nothing = throw IllegalStateException(message)

        private fun run(manager: ManagerObject, name: String, keys: List<*>): Any? =
            (manager.handlers[name] ?: reportError("$manager has no handler $name"))(keys)
    }

    init {
        database.createView(UserAccessKeys.name, UserAccessKeys.columns)
        listOf(EveryoneKeyType.INSTANCE, AuthenticatedKeyType.INSTANCE, AdminKeyType.INSTANCE, UserKeyType.INSTANCE)
            .forEach(::addKeyType)
        // Users: every request reads only its own user (the module's RLS predicate of the user type).
        types[UserType.INSTANCE.id] = UserType.INSTANCE
        addEntityView(UserType.INSTANCE, listOf("name"))
        metadata.register(
            EntityAccessControlMetadata.getPath(UserType.INSTANCE),
            EntityAccessControlMetadata(mapOf(ViewOperation.READ to addRlsView(UserType.INSTANCE, ViewOperation.READ)), emptyList()),
        )
    }

    fun addKeyType(type: AccessKeyType) {
        types[type.uniqueId] = type
    }

    /**
     * Declares an entity type: its fields, privileges (one per view operation), access settings, manager
     * object (with the application's handlers) and the handlers that compute per-entity descriptors.
     */
    fun addEntityType(
        type: EntityType,
        fields: List<String>,
        typePrivileges: List<IViewOperationPrivilege>,
        settings: AccessSettings,
        manager: ManagerObject,
        handlers: List<EntityAccessControlMetadata.HandlerMetadata> = emptyList(),
    ) {
        types[type.id] = type
        privileges[type] = typePrivileges
        val managerType = MdType("${type.id}Manager", "${type.name}Manager", type.namespace)
        managerTypes[type] = managerType
        runtime.singletons[managerType] = manager
        metadata.register(AccessSettings.getPath(type), settings)
        addEntityView(type, fields)
        database.createView(EntityViewNames.getDescriptorsViewName(type), listOf("id", "entityId", "keys_hash", "keys_type") + typePrivileges.map { it.name.en() })
        val rls = typePrivileges.flatMap { it.grantedViewOperations }.associateWith { addRlsView(type, it) }
        metadata.register(EntityAccessControlMetadata.getPath(type), EntityAccessControlMetadata(rls, handlers))
    }

    /** The RLS view of the type's entities per key for the operation. */
    private fun addRlsView(type: EntityType, operation: ViewOperation): EntityAccessControlMetadata.RlsMetadata {
        val view = LongName("_sys", "${type.id}_${operation}_rls")
        database.createView(view, listOf("entityId", "keys_hash"))
        return EntityAccessControlMetadata.RlsMetadata(view, REF)
    }

    private fun entityView(type: EntityType) = LongName(type.namespace, type.name)

    private fun addEntityView(type: EntityType, fields: List<String>) {
        val view = entityView(type)
        database.createView(view, fields + EntityAttributes.REFERENCE_ATTRIBUTE_NAME)
        entityViews[view] = type
        metadata.register(type.viewMdPath(), ViewHolderImpl(view, REF))
    }

    /** Opens a request of a user (null: anonymous or system) under a principal. */
    fun openRequest(userId: UUID?, principal: IPrincipal, mode: UserHandlersMode = UserHandlersMode.ENABLED) = Request(userId, principal, mode)

    /** One request's graph, built from the module's factories: one provider per binding of its modules. */
    inner class Request(userId: UUID?, principal: IPrincipal, mode: UserHandlersMode) : AutoCloseable {
        val context = RequestContext(userId, principal, mode)
        val contexts = AppliedContextsService { closed ->
            if (closed is DeferredRecomputationContext || closed is UserHandlersContext) accessCache.recomputeAll()
        }
        val transactionManager = TransactionManager(database)
        private val locks = EntityLockingService(transactionManager)
        val executor = InMemoryTreeSqlExecutor(database) { viewAccessControl.get() }
        private val objectReader = ObjectReader(entities)

        private val commonAccessKeys = single { CommonAccessKeysProvider_Factory.newInstance(hashCache, accessKeyService, entities) }
        private val userKeysCache = single { UserKeysCache_Factory.newInstance() }
        private val keyRepository = single { UserAccessKeyRepository_Factory.newInstance(DoubleCheck.lazy(Provider { executor }), typeRegistry) }
        private val userAccessKeysProvider = single {
            UserAccessKeysProvider_Factory.newInstance(context, userKeysCache.get(), commonAccessKeys.get(), keyRepository.get())
        }
        private val descriptorsViews = single { AccessDescriptorsViewProvider_Factory.newInstance(database) }
        private val descriptorsManager = single {
            AccessDescriptorsManagerImpl_Factory.newInstance(
                descriptorsViews.get(), privilegeSetProvider, transactionManager, locks, executor, typeRegistry, metadata,
            )
        }
        private val descriptorsProvider = single {
            AccessKeyRuntimeProvider_Factory.newInstance(
                descriptorsManager.get(), commonAccessKeys.get(), descriptorsCache, privilegeSetProvider, metadata, transactionManager,
            )
        }
        private val rlsPredicateBuilder = single {
            RlsPredicateBuilder_Factory.newInstance(DoubleCheck.lazy(commonAccessKeys), DoubleCheck.lazy(accessControlService), metadata, context)
        }
        private val managersProvider = single { AccessManagersProvider_Factory.newInstance(metadata, typeRegistry, privilegeSetProvider, runtime) }
        private val accessControlCache = single {
            AccessControlCache_Factory.newInstance(
                DoubleCheck.lazy(recompute), DoubleCheck.lazy(userAccessKeyManager), managersProvider.get(), context, transactionManager,
            )
        }
        private val strategies = single {
            AccessControlStrategies_Factory.newInstance(
                DoubleCheck.lazy(single { QueuedAccessRecomputer_Factory.newInstance(accessControlCache.get()) }),
                DoubleCheck.lazy(single {
                    DirectAccessRecomputer_Factory.newInstance(
                        DoubleCheck.lazy(accessControlService), descriptorsManager.get(), managersProvider.get(), DoubleCheck.lazy(recompute),
                    )
                }),
                DoubleCheck.lazy(single { ComputeQueueStrategy_Factory.newInstance(accessControlCache.get()) }),
            )
        }
        private val accessControlService: Provider<AccessControlService> = single {
            AccessControlService_Factory.newInstance(
                commonAccessKeys.get(), userAccessKeysProvider.get(), descriptorsProvider.get(), metadata, privilegeSetProvider,
                context, eventLog, DoubleCheck.lazy(queryControl), DoubleCheck.lazy(rlsPredicateBuilder), executor, contexts,
                strategies.get(),
            )
        }
        private val viewAccessControl: Provider<ViewAccessControl> = single {
            ViewAccessControl_Factory.newInstance(
                DoubleCheck.lazy(accessControlService), privilegeSetProvider, rlsPredicateBuilder.get(), metadata, entityService, context,
            )
        }
        private val userAccessKeyManager: Provider<UserAccessKeyManager> = single {
            UserAccessKeyManager_Factory.newInstance(
                commonAccessKeys.get(), keyRepository.get(), accessKeyCallbacks, typeRegistry, objectReader, transactionManager,
                accessControlService.get(), userKeysCache.get(), context,
            )
        }
        private val updater: Provider<AccessControlUpdater> = single {
            AccessControlUpdater_Factory.newInstance(
                accessControlService.get(), descriptorsManager.get(), descriptorsProvider.get(), objectReader, locks,
                DoubleCheck.lazy(managers), DoubleCheck.lazy(Provider { entities }), metadata, handlerRunner,
            )
        }
        private val recompute = Provider<RecomputeService> { updater.get() }
        private val queryControl = Provider<IAccessControl> { viewAccessControl.get() }
        private val managers = Provider<AccessControlManagersProvider> { managersProvider.get() }
        private val keysUpdater = single {
            AccessKeysUpdater_Factory.newInstance(accessControlCache.get(), userAccessKeyManager.get(), contexts, context)
        }

        // The bound interfaces of AccessControlComponentModule and AccessControlModule.
        val accessControl: AccessControl get() = accessControlService.get()
        val queryAccessControl: IAccessControl get() = viewAccessControl.get()
        val accessKeysProvider: AccessKeysProvider get() = userAccessKeysProvider.get()
        val descriptors: IAccessDescriptorsManager get() = descriptorsManager.get()
        val accessKeyHandler: AccessKeyHandler get() = userAccessKeyManager.get()
        val accessKeysUpdateHandler: AccessKeysUpdateHandler get() = keysUpdater.get()
        val accessManagers: AccessControlManagersProvider get() = managersProvider.get()
        val accessControlProvider: AccessControlProvider get() = descriptorsProvider.get()
        val recomputeService: RecomputeService get() = updater.get()
        val accessCache: AccessCache get() = accessControlCache.get()
        val accessControlListener: AccessControlListener get() = descriptorsCache
        val changeListeners: Set<EventListener<EntityChangeEvent>> by lazy {
            setOf(AccessKeysEventHandler_Factory.newInstance(keysUpdater.get(), context))
        }
        val lifecycleListeners: Set<EventListener<EntityLifecycleEvent>> by lazy {
            setOf(AccessEntityEventListener_Factory.newInstance(userAccessKeyManager.get(), descriptorsManager.get(), descriptorsViews.get()))
        }
        /** Saves an entity and publishes the change. */
        fun save(entity: EntityObject) {
            val reference = entity.reference()
            val previous = savedStates.put(reference, G5StructureValue(HashMap(entity.fields)))
            entities.put(entity)
            entityRows(entity)?.apply {
                removeIf { it[EntityAttributes.REFERENCE_ATTRIBUTE_NAME] == reference }
                add(entity.row())
            }
            changeListeners.forEach { it.handleEvent(EntityChangeEvent(entity, previous)) }
        }

        /** Deletes an entity and publishes the deletion. */
        fun delete(entity: EntityObject) {
            val reference = entity.reference()
            savedStates.remove(reference)
            entities.remove(reference)
            entityRows(entity)?.removeIf { it[EntityAttributes.REFERENCE_ATTRIBUTE_NAME] == reference }
            lifecycleListeners.forEach { it.handleEvent(EntityLifecycleEvent(entity)) }
        }

        private fun entityRows(entity: EntityObject) =
            entityView(entity.g5Type).takeIf(database::hasView)?.let(database::rows)

        /** Ends the request: calls its end listeners. */
        override fun close() = context.end()
    }

    companion object {
        /** The manager handler that returns a type's access sets. */
        const val ACCESS_SETS_HANDLER = "getAccessSets"
        private val REF = ShortName.unqualified(EntityAttributes.REFERENCE_ATTRIBUTE_NAME)

        /**
         * Each provider builds its value once, on the first get, under a lock, as a scoped Dagger
         * binding wrapped in DoubleCheck.provider does. Unlike DoubleCheck, a factory that reaches
         * its own provider again before it returns is not caught here. Dagger throws when the two
         * calls give different objects. This stub keeps the outer call's object, while whatever
         * was built during that call holds the inner one.
         */
        private fun <T> single(create: () -> T): Provider<T> {
            val value by lazy(create)
            return Provider { value }
        }

        @Suppress("UNCHECKED_CAST")
        private fun <T> cast(value: Any?): T = value as T
    }
}
