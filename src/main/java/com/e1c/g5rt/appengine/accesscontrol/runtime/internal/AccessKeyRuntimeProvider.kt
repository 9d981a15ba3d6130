/*
 * Builds access descriptors for a metadata type or a single entity reference by sorting the type's
 * privileges by their access setting. Privileges set to everyone or authenticated each get one
 * descriptor with a common access key, while computed settings pull stored descriptors from the
 * descriptor storage. Type-level key lookups normally go through the shared descriptor cache. Once
 * invalidate runs inside a transaction, they go through this instance's privilegeCache for the
 * rest of that transaction. The inner listener records invalidated types, passes them to the
 * shared cache on commit, and resets local state on commit or rollback, while header queries skip
 * both caches.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.accesscontrol.runtime.AccessControlProvider
import com.e1c.g5rt.appengine.core.accesscontrol.common.IAccessKey
import com.e1c.g5rt.appengine.core.accesscontrol.common.IPrivilege
import com.e1c.g5rt.appengine.core.accesscontrol.common.PrivilegeSetProvider
import com.e1c.g5rt.appengine.core.accesscontrol.common.rtmetadata.AccessSettings
import com.e1c.g5rt.appengine.core.accesscontrol.common.rtmetadata.AccessSettings.AccessSettingValue
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessDescriptor
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessKeyHeaders.AccessKeyHeader as IAccessKeyHeader
import com.e1c.g5rt.appengine.core.entity.common.EntityReference
import com.e1c.g5rt.appengine.core.mdd.common.types.MdType
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataProvider
import com.e1c.g5rt.appengine.core.runtime.api.Component
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionListener
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager
import com.google.common.collect.ImmutableSet
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject

/**
 * The privilegeCache and transactionListener belong to the instance rather than to a transaction;
 * the listener's clearState empties them when a transaction ends.
 */
@Component
class AccessKeyRuntimeProvider @Inject constructor(
    private val accessDescriptorsStorage: AccessDescriptorsManagerImpl,
    private val commonAccessKeysProvider: CommonAccessKeysProvider,
    private val cache: DescriptorsCache,
    private val privilegeSetProvider: PrivilegeSetProvider,
    private val typeMetadataProvider: IRtMetadataProvider,
    private val transactionManager: TransactionManager
) : AccessControlProvider {

    /**
     * Read only while the listener is registered; invalidate removes the changed type so the next
     * lookup reloads it from storage, and clearState empties the whole map.
     */
    private val privilegeCache = ConcurrentHashMap<MdType, List<AccessDescriptor<out IAccessKey>>>()
    private val transactionListener = PrivilegeCacheTransactionListener()

    /**
     * Returns the common-key descriptors plus the stored type descriptors whenever any privilege
     * is COMPUTED or COMPUTED_FOR_EACH_OBJECT.
     */
    fun getAccessKeys(type: MdType): List<AccessDescriptor<out IAccessKey>> =
        collectAccessKeys(type, entityReference = null, storedDescriptorsOnly = false)

    /**
     * With storedDescriptorsOnly set, collectAccessKeys returns right after the everyone and
     * authenticated descriptors and never queries storage.
     */
    fun getStoredAccessKeys(type: MdType): List<AccessDescriptor<out IAccessKey>> =
        collectAccessKeys(type, entityReference = null, storedDescriptorsOnly = true)

    /**
     * The type comes from the reference, and stored descriptors are added only if some privilege
     * is COMPUTED_FOR_EACH_OBJECT.
     */
    fun getReferenceAccessKeys(reference: EntityReference): List<AccessDescriptor<out IAccessKey>> =
        collectAccessKeys(
            type = reference.entityType,
            entityReference = reference,
            storedDescriptorsOnly = false,
        )

    /**
     * Classifies every privilege of the type by its access setting, then appends descriptors in a
     * fixed order: everyone, authenticated, then stored type or entity descriptors.
     */
    private fun collectAccessKeys(
        type: MdType,
        entityReference: EntityReference?,
        storedDescriptorsOnly: Boolean,
    ): List<AccessDescriptor<out IAccessKey>> {
        // Both sources are lambdas, so storage or a cache is touched only if the computed branch
        // below is reached; which cache to use is fixed when isRegistered is checked here.
        val typeDescriptors = if (transactionListener.isRegistered()) {
            { privilegeCache.computeIfAbsent(type) { accessDescriptorsStorage.findTypeDescriptors(type) } }
        } else {
            { cache.getDescriptors(type) { accessDescriptorsStorage.findTypeDescriptors(type) } }
        }
        // A null reference yields an empty list, though this lambda is only invoked when a
        // reference is present.
        val entityDescriptors = { entityReference?.let { accessDescriptorsStorage.findEntityDescriptors(it) } ?: emptyList() }

        val accessSettings = typeMetadataProvider.getRtMetadata(AccessSettings.getPath(type), AccessSettings::class.java)
        val everyonePrivileges = LinkedHashSet<IPrivilege>()
        val authenticatedPrivileges = LinkedHashSet<IPrivilege>()
        var hasTypeComputed = false
        var hasEntityComputed = false

        for (privilege in privilegeSetProvider.getPrivileges(type)) {
            // The !! throws NullPointerException for a privilege with no setting; values other
            // than the four handled ones add nothing.
            when (accessSettings.getPrivilegeSetting(privilege.id)!!) {
                AccessSettingValue.EVERYONE -> everyonePrivileges += privilege
                AccessSettingValue.AUTHENTICATED -> authenticatedPrivileges += privilege
                AccessSettingValue.COMPUTED -> hasTypeComputed = true
                // Sets both flags, so a type-level query also includes stored type descriptors for
                // per-object privileges.
                AccessSettingValue.COMPUTED_FOR_EACH_OBJECT -> {
                    hasEntityComputed = true
                    hasTypeComputed = true
                }
                else -> {}
            }
        }

        val result = ArrayList<AccessDescriptor<out IAccessKey>>()
        if (everyonePrivileges.isNotEmpty()) {
            // All everyone privileges share a single descriptor holding just the everyone key; the
            // LinkedHashSet keeps them in provider order without duplicates.
            result += AccessDescriptor(
                everyonePrivileges,
                ImmutableSet.of(commonAccessKeysProvider.everyoneAccessKey),
            )
        }
        if (authenticatedPrivileges.isNotEmpty()) {
            result += AccessDescriptor(
                authenticatedPrivileges,
                ImmutableSet.of(commonAccessKeysProvider.authenticatedAccessKey),
            )
        }
        // This shortcut comes after the common descriptors are added, so those two are still
        // returned.
        if (storedDescriptorsOnly) {
            return result
        }
        // For example, with privilege A set to EVERYONE and B set to COMPUTED, a reference query
        // returns only A's descriptor: hasEntityComputed is false, and the else branch for type
        // descriptors is skipped.
        if (entityReference != null) {
            if (hasEntityComputed) {
                result += entityDescriptors()
            }
        } else if (hasTypeComputed) {
            result += typeDescriptors()
        }
        return result
    }

    /**
     * Follows the same classification as collectAccessKeys, but loads header descriptors straight
     * from storage, with no cache and no stored-only shortcut.
     */
    private fun collectAccessHeaders(
        type: MdType,
        entityReference: EntityReference?,
    ): List<AccessDescriptor<out IAccessKeyHeader>> {
        // A null entity argument asks storage for the type-level descriptors.
        val typeDescriptors = { accessDescriptorsStorage.loadDescriptors(type, null) }
        val entityDescriptors = { accessDescriptorsStorage.loadDescriptors(type, entityReference) }

        val accessSettings = typeMetadataProvider.getRtMetadata(AccessSettings.getPath(type), AccessSettings::class.java)
        val everyonePrivileges = LinkedHashSet<IPrivilege>()
        val authenticatedPrivileges = LinkedHashSet<IPrivilege>()
        var hasTypeComputed = false
        var hasEntityComputed = false

        for (privilege in privilegeSetProvider.getPrivileges(type)) {
            when (accessSettings.getPrivilegeSetting(privilege.id)!!) {
                AccessSettingValue.EVERYONE -> everyonePrivileges += privilege
                AccessSettingValue.AUTHENTICATED -> authenticatedPrivileges += privilege
                AccessSettingValue.COMPUTED -> hasTypeComputed = true
                AccessSettingValue.COMPUTED_FOR_EACH_OBJECT -> {
                    hasEntityComputed = true
                    hasTypeComputed = true
                }
                else -> {}
            }
        }

        val result = ArrayList<AccessDescriptor<out IAccessKeyHeader>>()
        if (everyonePrivileges.isNotEmpty()) {
            result += AccessDescriptor(
                everyonePrivileges,
                ImmutableSet.of(commonAccessKeysProvider.everyoneAccessKey),
            )
        }
        if (authenticatedPrivileges.isNotEmpty()) {
            result += AccessDescriptor(
                authenticatedPrivileges,
                ImmutableSet.of(commonAccessKeysProvider.authenticatedAccessKey),
            )
        }
        // Reference and type queries are exclusive: a reference never adds type descriptors, even
        // if hasTypeComputed is true.
        if (entityReference != null) {
            if (hasEntityComputed) {
                result += entityDescriptors()
            }
        } else if (hasTypeComputed) {
            result += typeDescriptors()
        }
        return result
    }

    /**
     * Generic form of the same classification that takes both descriptor sources as lambdas and
     * casts the common keys to Key.
     */
    @Suppress("unused")
    private inline fun <reified Key : IAccessKey> collectAccessKeysFrom(
        type: MdType,
        entityReference: EntityReference?,
        storedDescriptorsOnly: Boolean,
        typeDescriptors: () -> List<AccessDescriptor<out Key>>,
        entityDescriptors: () -> List<AccessDescriptor<out Key>>,
    ): List<AccessDescriptor<out Key>> {
        val accessSettings = typeMetadataProvider.getRtMetadata(AccessSettings.getPath(type), AccessSettings::class.java)
        val everyonePrivileges = LinkedHashSet<IPrivilege>()
        val authenticatedPrivileges = LinkedHashSet<IPrivilege>()
        var hasTypeComputed = false
        var hasEntityComputed = false

        for (privilege in privilegeSetProvider.getPrivileges(type)) {
            when (accessSettings.getPrivilegeSetting(privilege.id)!!) {
                AccessSettingValue.EVERYONE -> everyonePrivileges += privilege
                AccessSettingValue.AUTHENTICATED -> authenticatedPrivileges += privilege
                AccessSettingValue.COMPUTED -> hasTypeComputed = true
                AccessSettingValue.COMPUTED_FOR_EACH_OBJECT -> {
                    hasEntityComputed = true
                    hasTypeComputed = true
                }
                else -> {}
            }
        }

        val result = ArrayList<AccessDescriptor<out Key>>()
        if (everyonePrivileges.isNotEmpty()) {
            result += AccessDescriptor<Key>(
                everyonePrivileges,
                ImmutableSet.of<Key>(commonAccessKeysProvider.everyoneAccessKey as Key),
            )
        }
        if (authenticatedPrivileges.isNotEmpty()) {
            result += AccessDescriptor<Key>(
                authenticatedPrivileges,
                ImmutableSet.of<Key>(commonAccessKeysProvider.authenticatedAccessKey as Key),
            )
        }
        if (storedDescriptorsOnly) {
            return result
        }
        if (entityReference != null) {
            if (hasEntityComputed) {
                result += entityDescriptors()
            }
        } else if (hasTypeComputed) {
            result += typeDescriptors()
        }
        return result
    }

    /**
     * Type-level headers: common-key descriptors plus type descriptors loaded via
     * loadDescriptors(type, null) when any privilege is computed.
     */
    override fun getAccessSetsByType(type: MdType): List<AccessDescriptor<out IAccessKeyHeader>> =
        collectAccessHeaders(type, entityReference = null)

    /**
     * Entity-level headers are loaded with the reference only when some privilege is
     * COMPUTED_FOR_EACH_OBJECT.
     */
    override fun getAccessSetsByEntity(reference: EntityReference): List<AccessDescriptor<out IAccessKeyHeader>> =
        collectAccessHeaders(
            type = reference.entityType,
            entityReference = reference,
        )

    /**
     * Inside a transaction, the shared cache is not told of the change until commit; outside one,
     * it is told at once.
     */
    fun invalidate(targetType: MdType) {
        if (transactionManager.isInTransaction) {
            // The flag keeps the listener from being added more than once per transaction;
            // clearState resets it, so the next transaction registers again.
            if (!transactionListener.isRegistered()) {
                transactionListener.register()
            }
            transactionListener.addPendingType(targetType)
            // Removing the entry makes the next type lookup in this transaction reload from
            // storage instead of returning a value cached before the change.
            privilegeCache.remove(targetType)
        } else {
            cache.onTypeAccess(targetType)
        }
    }

    // Collects types changed inside a transaction and passes them to the shared cache on commit.
    private inner class PrivilegeCacheTransactionListener : TransactionListener {

        /**
         * Duplicates are kept: invalidating type T twice in one transaction calls onTypeAccess(T)
         * twice on commit.
         */
        private val pendingTypes: ArrayList<MdType> = ArrayList()
        private var registered: Boolean = false

        fun addPendingType(type: MdType) {
            pendingTypes += type
        }

        /**
         * Adds itself to the transaction manager before setting the flag that collectAccessKeys
         * and invalidate check.
         */
        fun register() {
            transactionManager.addListener(this)
            registered = true
        }

        fun isRegistered(): Boolean = registered

        /**
         * Also empties privilegeCache and drops registration, so lookups fall back to the shared
         * cache until invalidate runs in a transaction again.
         */
        private fun clearState() {
            pendingTypes.clear()
            privilegeCache.clear()
            registered = false
        }

        private fun flushPendingTypes() {
            for (type in pendingTypes) {
                cache.onTypeAccess(type)
            }
        }

        override fun onStart() = Unit

        /**
         * Flushing must come before clearState, which empties pendingTypes; reversing the order
         * would notify the shared cache of nothing.
         */
        override fun onCommit() {
            flushPendingTypes()
            clearState()
        }

        /**
         * Pending types are discarded without reaching the shared cache, so rolled-back changes
         * leave it untouched.
         */
        override fun onRollback() {
            clearState()
        }
    }
}
