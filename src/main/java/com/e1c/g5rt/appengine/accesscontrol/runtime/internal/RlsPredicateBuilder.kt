/*
 * Builds row-level security predicates as treesql expressions and decides whether a type's read
 * privilege must be checked per object. The predicate is an EXISTS over the type's RLS view that
 * matches each row to the key hashes the caller holds. Those are the current user's keys from
 * UserAccessKeys, or the everyone key when no user is known, plus any additional keys from
 * AccessControlService. The user id comes from a UserSecurityContext if that is the current
 * context, otherwise from the request. It is referenced through the UserId named parameter, which
 * must be bound when the query runs.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.dsl.Expressions.constant
import com.e1c.g5.treesql.dsl.Expressions.exists
import com.e1c.g5.treesql.dsl.Expressions.namedParameter
import com.e1c.g5.treesql.dsl.ProtoRowsSource
import com.e1c.g5.treesql.dsl.QueryConstruct.field
import com.e1c.g5.treesql.dsl.QueryConstruct.fields
import com.e1c.g5.treesql.dsl.QueryConstruct.from
import com.e1c.g5.treesql.dsl.QueryConstruct.selectQuery
import com.e1c.g5.treesql.dsl.QueryConstruct.unionAll
import com.e1c.g5.treesql.dsl.QueryConstruct.unionQuery
import com.e1c.g5.treesql.dsl.QueryConstruct.where
import com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder
import com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder.Companion.t1
import com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder.Companion.t2
import com.e1c.g5.treesql.dsl.SelectList
import com.e1c.g5.treesql.dsl.ViewWithoutAlias.Companion.view
import com.e1c.g5rt.appengine.core.accesscontrol.common.AccessKey
import com.e1c.g5rt.appengine.core.accesscontrol.common.IPrivilege
import com.e1c.g5rt.appengine.core.accesscontrol.common.rtmetadata.AccessSettings
import com.e1c.g5rt.appengine.core.accesscontrol.common.rtmetadata.AccessSettings.AccessSettingValue
import com.e1c.g5rt.appengine.core.entity.common.StandardAttributes
import com.e1c.g5rt.appengine.core.mdd.common.types.MdType
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataProvider
import com.e1c.g5rt.appengine.core.runtime.api.Component
import com.e1c.g5rt.appengine.core.runtime.api.RequestContext
import com.e1c.g5rt.appengine.core.users.common.types.UserType
import dagger.Lazy
import java.util.UUID
import javax.inject.Inject

@Component
class RlsPredicateBuilder @Inject constructor(
    private val commonAccessKeysProvider: Lazy<CommonAccessKeysProvider>,
    private val accessControlService: Lazy<AccessControlService>,
    private val metadataProvider: IRtMetadataProvider,
    private val request: RequestContext,
) {

    /**
     * Full access, or the read privilege granted as an additional privilege for this type, returns
     * false before any metadata is read.
     */
    fun isPrivilegeComputedPerObject(type: MdType?, readPrivilege: IPrivilege): Boolean {
        if (accessControlService.get().isFullAccess || accessControlService.get()
                .additionalPrivileges[type]
                .contains(readPrivilege)
        ) {
            return false
        }
        val privilegeSetting = metadataProvider.findRtMetadata(
            AccessSettings.getPath(type),
            AccessSettings::class.java,
        ).getPrivilegeSetting(readPrivilege.id)
        // The !! throws NullPointerException when no setting exists for the privilege. Only
        // COMPUTED_FOR_EACH_OBJECT gives true; COMPUTED and the rest give false.
        return when (privilegeSetting!!) {
            AccessSettingValue.ADMINS,
            AccessSettingValue.EVERYONE,
            AccessSettingValue.AUTHENTICATED,
            AccessSettingValue.COMPUTED,
            -> false

            AccessSettingValue.COMPUTED_FOR_EACH_OBJECT -> true
        }
    }

    fun buildRlsPredicate(type: MdType, rlsViewName: LongName, idField: ShortName, alias: String): IExpression {
        val currentContext = accessControlService.get().currentContext
        // In an explicit-privileges scope with no additional keys, the predicate would always be
        // false, so an IllegalStateException is thrown instead of building it.
        if (currentContext is AccessControlService.ExplicitPrivilegesScope && accessControlService.get().additionalKeys.isEmpty()) {
            throw IllegalStateException("Always false RLS predicate")
        }
        return this.buildPredicate(type, rlsViewName, idField, alias)
    }

    private fun buildPredicate(
        type: MdType,
        rlsViewName: LongName,
        idField: ShortName,
        alias: String,
    ): IExpression {
        // Users are filtered by their own reference: a user row is visible only when its REF
        // attribute equals UserId. With no user, constant(false) hides every row.
        if (type == UserType.USER) {
            if (userId == null) return constant(false)
            val refAttr = StandardAttributes.REF.toQName()
            return RowsSourcePlaceHolder(alias).field(idField)
                .attribute(ShortName.fromParts(refAttr.namespace.asString(), refAttr.name))
                .eq(namedParameter(USER_ID_PARAMETER))
        }

        // The caller's alias ties the outer row's id field to entityId in the RLS view t1, whose
        // keys_hash is then matched against single key hashes.
        var source: ProtoRowsSource = view(rlsViewName).`as`(t1())
        var sourceFilter: IExpression = t1().field("entityId")
            .eq(RowsSourcePlaceHolder(alias).field(idField))
        // With a known user and no additional keys, a correlated EXISTS on UserAccessKeys replaces
        // the join with a key subquery.
        if (hasUserKeysOnly()) {
            sourceFilter = sourceFilter.and(
                exists(
                    selectQuery(
                        SelectList.select(constant(1)),
                        from(view("UserAccessKeys").`as`(t2())),
                        where(
                            t2().field("user_id").eq(namedParameter(USER_ID_PARAMETER))
                                .and(t2().field("key_hash").eq(t1().field("keys_hash")))
                        )
                    )
                )
            )
        } else {
            // Otherwise a row survives only if its keys_hash is in the key set; extra join matches
            // do not matter inside EXISTS.
            source = source.innerJoin(buildAccessKeysQuery().`as`(t2()))
                .on(t1().field("keys_hash").eq(t2().field("key_hash")))
        }
        // The selected constant is irrelevant; only whether a matching row exists counts.
        val select = selectQuery(
            SelectList.select(constant("rls_predicate")),
            from(source),
            where(sourceFilter)
        )
        return exists(select)
    }

    /**
     * Returns a one-column key_hash set. Example: with no user and two additional keys, this is
     * the everyone key hash UNION ALL two constant rows, three rows in all.
     */
    private fun buildAccessKeysQuery(): SelectStatement {
        val additionalKeys = accessControlService.get().additionalKeys
        val currentUserId = this.userId
        if (currentUserId == null) {
            val everyoneKeyHashQueryStatement = buildKeyHashQuery(commonAccessKeysProvider.get().everyoneAccessKey)
            return if (additionalKeys.isEmpty()) {
                // статический запрос
                everyoneKeyHashQueryStatement
            } else {
                // строим запрос с объединением всех ключей
                unionQuery(
                    everyoneKeyHashQueryStatement,
                    additionalKeys.map { unionAll(buildKeyHashQuery(it)) }
                )
            }
        } else {
            // The shared userKeysQuery is reused because the user is supplied only through the
            // UserId parameter.
            return if (additionalKeys.isEmpty()) {
                // статический запрос
                userKeysQuery
            } else {
                // строим запрос с объединением всех ключей
                unionQuery(
                    userKeysQuery,
                    additionalKeys.map { unionAll(buildKeyHashQuery(it)) }
                )
            }
        }
    }

    /**
     * Достаточно сравнивать с ключами пользователя если нет доп. ключей и ищем по полю keys_hash
     */
    private fun hasUserKeysOnly(): Boolean {
        return userId != null && accessControlService.get().additionalKeys.isEmpty()
    }

    // null, если пользователь не задан ни контекстом, ни запросом
    val userId: UUID?
        get() {
            // A null userId in the context also falls back to the request's user.
            val explicitUserScope = accessControlService.get().currentContext as? AccessControlService.UserSecurityContext
            return explicitUserScope?.userId ?: request.userId
        }

    companion object {
        const val USER_ID_PARAMETER = "UserId"

        /**
         * Built once in the companion object and shared by all instances.
         */
        private val userKeysQuery = selectQuery(
            SelectList.select(
                fields("key_hash")
            ),
            from("UserAccessKeys"),
            where(field("user_id").eq(namedParameter(USER_ID_PARAMETER)))
        )

        /**
         * Each key becomes a FROM-less select of its hash, aliased key_hash, so it can be unioned
         * with the table-based key queries.
         */
        private fun buildKeyHashQuery(accessKey: AccessKey): SelectStatement {
            return selectQuery(
                SelectList.select(
                    constant(accessKey.hash()).`as`("key_hash")
                )
            )
        }
    }
}
