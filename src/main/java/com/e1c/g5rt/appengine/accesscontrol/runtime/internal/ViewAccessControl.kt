/*
 * Answers the query engine's access questions about views: whether an operation is allowed,
 * whether reads need a row-level predicate, what that predicate is, how results may be cached, and
 * which arguments the predicate takes. Views are mapped to entity types through
 * EntityTypeProvider, and operations to privileges through OperationPrivilegeMap.
 * RlsPredicateBuilder decides whether privileges are computed per object, builds the predicate and
 * supplies the current user id. hasReadPredicate uses the same early exits as isPrivilegeGranted
 * but answers false where the other grants access.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.lang.execution.AccessControlCachePartition
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.lang.execution.ProtectionPredicate
import com.e1c.g5.treesql.lang.execution.ViewOperation
import com.e1c.g5rt.appengine.core.accesscontrol.common.IPrivilege
import com.e1c.g5rt.appengine.core.accesscontrol.common.PrivilegeSetProvider
import com.e1c.g5rt.appengine.core.accesscontrol.common.views.IViewOperationPrivilege
import com.e1c.g5rt.appengine.core.entity.common.EntityType
import com.e1c.g5rt.appengine.core.entity.common.EntityTypeProvider
import com.e1c.g5rt.appengine.core.entity.common.rtmetadata.EntityAccessControlMetadata
import com.e1c.g5rt.appengine.core.mdd.common.types.MdType
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataProvider
import com.e1c.g5rt.appengine.core.runtime.api.Component
import com.e1c.g5rt.appengine.core.runtime.api.RequestContext
import com.e1c.g5rt.appengine.core.users.common.types.UserType
import com.e1c.g5rt.appengine.core.variant.shared.identity.BuiltinPrincipals
import com.e1c.g5rt.appengine.eventlog.common.EventLogViews
import com.google.common.collect.ImmutableMap
import dagger.Lazy
import java.util.EnumMap
import javax.inject.Inject

@Component
class ViewAccessControl @Inject internal constructor(
    private val accessControlService: Lazy<AccessControlService>,
    private val privilegeSetProvider: PrivilegeSetProvider,
    private val accessControlConditionBuilder: RlsPredicateBuilder,
    private val rtMetadataProvider: IRtMetadataProvider,
    private val entityTypeProvider: EntityTypeProvider,
    private val request: RequestContext,

    ) : IAccessControl {
    /**
     * Checks run in order and stop at the first match. Views with an empty or _sys namespace are
     * allowed, as are all views under full access. Event log views need common access. Views with
     * no entity type, the user type, and operations that no privilege of the type maps to are also
     * allowed. Only after all these is the type privilege checked.
     */
    override fun isPrivilegeGranted(view: LongName, operation: ViewOperation): Boolean {
        if (view.namespace.isEmpty()) {
            return true
        }
        if ("_sys" == view.namespace) {
            return true
        }

        if (accessControlService.get().isFullAccess) {
            return true
        }

        if (EventLogViews.VIEWS.contains(view)) {
            return accessControlService.get().hasCommonAccess()
        }

        val entityType = entityTypeProvider.findEntityType(view) ?: return true

        if (entityType == UserType.ENTITY_TYPE) {
            return true
        }

        val privilege = findPrivilege(entityType, operation) ?: return true
        return accessControlService.get().hasTypePrivilege(entityType, privilege)
    }

    /**
     * Unlike isPrivilegeGranted, this method has no event log case, so such a view gets a
     * predicate only if it resolves to an entity type. Otherwise a predicate is needed only when
     * the builder reports that the read privilege is computed per object.
     */
    override fun hasReadPredicate(view: LongName): Boolean {
        if (view.namespace.isEmpty()) {
            return false
        }
        if ("_sys" == view.namespace) {
            return false
        }

        if (accessControlService.get().isFullAccess) {
            return false
        }

        val entityType = entityTypeProvider.findEntityType(view) ?: return false
        // Для типа пользователей предикат чтения есть всегда
        if (entityType == UserType.ENTITY_TYPE) {
            return true
        }

        val privilege = findPrivilege(entityType, ViewOperation.READ) ?: return false
        return accessControlConditionBuilder.isPrivilegeComputedPerObject(entityType, privilege)
    }

    /**
     * An empty namespace fails require with IllegalArgumentException. getValue throws
     * NoSuchElementException when the type's RLS metadata has no READ entry. The same name,
     * Protected, goes to the builder as text and to the ProtectionPredicate as a ShortName.
     */
    override fun getReadPredicate(view: LongName): ProtectionPredicate {
        require(view.namespace.isNotEmpty())
        val type = entityTypeProvider.getEntityType(view)

        val rlsMetadata = getAccessControlMetadata(type)
            .rlsMetadata()
            .getValue(ViewOperation.READ)
        val rlsViewName = rlsMetadata.rlsViewName()
        val rlsKeyField = rlsMetadata.rlsKeyField()
        val predicate = accessControlConditionBuilder.buildRlsPredicate(
            type,
            rlsViewName,
            rlsKeyField,
            protectedName
        )
        return ProtectionPredicate(predicate, PROTECTED_NAME)
    }

    /**
     * Builds a new OperationPrivilegeMap on every call. Returns null when the type has no
     * privilege list or when none of its privileges grants the operation.
     */
    private fun findPrivilege(type: MdType, operation: ViewOperation): IPrivilege? {
        val privileges: List<IPrivilege> = privilegeSetProvider.getPrivileges(type) ?: return null
        val privilegesMapping = OperationPrivilegeMap(privileges)
        return privilegesMapping.getPrivileges()[operation]
    }

    /**
     * Any additional access keys give NO. Without a user id, only the built-in anonymous
     * principal, matched by identity, gets ANONYMOUS; everyone else gets NO. A known user id gives
     * REGULAR, which is the case where getReadPredicateArguments passes the id.
     */
    override fun getCachePartition(): AccessControlCachePartition {
        val additionalKeys = accessControlService.get().additionalKeys
        if (!additionalKeys.isEmpty()) {
            return AccessControlCachePartition.NO
        }
        if (accessControlConditionBuilder.userId == null) {
            val accessPrincipal = request.principal
            if (accessPrincipal === BuiltinPrincipals.anonymous()) {
                return AccessControlCachePartition.ANONYMOUS
            }
            return AccessControlCachePartition.NO
        }
        return AccessControlCachePartition.REGULAR
    }

    /**
     * The user id is bound under RlsPredicateBuilder.USER_ID_PARAMETER. Without an id no arguments
     * are passed, and ImmutableMap.of is never given a null value.
     */
    override fun getReadPredicateArguments(): Map<ShortName, Any?> {
        val userId = accessControlConditionBuilder.userId
        return if (userId == null) emptyMap() else ImmutableMap.of(PARAM_USER_ID, userId)
    }

    /**
     * The as cast throws if the provider returns null or metadata of another class.
     */
    private fun getAccessControlMetadata(type: EntityType): EntityAccessControlMetadata {
        return rtMetadataProvider.getRtMetadata(EntityAccessControlMetadata.getPath(type)) as EntityAccessControlMetadata
    }

    companion object Defaults {
        const val protectedName: String = "Protected"
        private val PROTECTED_NAME: ShortName = ShortName.unqualified(protectedName)
        private val PARAM_USER_ID: ShortName = ShortName.unqualified(RlsPredicateBuilder.USER_ID_PARAMETER)
    }

    /**
     * Maps each view operation to the single IViewOperationPrivilege that grants it; privileges of
     * other kinds are skipped.
     */
    private class OperationPrivilegeMap(privileges: List<IPrivilege>) {
        private val operationPrivileges = EnumMap<ViewOperation, IPrivilege>(ViewOperation::class.java)

        init {
            for (privilege in privileges) {
                if (privilege is IViewOperationPrivilege) {
                    for (operation in privilege.getGrantedViewOperations()) {
                        putPrivilege(operation, privilege)
                    }
                }
            }
        }

        private fun putPrivilege(operation: ViewOperation, privilege: IPrivilege) {
            // put returns the previous value, so a second privilege for the same operation fails
            // require with IllegalArgumentException. Example: two privileges that both grant READ
            // make the constructor throw, and with it findPrivilege.
            require(operationPrivileges.put(operation, privilege) == null)
        }

        /**
         * Returns the backing EnumMap itself, not a copy.
         */
        fun getPrivileges(): Map<ViewOperation, IPrivilege> {
            return operationPrivileges
        }
    }
}
