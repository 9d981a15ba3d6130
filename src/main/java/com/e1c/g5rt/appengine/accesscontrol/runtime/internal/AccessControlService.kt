/*
 * Decides what the current principal may do with metadata types and entity references, and applies
 * row-level read restrictions to queries over entity views. Access is evaluated against a stack of
 * access scopes. Constructing a scope pushes it and updates the current context and the extra
 * privileges and keys; closing it pops it and restores that state. Type and reference checks hash
 * the keys active for the current context and look for an access descriptor that both lists the
 * privilege and carries one of those keys. Scopes should be closed, usually via use, in reverse
 * order of creation to get the cheap restore path; other closes rebuild the state from the
 * remaining stack.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.use
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalNotExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.statements.IFromListItem
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.RestrictionMode
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.ast.statements.UnionType
import com.e1c.g5.treesql.dsl.HostParameterContainer
import com.e1c.g5.treesql.execution.ITreeSqlExecutor
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.lang.execution.ViewOperation
import com.e1c.g5rt.appengine.core.accesscontrol.common.PrivilegeSetProvider
import com.e1c.g5rt.appengine.core.accesscontrol.common.AccessKey
import com.e1c.g5rt.appengine.core.accesscontrol.common.IPrivilege
import com.e1c.g5rt.appengine.core.accesscontrol.common.rtmetadata.AccessSettings
import com.e1c.g5rt.appengine.core.accesscontrol.common.views.IViewOperationPrivilege
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessContext
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessControl
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessDescriptor
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.DeferredRecomputationContext
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.ManagerObject
import com.e1c.g5rt.appengine.core.appliedcontexts.runtime.AppliedContextsService
import com.e1c.g5rt.appengine.core.datalayer.common.schema.view.md.ViewHolder
import com.e1c.g5rt.appengine.core.datalayer.common.schema.view.md.ViewHolderImpl
import com.e1c.g5rt.appengine.core.datalayer.common.schema.view.md.IViewMd
import com.e1c.g5rt.appengine.core.datalayer.common.schema.view.viewMdPath
import com.e1c.g5rt.appengine.core.entity.common.EntityReference
import com.e1c.g5rt.appengine.core.entity.common.Entity
import com.e1c.g5rt.appengine.core.entity.common.EntityType
import com.e1c.g5rt.appengine.core.entity.common.rtmetadata.EntityAccessControlMetadata
import com.e1c.g5rt.appengine.core.mdd.common.types.MdType
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataProvider
import com.e1c.g5rt.appengine.core.runtime.api.Component
import com.e1c.g5rt.appengine.core.runtime.api.EventLog
import com.e1c.g5rt.appengine.core.runtime.api.RequestContext
import com.e1c.g5rt.appengine.core.runtime.api.UserHandlersMode
import com.e1c.g5rt.appengine.core.variant.shared.identity.BuiltinPrincipals
import com.e1c.g5rt.bytes.ByteString
import com.e1c.g5rt.utils.common.LangAlias
import com.e1c.g5rt.utils.common.collections.G5Collections
import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.ListMultimap
import com.google.common.collect.Lists

import dagger.Lazy

import java.util.HashMap
import java.util.UUID

import javax.inject.Inject

@Component
class AccessControlService @Inject constructor(
    private val commonAccessKeysProvider: CommonAccessKeysProvider,
    private val accessKeysProvider: UserAccessKeysProvider,
    private val accessDescriptorsProvider: AccessKeyRuntimeProvider,
    private val rtMetadataProvider: IRtMetadataProvider,
    private val privilegeSetProvider: PrivilegeSetProvider,
    private val request: RequestContext,
    private val eventLog: EventLog,
    private val viewsAccessControl: Lazy<IAccessControl>,
    private val accessControlConditionBuilder: Lazy<RlsPredicateBuilder>,
    private val executor: ITreeSqlExecutor,
    private val contextsService: AppliedContextsService,
    private val computationStrategies: AccessControlStrategies,
) : AccessControl {
    /**
     * The bottom entry is the default scope pushed from init, and close never pops it. Every
     * AccessScope appends itself when constructed, so the last element is the most recently opened
     * scope.
     */
    private val contextStack = ArrayList<AccessContext>()
    /**
     * Privileges granted per type regardless of keys, filled by additional and explicit privilege
     * scopes. The ArrayListMultimap keeps duplicates, so nested scopes granting the same privilege
     * each hold their own entry.
     */
    val additionalPrivileges: ListMultimap<MdType, IPrivilege> = ArrayListMultimap.create()
    /**
     * Keys merged into the active key set on top of the current context's base keys; duplicates
     * are kept here as well.
     */
    val additionalKeys: MutableList<AccessKey> = ArrayList()
    /**
     * Always the innermost non-additive scope. Additive scopes change only the two collections
     * above, never this field.
     */
    var currentContext: AccessContext? = null
        private set

    /**
     * This block must come after the field declarations, because constructing a scope pushes onto
     * contextStack and clears the collections above.
     */
    init {
        // Стек контекстов пуст - создаём начальный контекст контроля доступа.
        createDefaultContext()
    }

    override fun hasTypePrivilege(
        type: MdType,
        privilege: IPrivilege,
    ): Boolean = checkTypeAccess(type, privilege)

    /**
     * True when the admin key's hash is among the active keys, or under full access, which already
     * covers the admin key.
     */
    override fun hasCommonAccess(): Boolean = hasKey(commonAccessKeysProvider.adminAccessKey)

    override fun getLangAlias(): LangAlias = request.langAlias

    override fun hasFullAccess(): Boolean = isFullAccess

    override fun hasReferencePrivilege(
        reference: EntityReference,
        privilege: IPrivilege,
    ): Boolean = checkReferencePrivilege(reference, privilege)

    override fun applyEntityPrivilege(
        entity: Entity,
        privilegeToCheck: IPrivilege,
        hasPrivilege: Boolean,
    ): Unit = selectComputation().updateEntityAccess(entity, privilegeToCheck, hasPrivilege)

    override fun applyManagerObject(managerObject: ManagerObject): Unit = selectComputation().recomputeManagerObject(managerObject)

    override fun applyManagerObjectEntities(
        managerObject: ManagerObject,
        entities: List<Entity>?,
    ): Unit = selectComputation().recomputeManagerEntities(managerObject, entities)

    override fun applyReadRestriction(
        entityType: EntityType,
        viewOperation: ViewOperation,
        restriction: IExpression?,
        mainTableAlias: ShortName,
        parameters: Map<ShortName, Any>,
    ) {
        // The view holder must be the ViewHolderImpl implementation, and check throws
        // IllegalStateException otherwise. Views without a read predicate need no restriction, so
        // the method returns before building any query.
        val viewMd: ViewHolder = (rtMetadataProvider.getRtMetadata(entityType.viewMdPath()) as IViewMd).getViewHolder()
        check(viewMd is ViewHolderImpl)

        if (!viewsAccessControl.get().hasReadPredicate(viewMd.viewName())) {
            return
        }

        val metadata = getAccessControlMetadata(entityType)
        val rlsMetadata = metadata.rlsMetadata().getValue(viewOperation)
        val predicateBuilder = accessControlConditionBuilder.get()

        // The RLS predicate is copied and negated, so the query below finds rows that the caller's
        // restriction selects but the access rule rejects.
        val rlsCondition =
            predicateBuilder
                .buildRlsPredicate(
                    entityType,
                    rlsMetadata.rlsViewName(),
                    rlsMetadata.rlsKeyField(),
                    mainTableAlias.getNamePlain(),
                )?.deepCopyRaw(true)
                .let { LogicalNotExpression(it as IExpression) }

        val predicate = ArrayList<IExpression>()
        if (restriction != null) {
            predicate.add(restriction)
        }
        // The restriction (when given) and the negated RLS condition are joined with AND. For
        // example, [restriction, NOT rls] gives restriction AND NOT rls.
        predicate.add(rlsCondition)

        // One row is enough to prove a violation, hence the limit of 1. Only the reference field
        // is selected because that reference is what gets checked.
        val rlsQuery =
            buildRlsStatement(
                viewMd = viewMd,
                tableAlias = mainTableAlias,
                limit = 1,
                columns =
                    listOf(
                        FieldExpression(
                            mainTableAlias,
                            viewMd.viewIntelligence
                                .referenceField(),
                        ),
                    ),
                where = LogicalMultiExpression.Description.create(LogicalOperator.AND, predicate),
            )

        val viewParameterBinding =
            viewsAccessControl
                .get()
                .getReadPredicateArguments()
        // Kotlin map plus lets the right operand win, so a view binding overrides a caller
        // parameter with the same name.
        val fullParameters = parameters + viewParameterBinding

        // Runs as a PrivilegedScope so the probing query itself is evaluated with full access. use
        // closes the scope afterwards and restores the previous context, also when the query
        // throws. The result is the first column of the first row, or null when no row comes back.
        val reference: EntityReference? =
            createPrivilegedContext().use {
                executor.executeQuery(rlsQuery, HostParameterContainer.from(fullParameters)).use { queryResult ->
                    queryResult.firstOrNull()?.get(0) as EntityReference?
                }
            }

        // Null means every matching row passes the rule, and nothing more is done. Otherwise the
        // offending reference is passed to checkAccess with the type's privilege that grants this
        // view operation; first throws NoSuchElementException if the type has no such privilege.
        if (reference != null) {
            val viewPrivilege =
                privilegeSetProvider
                    .getPrivileges(entityType)
                    .first { privilege ->
                        privilege is IViewOperationPrivilege &&
                            privilege.getGrantedViewOperations().contains(viewOperation)
                    }

            checkAccess(reference, viewPrivilege)
        }
    }

    /**
     * Builds a single-part SELECT from the view under the given alias, in RestrictionMode.ALLOWED,
     * with the limit as a numeric constant. Column expressions are copied so the statement does
     * not share nodes with the caller's list.
     */
    private fun buildRlsStatement(
        viewMd: ViewHolder,
        tableAlias: ShortName,
        limit: Int,
        columns: List<IExpression>,
        where: IExpression?,
    ): SelectStatement =
        SelectStatement(
            mutableListOf(
                UnionPart(
                    RestrictionMode.ALLOWED,
                    false,
                    ConstantExpression.Description.number(limit),
                    columns.asSequence().map { it.copy() }.toMutableList(),
                    null,
                    mutableListOf<IFromListItem>(NamedFromListItem(viewMd.viewName(), tableAlias)),
                    where,
                    ArrayList(),
                    null,
                    ArrayList(),
                ),
            ),
            mutableListOf(UnionType.ALL),
            ArrayList(),
            null,
            null,
            ArrayList(),
        )

    /**
     * With user handlers disabled, the current context must be a PrivilegedScope (check throws
     * IllegalStateException otherwise) and the app-update strategy is used. An active
     * DeferredRecomputationContext selects the on-close strategy, and anything else recomputes
     * synchronously.
     */
    private fun selectComputation(): AccessRecomputer =
        if (request.userHandlersMode == UserHandlersMode.DISABLED) {
            check(currentContext is PrivilegedScope)
            computationStrategies.onAppUpdateStrategy
        } else if (contextsService.isActive(DeferredRecomputationContext::class.java)) {
            computationStrategies.onContextCloseStrategy
        } else {
            computationStrategies.syncStrategy
        }

    /**
     * Grants when access is full or the privilege is additional for the type. Otherwise the type
     * privilege must hold, and either the privilege's AccessSettings value is not
     * COMPUTED_FOR_EACH_OBJECT or a descriptor from the stored keys plus the given ones matches
     * the active keys.
     */
    fun checkTypePrivilege(
        type: MdType,
        descriptors: Collection<AccessDescriptor<*>>,
        privilege: IPrivilege,
    ): Boolean =
        isFullAccess ||
            additionalPrivileges[type].contains(
                privilege,
            ) ||
            (
                hasTypePrivilege(type, privilege) &&
                    (
                        (
                            rtMetadataProvider.getRtMetadata(
                                AccessSettings.getPath(type),
                                AccessSettings::class.java,
                            )
                        ).getPrivilegeSetting(
                            privilege.getId(),
                        ) != AccessSettings.AccessSettingValue.COMPUTED_FOR_EACH_OBJECT ||
                            matchesDescriptors(
                                G5Collections.concat(accessDescriptorsProvider.getStoredAccessKeys(type), descriptors),
                                privilege,
                            )
                    )
            )

    /**
     * A non-null subjectId evaluates under a temporary UserSecurityContext for that user, so the
     * result reflects that user's keys; use pops it again.
     */
    override fun getTypePrivileges(
        type: MdType,
        subjectId: UUID?,
    ): Set<IPrivilege> =
        if (subjectId == null) {
            collectTypePrivileges(type)
        } else {
            createUserContext(subjectId).use {
                collectTypePrivileges(type)
            }
        }

    override fun getReferencePrivileges(
        reference: EntityReference,
        subjectId: UUID?,
    ): Set<IPrivilege> =
        if (subjectId == null) {
            collectReferencePrivileges(reference)
        } else {
            createUserContext(subjectId).use {
                collectReferencePrivileges(reference)
            }
        }

    /**
     * Each factory below returns a scope that is already pushed and already in effect. The caller
     * owns it and must close it.
     */
    override fun createPrivilegedContext(): AccessContext = PrivilegedScope()

    override fun createUserContext(userId: UUID): AccessContext = UserSecurityContext(userId)

    /**
     * The built-in system principal starts with full access; every other principal starts from its
     * own keys.
     */
    override fun createDefaultContext(): AccessContext =
        if (request.principal ===
            BuiltinPrincipals.system()
        ) {
            PrivilegedScope()
        } else {
            InitialScope()
        }

    override fun createAdditionalPrivilegesContext(
        type: MdType,
        privileges: Collection<IPrivilege>,
    ): AccessContext = AdditionalPrivilegesScope(type, privileges)

    override fun createExplicitPrivilegesContext(
        type: MdType,
        privileges: Collection<IPrivilege>,
    ): AccessContext = ExplicitPrivilegesScope(type, privileges)

    override fun createAdditionalKeysContext(keys: Collection<AccessKey>): AccessContext = AdditionalKeysScope(keys)

    override fun createExplicitKeysContext(keys: Collection<AccessKey>): AccessContext = ExplicitKeysScope(keys)

    /**
     * When the check ran as another user, that user's id is attached as TargetUserId. Nothing is
     * logged if logging is off.
     */
    override fun reportAccessDenied(exception: Exception) {
        if (eventLog.isLoggingDisabled()) return

        val args: MutableMap<String, Any> = HashMap(1)
        val ctx = currentContext
        if (ctx is UserSecurityContext) args["TargetUserId"] = ctx.userId
        eventLog.logError(exception, null, "AccessDeniedException", args)
    }

    /**
     * Lists the effective context, then any extra keys and per-type privileges, then the whole
     * stack from top to bottom. currentContext is set from init on, so the non-null assertion
     * holds.
     */
    override fun describeState(): String {
        val sb = StringBuilder()

        sb.append(IMessageList.getLocalizable().effective_context()).append(": ").append(describeContext(currentContext!!))
            .append('\n')

        if (additionalKeys.isNotEmpty()) {
            sb
                .append(IMessageList.getLocalizable().additional_keys())
                .append(": [")
                .append(joinKeys(additionalKeys))
                .append("]\n")
        }
        if (!additionalPrivileges.isEmpty) {
            sb.append(IMessageList.getLocalizable().additional_privileges()).append(": {")
            for ((type, privileges) in additionalPrivileges.asMap()) {
                sb
                    .append("\n - ")
                    .append(type.qNames.fullNameInDefault)
                sb.append(": [").append(joinPrivileges(privileges)).append(']')
            }
            sb.append("\n}\n")
        }

        sb.append(IMessageList.getLocalizable().contexts_stack()).append('\n')
        for (ctx in Lists.reverse(contextStack)) {
            sb.append(" - ").append(describeContext(ctx)).append('\n')
        }

        return sb.toString()
    }

    /**
     * Access is full under a PrivilegedScope, or when the admin key's hash is active, for example
     * via an additional keys scope holding that key.
     */
    val isFullAccess: Boolean
        get() =
            currentContext is PrivilegedScope ||
                getActiveKeys().contains(commonAccessKeysProvider.adminAccessKey.hash())

    /**
     * Any AccessContext that is not one of this class's scopes is rejected with
     * IllegalStateException.
     */
    private fun describeContext(context: AccessContext): String =
        when (context) {
            is InitialScope -> IMessageList.getLocalizable().initial()
            is PrivilegedScope -> IMessageList.getLocalizable().privileged()
            is UserSecurityContext -> IMessageList.getLocalizable().user__0(context.userId.toString())
            is ExplicitPrivilegesScope ->
                IMessageList.getLocalizable().explicit_privileges() + ": " +
                    context.type.qNames.fullNameInDefault + " [" + joinPrivileges(context.privileges) + ']'
            is AdditionalPrivilegesScope ->
                IMessageList.getLocalizable().additional_privileges() + ": " +
                    context.type.qNames.fullNameInDefault + " [" + joinPrivileges(context.privileges) + ']'
            is ExplicitKeysScope -> IMessageList.getLocalizable().explicit_keys() + " [" + joinKeys(context.keys) + ']'
            is AdditionalKeysScope -> IMessageList.getLocalizable().additional_keys() + " [" + joinKeys(context.keys) + ']'
            else -> throw IllegalStateException("Unknown context: $context")
        }

    private fun joinPrivileges(privileges: Collection<IPrivilege>): String =
        privileges.joinToString(
            transform = PrivilegeName,
        )

    private fun joinKeys(keys: Collection<AccessKey>): String = keys.joinToString(transform = { it.toString() })

    private fun collectTypePrivileges(type: MdType): Set<IPrivilege> =
        privilegeSetsOf(type) { accessDescriptorsProvider.getAccessKeys(type) }

    private fun collectReferencePrivileges(reference: EntityReference): Set<IPrivilege> =
        privilegeSetsOf(reference.entityType) { accessDescriptorsProvider.getReferenceAccessKeys(reference) }

    /**
     * Under full access, every privilege the type defines is returned and the supplier is not
     * called. Otherwise the privileges of all descriptors whose keys match are united with the
     * type's additional privileges.
     */
    private inline fun privilegeSetsOf(
        type: MdType,
        descriptorsSupplier: () -> List<AccessDescriptor<out AccessKey>>,
    ): Set<IPrivilege> {
        if (isFullAccess) return privilegeSetProvider.getPrivileges(type).toSet()

        val privilegeSets = collectDescriptorPrivileges(descriptorsSupplier())
        val additionalTypePrivileges = additionalPrivileges[type]
        return privilegeSets + additionalTypePrivileges
    }

    /**
     * Additional privileges short-circuit the check. Otherwise a type descriptor must both list
     * the privilege and share a key with the active set.
     */
    private fun checkTypeAccess(
        type: MdType,
        privilege: IPrivilege,
    ): Boolean {
        if (isFullAccess || additionalPrivileges[type].contains(privilege)) return true
        return matchesDescriptors(accessDescriptorsProvider.getAccessKeys(type), privilege)
    }

    /**
     * Checks run from cheapest to costliest: full or additional access, the explicit-privileges
     * cutoff, the type-level privilege, and then per-object descriptors only when the setting
     * requires them.
     */
    private fun checkReferencePrivilege(
        reference: EntityReference,
        privilege: IPrivilege,
    ): Boolean {
        val additionalTypePrivileges = additionalPrivileges[reference.entityType]
        if (isFullAccess || additionalTypePrivileges.contains(privilege)) return true
        // Under an explicit privileges scope, only the listed privileges count unless extra keys
        // were pushed on top. For example, with ExplicitPrivilegesScope(T, [Read]) and no keys,
        // Read on a T reference passed above, and Write stops here without consulting keys.
        if (currentContext is ExplicitPrivilegesScope && additionalKeys.isEmpty()) return false

        val type = reference.entityType
        if (!hasTypePrivilege(type, privilege)) return false

        val settings =
            rtMetadataProvider.getRtMetadata(
                AccessSettings.getPath(
                    reference.entityType,
                ),
                AccessSettings::class.java,
            )
        val computedForEachObject =
            settings
                .getPrivilegeSetting(
                    privilege.getId(),
                ) == AccessSettings.AccessSettingValue.COMPUTED_FOR_EACH_OBJECT
        // Without per-object computation, the type-level grant is enough for every reference of
        // the type.
        if (!computedForEachObject) return true

        return matchesDescriptors(accessDescriptorsProvider.getReferenceAccessKeys(reference), privilege)
    }

    /**
     * Returns true as soon as one descriptor lists the privilege and shares at least one key hash
     * with the active keys. An empty collection yields false.
     */
    private fun matchesDescriptors(
        accessDescriptors: Collection<AccessDescriptor<*>>,
        privilege: IPrivilege,
    ): Boolean {
        for (descriptor in accessDescriptors) {
            if (descriptor.privileges
                    .contains(privilege)
            ) {
                val accessKeyHashes = getActiveKeys()
                val grantingAccessKeys = descriptor.keys
                if (KeyMatcher.containsAnyKey(accessKeyHashes, grantingAccessKeys)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Active keys are hashed once, and then each descriptor holding any of them contributes all
     * its privileges.
     */
    private fun collectDescriptorPrivileges(accessDescriptors: Collection<AccessDescriptor<*>>): Set<IPrivilege> {
        val accessKeyHashes = getActiveKeys()
        return accessDescriptors
            .asSequence()
            .filter { descriptor ->
                val grantingAccessKeys = descriptor.keys
                KeyMatcher.containsAnyKey(accessKeyHashes, grantingAccessKeys)
            }.flatMap { descriptor -> descriptor.privileges }
            .toSet()
    }

    private fun hasKey(accessKey: AccessKey): Boolean {
        if (isFullAccess) return true
        return KeyMatcher.containsAnyKey(getActiveKeys(), setOf(accessKey))
    }

    /**
     * Base keys depend on the current context: InitialScope uses the current user's keys,
     * UserSecurityContext uses that user's keys, and any other scope uses only the everyone key.
     * Additional keys are then appended and everything is reduced to hashes. For example, under
     * ExplicitKeysScope([K]) the result is {hash(everyone), hash(K)}.
     */
    private fun getActiveKeys(): Set<ByteString> =
        (
            sequence {
                when (val ctx = currentContext) {
                    is InitialScope -> yieldAll(accessKeysProvider.getCurrentUserKeys())
                    is UserSecurityContext -> yieldAll(accessKeysProvider.getAccessKeys(ctx.userId))
                    else -> yield(commonAccessKeysProvider.everyoneAccessKey)
                }
                yieldAll(additionalKeys)
            }
        ).map { it.hash() }
            .toSet()

    /**
     * Walks the stack from the top, re-adding additive scopes until it reaches the first
     * non-additive scope, which becomes the current context; scopes below it are ignored. For
     * example, [Initial, AdditionalKeys(A), ExplicitKeys(B), AdditionalPrivileges(T, [Read])]
     * yields keys [B], privileges {T: [Read]} and ExplicitKeys(B) as current, while A is dropped.
     */
    private fun rebuildFromStack() {
        additionalPrivileges.clear()
        additionalKeys.clear()

        for (i in contextStack.indices.reversed()) {
            when (val ctx = contextStack[i]) {
                is AdditionalPrivilegesScope -> additionalPrivileges.putAll(ctx.type, ctx.privileges)
                is ExplicitPrivilegesScope -> {
                    additionalPrivileges.putAll(ctx.type, ctx.privileges)
                    currentContext = ctx
                    return
                }
                is AdditionalKeysScope -> additionalKeys.addAll(ctx.keys)
                is ExplicitKeysScope -> {
                    additionalKeys.addAll(ctx.keys)
                    currentContext = ctx
                    return
                }
                else -> {
                    currentContext = ctx
                    return
                }
            }
        }
        // Reached only if no non-additive scope is left on the stack.
        throw IllegalStateException()
    }

    private fun getAccessControlMetadata(type: EntityType): EntityAccessControlMetadata {
        val entityPath = EntityAccessControlMetadata.getPath(type)
        return rtMetadataProvider.getRtMetadata(entityPath) as EntityAccessControlMetadata
    }

    /**
     * The push happens in this base initializer, which runs before a subclass's init block, so
     * every subclass adjusts state after it is already on the stack.
     */
    abstract inner class AccessScope : AccessContext {
        private var closed = false

        init {
            contextStack.add(this)
        }

        /**
         * A second close is ignored. The search skips index 0, so closing the bottom default scope
         * throws IllegalStateException.
         */
        override fun close() {
            if (closed) return
            val topIndex = contextStack.size - 1
            // Нижний (начальный) контекст стека не закрывается.
            for (i in topIndex downTo 1) {
                if (this !== contextStack[i]) continue
                contextStack.removeAt(i)
                closed = true
                // A top additive scope is undone by removing only its own entries, one occurrence
                // each. For example, with AdditionalKeys([A]) opened twice, the keys go from [A,
                // A] to [A] when the inner one closes.
                if (i == topIndex && this is AdditionalPrivilegesScope) {
                    privileges.forEach { privilege ->
                        additionalPrivileges.remove(
                            type,
                            privilege,
                        )
                    }
                } else if (i == topIndex && this is AdditionalKeysScope) {
                    keys.forEach { additionalKeys.remove(it) }
                } else {
                    // Closing a lower scope, or a top non-additive one, recomputes all state from
                    // the remaining stack. Scopes above a closed lower one stay open.
                    rebuildFromStack()
                }
                return
            }
            throw IllegalStateException()
        }
    }

    /**
     * Base scope that uses the current user's keys and resets every extra key and privilege.
     */
    inner class InitialScope : AccessScope() {
        init {
            currentContext = this
            additionalPrivileges.clear()
            additionalKeys.clear()
        }
    }

    /**
     * Base scope with full access through isFullAccess.
     */
    inner class PrivilegedScope : AccessScope() {
        init {
            currentContext = this
            additionalPrivileges.clear()
            additionalKeys.clear()
        }
    }

    /**
     * Base scope that evaluates the keys of the given user instead of the current one.
     */
    inner class UserSecurityContext(val userId: UUID) : AccessScope() {
        init {
            currentContext = this
            additionalPrivileges.clear()
            additionalKeys.clear()
        }
    }

    /**
     * Base scope where only the listed privileges for type are granted outright, and the active
     * keys shrink to the everyone key.
     */
    inner class ExplicitPrivilegesScope(
        val type: MdType,
        val privileges: Collection<IPrivilege>,
    ) : AccessScope() {
        init {
            additionalKeys.clear()
            additionalPrivileges.clear()
            additionalPrivileges.putAll(type, privileges)
            currentContext = this
        }
    }

    /**
     * Adds privileges for type while leaving the current context and its keys in force.
     */
    inner class AdditionalPrivilegesScope(
        val type: MdType,
        val privileges: Collection<IPrivilege>,
    ) : AccessScope() {
        init {
            additionalPrivileges.putAll(type, privileges)
        }
    }

    /**
     * Base scope whose keys are the everyone key plus the given keys, with no additional
     * privileges.
     */
    inner class ExplicitKeysScope(
        val keys: Collection<AccessKey>,
    ) : AccessScope() {
        init {
            additionalKeys.clear()
            additionalKeys.addAll(keys)
            additionalPrivileges.clear()
            currentContext = this
        }
    }

    /**
     * Adds keys to whatever the current context already provides.
     */
    inner class AdditionalKeysScope(
        val keys: Collection<AccessKey>,
    ) : AccessScope() {
        init {
            additionalKeys.addAll(keys)
        }
    }

    /**
     * Keys are compared by hash, so two AccessKey objects with equal hashes count as the same key.
     * An empty grantingKeys never matches.
     */
    companion object KeyMatcher {
        internal fun containsAnyKey(
            principalKeys: Set<ByteString>,
            grantingKeys: Collection<AccessKey>,
        ): Boolean {
            for (grantingKey in grantingKeys) {
                if (principalKeys.contains(grantingKey.hash())) {
                    return true
                }
            }
            return false
        }
    }
}
