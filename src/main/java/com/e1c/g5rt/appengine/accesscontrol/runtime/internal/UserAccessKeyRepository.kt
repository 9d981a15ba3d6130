/*
 * Reads and writes rows of the UserAccessKeys table, each linking a user id to an access key hash
 * and its key type id, through an executor that is fetched from the Lazy on each call. Callers
 * group key and user sets into AccessKeyPack objects, collect them in an AccessKeyBatch and hand
 * the batch to insertBatch, which expands every pack into one parameter row per hash and user.
 * Reads return either bare hashes or hashes paired with resolved types. The four public delete
 * methods all funnel into executeDelete, which narrows its WHERE clause by users, key type and
 * hashes as supplied.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5.datalayer.misc.use
import com.e1c.g5.datalayer.misc.zipAll
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.dsl.Expressions
import com.e1c.g5.treesql.dsl.Expressions.namedParameter
import com.e1c.g5.treesql.dsl.HostParameterContainer
import com.e1c.g5.treesql.dsl.SelectList
import com.e1c.g5.treesql.dsl.columns
import com.e1c.g5.treesql.dsl.delete
import com.e1c.g5.treesql.dsl.field
import com.e1c.g5.treesql.dsl.from
import com.e1c.g5.treesql.dsl.insert
import com.e1c.g5.treesql.dsl.into
import com.e1c.g5.treesql.dsl.selectQuery
import com.e1c.g5.treesql.dsl.values
import com.e1c.g5.treesql.dsl.where
import com.e1c.g5.treesql.execution.ITreeSqlExecutor
import com.e1c.g5.treesql.execution.TreeSqlExecuteOptions
import com.e1c.g5rt.appengine.accesscontrol.common.schema.UserAccessKeys
import com.e1c.g5rt.appengine.accesskeys.runtime.AccessKeyRecord
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessKeyHeaders.AccessKeyHeader
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessKeyHeaders.AccessKeyHeaderImpl
import com.e1c.g5rt.appengine.core.mdd.common.types.providers.TypeProvider
import com.e1c.g5rt.appengine.core.runtime.api.Component
import com.e1c.g5rt.bytes.ByteString
import com.e1c.g5rt.types.IG5Type
import com.google.common.collect.ImmutableList
import dagger.Lazy
import java.util.UUID
import javax.inject.Inject

@Component
class UserAccessKeyRepository @Inject constructor(
    private val executor: Lazy<ITreeSqlExecutor>,
    private val typeProvider: TypeProvider,
) {

    /**
     * Collects packs for one insertBatch call; totalKeyCount adds each pack's pairCount and
     * reflects only packs added through addPack.
     */
    class AccessKeyBatch {
        val packs = mutableListOf<AccessKeyPack>()

        var totalKeyCount = 0
            private set

        fun addPack(pack: AccessKeyPack) {
            packs.add(pack)
            totalKeyCount += pack.pairCount
        }
    }

    /**
     * Describes a cross product of key hashes and users; insertBatch pairs hashes with type ids by
     * their iteration order, so both sets are expected to line up.
     */
    class AccessKeyPack(
        val keyTypeIds: Set<String>,
        val keyHashes: Set<ByteString>,
        val userIds: Set<UUID>
    ) {

        constructor(key: AccessKeyRecord, userIds: Set<UUID>) : this(
            key.g5Type.uniqueId,
            key.hash(),
            userIds
        )

        constructor(keyTypeId: String, keyHash: ByteString, userIds: Set<UUID>) : this(
            setOf(keyTypeId),
            setOf(keyHash),
            userIds
        )

        /**
         * Counts rows the pack produces, ignoring type ids: 2 hashes and 3 users give 6.
         */
        val pairCount get() = keyHashes.size * userIds.size
    }

    /**
     * Uses the shared precompiled userKeysQuery and returns hashes in the order the executor
     * yields them.
     */
    fun findKeyHashes(userId: UUID): ImmutableList<AccessKeyHash> {
        val params = HostParameterContainer.of(
            "user_id", userId
        )
        return ImmutableList.builder<AccessKeyHash>().run {
            executor.get().run {
                executeQuery(userKeysQuery, params, TreeSqlExecuteOptions.NO_CURSOR).use {
                    it.forEach { record ->
                        add(AccessKeyHash(record.getBytes("key_hash")))
                    }
                }
            }
            build()
        }
    }

    /**
     * Returns rows ordered by key_typeId, read with both cursor and cache disabled.
     */
    fun findUserAccessKeys(userId: UUID): ImmutableList<AccessKeyHeader> {
        val params = HostParameterContainer.of(
            "user_id", userId
        )
        val query = selectQuery(
            SelectList.select(
                field("key_hash"),
                field("key_typeId")
            ),
            from("UserAccessKeys"),
            where(
                field("user_id").eq(namedParameter("user_id"))
            )
        ).orderBy(field("key_typeId"))
        return ImmutableList.builder<AccessKeyHeader>().run {
            executor.get().run {
                executeQuery(query, params, TreeSqlExecuteOptions.NO_CURSOR_NO_CACHE).use {
                    it.forEach { record ->
                        val keyHash = record.getBytes("key_hash")
                        // A type id that the provider cannot resolve to an IG5Type skips only that
                        // row, so the result can be shorter than the stored rows.
                        val keyType = typeProvider.findById(record.getString("key_typeId")) as? IG5Type
                            ?: return@forEach
                        add(AccessKeyHeaderImpl(keyHash, keyType))
                    }
                }
            }
            build()
        }
    }

    fun insertBatch(batch: AccessKeyBatch) {
        val statement = insert(
            into(UserAccessKeys),
            columns("key_typeId", "key_hash", "user_id"),
            values(
                namedParameter("key_typeId"),
                namedParameter("key_hash"),
                namedParameter("user_id")
            )
        )
        // Example: hashes {h1, h2}, type ids {t1, t2}, users {u1, u2, u3} yield (h1, t1) and (h2,
        // t2) each with three users, six parameter rows, matching pairCount.
        val param = batch.packs.flatMap { pack ->
            pack.keyHashes.asSequence()
                .zipAll(pack.keyTypeIds.asSequence())
                .flatMap { (keyHash, keyTypeId) ->
                    pack.userIds.map { userId ->
                        HostParameterContainer.of(
                            "key_typeId", keyTypeId,
                            "key_hash", keyHash,
                            "user_id", userId
                        )
                    }
                }
        }
        // Every row of every pack is sent in a single batch DML call.
        executor.get().executeDmlBatch(statement, param)
    }

    fun deleteForUsers(userIds: Collection<UUID>) {
        executeDelete(userIds)
    }

    fun deleteForUsersByKeyType(
        userIds: Collection<UUID>,
        keyTypeId: String?,
    ) {
        executeDelete(userIds, keyTypeId)
    }

    fun deleteForUsersByKeyTypeAndHashes(
        userIds: Collection<UUID>,
        keyTypeId: String?,
        keyHashes: Collection<ByteString>?,
    ) {
        executeDelete(userIds, keyTypeId, keyHashes)
    }

    fun deleteByKeyTypeAndHashes(
        keyTypeId: String?,
        keyHashes: Collection<ByteString>?,
    ) {
        // The empty user list leaves users unrestricted, so with both filters null this removes
        // every row in the table.
        executeDelete(listOf(), keyTypeId, keyHashes)
    }

    private fun executeDelete(
        userIds: Collection<UUID>,
        keyTypeId: String? = null,
        keyHashes: Collection<ByteString>? = null,
    ) {
        // An empty user list does not restrict the deletion by user
        var whereExp: IExpression = if (userIds.isNotEmpty()) {
            // User ids are placed into the expression as values rather than bound as a named
            // parameter.
            field("user_id").inValues(userIds)
        } else {
            Expressions.constant(true)
        }

        val params = hashMapOf<String, Any>()

        // Each non-null filter is ANDed on and a null one adds nothing; with no users, type "T"
        // and null hashes the clause becomes true AND key_typeId = :keyTypeId.
        keyTypeId?.let {
            whereExp = whereExp.and(field("key_typeId").eq(namedParameter("keyTypeId")))
            params["keyTypeId"] = it
        }
        keyHashes?.let {
            // The whole hash collection is bound as one parameter for the IN test.
            whereExp = whereExp.and(field("key_hash").`in`(namedParameter("keyHashes")))
            params["keyHashes"] = it
        }

        val hostParams = HostParameterContainer(params)
        executor.get().executeDml(
            delete(
                from("UserAccessKeys"),
                where(whereExp)
            ),
            hostParams
        )
    }

    companion object {

        /**
         * Built once in the companion and reused by findKeyHashes on every call.
         */
        private val userKeysQuery = selectQuery(
            SelectList.select(field("key_hash")),
            from("UserAccessKeys"),
            where(
                field("user_id").eq(namedParameter("user_id"))
            )
        )
    }
}
