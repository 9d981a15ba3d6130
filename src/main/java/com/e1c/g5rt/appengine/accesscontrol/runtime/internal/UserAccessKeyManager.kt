package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5.treesql.dsl.Expressions
import com.e1c.g5.treesql.dsl.QueryConstruct
import com.e1c.g5rt.appengine.accesskeys.common.types.AccessKeyType
import com.e1c.g5rt.appengine.accesskeys.common.types.predefined.AdminKeyType
import com.e1c.g5rt.appengine.accesskeys.common.types.predefined.AuthenticatedKeyType
import com.e1c.g5rt.appengine.accesskeys.common.types.predefined.EveryoneKeyType
import com.e1c.g5rt.appengine.accesskeys.common.types.predefined.UserKeyType
import com.e1c.g5rt.appengine.accesskeys.runtime.AccessKeyCallbacks
import com.e1c.g5rt.appengine.accesskeys.runtime.AccessKeyRecord
import com.e1c.g5rt.appengine.core.accesscontrol.common.AccessKey
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessControl
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessControlUser
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessKeyHandler
import com.e1c.g5rt.appengine.core.entity.common.EntityAttributes
import com.e1c.g5rt.appengine.core.entity.runtime.ObjectReader
import com.e1c.g5rt.appengine.core.mdd.common.types.providers.ProjectTypeProvider
import com.e1c.g5rt.appengine.core.runtime.api.Component
import com.e1c.g5rt.appengine.core.runtime.api.RequestContext
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager
import com.e1c.g5rt.appengine.core.users.common.UserReference
import com.e1c.g5rt.appengine.core.users.common.types.UserType
import com.e1c.g5rt.types.IG5Type
import com.google.common.collect.Lists
import com.google.common.collect.Sets
import java.util.UUID
import javax.inject.Inject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A manager for user access keys.
 *
 */
@Component
class UserAccessKeyManager @Inject constructor(
    private val commonAccessKeysProvider: CommonAccessKeysProvider,
    private val repo: UserAccessKeyRepository,
    private val accessKeyCallbacks: AccessKeyCallbacks,
    private val projectTypeProvider: ProjectTypeProvider,
    private val objectReader: ObjectReader,
    private val transactionManager: TransactionManager,
    private val accessControlService: AccessControl,
    private val userKeysCache: UserKeysCache,
    request: RequestContext
) : AccessKeyHandler {
    /**
     * Captured once when the manager is created; it decides whether the cached keys of the
     * requesting user must be cleared after an insert.
     */
    private val currentUserId: UUID? = request.userId

    /**
     * Rebuilds user access keys.
     *
     * @param users The users to rebuild keys for. If null, all users are rebuilt.
     */
    override fun rebuildAccessKeys(users: List<AccessControlUser>?) {
        // Each part runs in its own transaction, with delete and recalculation together. A failure
        // rolls back only that part, and parts committed before it stay.
        forEachUserPart(users, PART_SIZE) { userList ->
            transactionManager.beginTransaction().use { tx ->
                removeAccessKeys(userList)
                recalculateKeys(userList)
                tx.commit()
            }
        }
    }

    /**
     * Rebuilds access keys of a specified type for users.
     *
     * @param users The users to rebuild keys for. If null, all users are rebuilt.
     * @param accessKeyType The type of the access keys to rebuild.
     */
    fun rebuildKeysOfType(users: List<AccessControlUser>?, accessKeyType: IG5Type) {
        require(accessKeyType is AccessKeyType)
        // Default key types are rebuilt only by recalculateKeys, so this call leaves their entries
        // untouched.
        if (accessKeyType in DEF_USER_KEYS_TYPES) return
        forEachUserPart(users, PART_SIZE) { userList ->
            transactionManager.beginTransaction().use { tx ->
                repo.deleteForUsersByKeyType(userList.toUuidSet(), accessKeyType.uniqueId)
                addKeysOfType(userList, accessKeyType)
                tx.commit()
            }
        }
    }

    /**
     * Rebuilds access keys of a specified type for a list of keys.
     *
     * @param users The users to rebuild keys for. If null, all users are rebuilt.
     * @param accessKeyType The type of the access keys to rebuild.
     * @param keys The keys to rebuild.
     */
    fun rebuildKeysOfTypeFor(
        users: List<AccessControlUser>?,
        accessKeyType: IG5Type,
        keys: List<AccessKey>
    ) {
        require(accessKeyType is AccessKeyType)
        // With no keys there is nothing to delete or re-add, so no transaction is opened.
        if (keys.isEmpty() || accessKeyType in DEF_USER_KEYS_TYPES) return

        // Keys with equal hashes collapse into one delete criterion.
        val keyHashes = keys.asSequence().map { it.hash() }.toSet()
        // Users are split into parts of MAX_KEYS, not PART_SIZE, because only the given keys are
        // checked for each part.
        forEachUserPart(users, MAX_KEYS) { userList ->
            transactionManager.beginTransaction().use { tx ->
                repo.deleteForUsersByKeyTypeAndHashes(
                    userList.toUuidSet(),
                    accessKeyType.uniqueId,
                    keyHashes
                )
                applyKeyCallbacks(userList, keys)
                tx.commit()
            }
        }
    }

    /**
     * Removes access keys for users.
     *
     * @param users The users to remove keys for.
     */
    fun removeAccessKeys(users: Collection<AccessControlUser>) {
        LOG.trace("Removing access keys for users")
        repo.deleteForUsers(users.toUuidSet())
        LOG.trace("Removed access keys for users")
    }

    /**
     * Removes the entries of an access key from all users.
     *
     * @param key The access key whose entries are removed.
     */
    fun revokeAccessKey(key: AccessKeyRecord) {
        // Entries with this type and hash are deleted for every user in one call, without a
        // privileged context or transaction of its own.
        repo.deleteByKeyTypeAndHashes(key.g5Type.uniqueId, setOf(key.hash()))
    }

    /**
     * Rebuilds an access key for all users.
     *
     * @param accessKey The access key to rebuild.
     */
    fun applyAccessKey(accessKey: AccessKeyRecord) {
        val accessKeyType = accessKey.g5Type
        // Null selects all users, read in parts.
        rebuildKeysOfTypeFor(null, accessKeyType, listOf(accessKey))
    }

    /**
     * Recalculates access keys for a list of users.
     *
     * @param users The users to recalculate keys for.
     */
    private fun recalculateKeys(users: List<AccessControlUser>) {
        // Custom key types are inserted through callbacks first. Default keys follow in one batch
        // written by a single insertBatch call.
        getNonDefaultKeyTypes().forEach { keyType ->
            addKeysOfType(users, keyType)
        }
        val keyBatch = UserAccessKeyRepository.AccessKeyBatch()
        val userSet = users.toUuidSet()
        addEveryoneKeyEntries(keyBatch, userSet)
        addAdminKeyEntry(users, keyBatch)
        addUserKeyEntries(keyBatch, userSet)
        repo.insertBatch(keyBatch)
        // The cache is cleared only when the requesting user was rebuilt, because other users'
        // keys are not held in it.
        if (currentUserId in userSet) {
            userKeysCache.clearUserKeys()
        }
    }

    /**
     * Adds user key entries to the access key builder.
     *
     * @param keyBatch The builder to add entries to.
     * @param userSet The set of user IDs.
     */
    private fun addUserKeyEntries(
        keyBatch: UserAccessKeyRepository.AccessKeyBatch,
        userSet: Set<UUID>
    ) {
        userSet.forEach { userId ->
            val keyTypeId = UserKeyType.INSTANCE.uniqueId
            // Each user gets a separate pack holding only their own id, because the key hash
            // differs per user.
            val keyHash = commonAccessKeysProvider.getUserAccessKey(userId).hash()
            keyBatch.addPack(
                UserAccessKeyRepository.AccessKeyPack(keyTypeId, keyHash, setOf(userId))
            )
        }
    }

    /**
     * Adds everyone and authenticated key entries to the access key builder.
     *
     * @param keyBatch The builder to add entries to.
     * @param userSet The set of user IDs.
     */
    private fun addEveryoneKeyEntries(
        keyBatch: UserAccessKeyRepository.AccessKeyBatch,
        userSet: Set<UUID>
    ) {
        run {
            val keyTypeId = EveryoneKeyType.INSTANCE.uniqueId
            val keyHash = commonAccessKeysProvider.everyoneAccessKey.hash()
            keyBatch.addPack(
                UserAccessKeyRepository.AccessKeyPack(keyTypeId, keyHash, userSet)
            )
        }
        run {
            val keyTypeId = AuthenticatedKeyType.INSTANCE.uniqueId
            val keyHash = commonAccessKeysProvider.authenticatedAccessKey.hash()
            keyBatch.addPack(
                UserAccessKeyRepository.AccessKeyPack(keyTypeId, keyHash, userSet)
            )
        }
    }

    /**
     * Adds the admin key entry to the access key builder if there are any admin users.
     *
     * @param users The list of all users.
     * @param keyBatch The builder to add the entry to.
     */
    private fun addAdminKeyEntry(
        users: List<AccessControlUser>,
        keyBatch: UserAccessKeyRepository.AccessKeyBatch
    ) {
        // Duplicate ids collapse. Without admins, no admin pack is added at all.
        val adminUsers = users.filter(AccessControlUser::isAdmin).map(AccessControlUser::id).toSet()
        if (adminUsers.isNotEmpty()) {
            val keyTypeId = AdminKeyType.INSTANCE.uniqueId
            val keyHash = commonAccessKeysProvider.adminAccessKey.hash()
            keyBatch.addPack(
                UserAccessKeyRepository.AccessKeyPack(keyTypeId, keyHash, adminUsers)
            )
        }
    }

    /**
     * Adds keys of a specific type for a list of users.
     *
     * @param users The users to add keys for.
     * @param type The type of the keys to add.
     */
    private fun addKeysOfType(users: List<AccessControlUser>, type: AccessKeyType) {
        if (users.isEmpty()) return

        // Fewer users get larger key batches, so users times keys stays near MAX_KEYS, with a
        // floor of MIN_PART_SIZE. For example, 100 users give 10000 / 100 = 100, while 500 users
        // give max(50, 20) = 50. The check above keeps users.size from being zero here.
        val batchSize = maxOf(MIN_PART_SIZE, MAX_KEYS / users.size)
        objectReader.readAllObjects(type).use { result ->
            val batch = ArrayList<AccessKeyRecord>(batchSize)
            result.forEach { record ->
                batch.add(record)
                if (batch.size >= batchSize) {
                    applyKeyCallbacks(users, batch)
                    batch.clear()
                }
            }
            // This flushes the remainder smaller than batchSize. An empty remainder is ignored by
            // applyKeyCallbacks.
            applyKeyCallbacks(users, batch)
        }
    }

    /**
     * Applies key callbacks for the given users and keys.
     *
     * @param users The users to apply callbacks for.
     * @param keys The keys to apply callbacks for.
     */
    private fun applyKeyCallbacks(users: List<AccessControlUser>, keys: List<AccessKey>) {
        if (users.isNotEmpty() && keys.isNotEmpty()) {
            try {
                val result = accessKeyCallbacks.checkHasAccessKey(keys, users)
                val accessKeyBatch = UserAccessKeyRepository.AccessKeyBatch()

                var needUpdate = false
                // Keys that no user holds produce no pack.
                result.forEach { (key, value) ->
                    if (!value.isEmpty()) {
                        val userIdSet = value.asCollection().toUuidSet()
                        if (currentUserId in userIdSet) {
                            needUpdate = true
                        }
                        accessKeyBatch.addPack(
                            UserAccessKeyRepository.AccessKeyPack(key, userIdSet)
                        )
                    }
                }

                // This avoids an insert call when every key matched no users.
                if (accessKeyBatch.totalKeyCount != 0) {
                    repo.insertBatch(accessKeyBatch)
                }

                if (needUpdate) {
                    userKeysCache.clearUserKeys()
                }

            } catch (cce: ClassCastException) {
                throw IllegalArgumentException(
                    IMessageList.getLocalizable().error_checkHasAccessKey_handler_must_return_map(),
                    cce
                )
            } catch (iae: IllegalArgumentException) {
                throw IllegalArgumentException(
                    IMessageList.getLocalizable().error_checkHasAccessKey_handler_must_return_map(),
                    iae
                )
            }
        }
    }

    /**
     * Gets the set of non-default key types.
     *
     * @return The set of non-default key types.
     */
    private fun getNonDefaultKeyTypes(): Set<AccessKeyType> {
        // This is a live view of the project's key types minus the four default types. It is
        // iterated directly rather than copied.
        return Sets.difference(
            projectTypeProvider.getTypesOfKind(AccessKeyType.KIND), DEF_USER_KEYS_TYPES
        )
    }

    /**
     * Runs [function] inside the access control service's privileged scope, either for the given
     * users or, if they are null, for all users read in parts of [batchSize].
     */
    private inline fun forEachUserPart(
        users: List<AccessControlUser>?,
        batchSize: Int,
        function: (List<AccessControlUser>) -> Unit
    ) {
        accessControlService.createPrivilegedContext().use {
            if (users != null) {
                // An empty list is a no-op and never means "all users"; only null triggers the
                // full scan.
                if (users.isEmpty()) return
                function(users)
                return
            }
            val userRefs = objectReader.readObjectsReferences(UserType.INSTANCE)
            // Every reference of UserType is expected to be a UserReference; any other element
            // fails the cast.
            val ids = userRefs.asSequence().map { it as UserReference }.toList()
            // Parts are consecutive sublists, and the last one may be shorter than batchSize.
            Lists.partition(ids, batchSize).forEach {
                val partList = ArrayList<AccessControlUser>(batchSize)
                val partExpr = it.map(Expressions::constant)
                objectReader.readObjects(
                    UserType.INSTANCE,
                    QueryConstruct.where(
                        QueryConstruct.field(EntityAttributes.REFERENCE_ATTRIBUTE_NAME).`in`(
                            partExpr
                        )
                    )
                ).use { users ->
                    partList.addAll(users)
                }
                // A part whose references yield no readable users is skipped, so function never
                // receives an empty list.
                if (partList.isEmpty()) return@forEach
                function(partList)
            }
        }
    }

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(UserAccessKeyManager::class.java)
        private const val MIN_PART_SIZE = 50
        private const val PART_SIZE = 500
        private const val MAX_KEYS = 10000
        private val DEF_USER_KEYS_TYPES = setOf<AccessKeyType>(
            AuthenticatedKeyType.INSTANCE,
            EveryoneKeyType.INSTANCE,
            AdminKeyType.INSTANCE,
            UserKeyType.INSTANCE
        )

        /**
         * Every element must be an AccessControlUser, or the cast fails. Users with the same id
         * produce one entry.
         */
        private fun Collection<*>.toUuidSet(): Set<UUID> =
            asSequence().map { (it as AccessControlUser).id }.toSet()
    }
}
