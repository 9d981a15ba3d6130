/*
 * Stores and reads access descriptors for a metadata type or for single entities in a descriptors
 * view, and keeps per-operation row-level-security (RLS) views in step when access is computed for
 * each object. Writes run in a transaction in a fixed order: lock the access-descriptors space,
 * delete existing rows, then batch-insert one row per descriptor and, for entity rows, RLS rows.
 * Rows are keyed by entityId, where a null entity reference is stored as the undefined value and
 * marks type-level rows. Reads select keys_hash, optionally keys_type, and one boolean column per
 * privilege, then split the hash blob into 32-byte key hashes. DescriptorHelper builds the column
 * lists and row parameters used by the insert path.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.use
import com.e1c.g5.datalayer.misc.zipAll
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.statements.DeleteStatement
import com.e1c.g5.treesql.dsl.HostParameterContainer
import com.e1c.g5.treesql.dsl.QueryConstruct
import com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder.Companion.t1
import com.e1c.g5.treesql.dsl.SelectList
import com.e1c.g5.treesql.dsl.ViewWithoutAlias
import com.e1c.g5.treesql.execution.ITreeSqlExecutor
import com.e1c.g5.treesql.execution.TreeSqlExecuteOptions
import com.e1c.g5.treesql.lang.execution.ViewOperation
import com.e1c.g5.treesql.parameters.IHostParameterContainer
import com.e1c.g5rt.appengine.core.accesscontrol.common.IPrivilege
import com.e1c.g5rt.appengine.core.accesscontrol.common.PrivilegeSetProvider
import com.e1c.g5rt.appengine.core.accesscontrol.common.AccessControlConstants
import com.e1c.g5rt.appengine.core.accesscontrol.common.AccessKey
import com.e1c.g5rt.appengine.core.accesscontrol.common.rtmetadata.AccessSettings
import com.e1c.g5rt.appengine.core.accesscontrol.common.views.IViewOperationPrivilege
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessDescriptor
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.IAccessDescriptorsManager
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessKeyHeaders.AccessKeyHeader
import com.e1c.g5rt.appengine.core.entity.common.rtmetadata.EntityAccessControlMetadata
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataProvider
import com.e1c.g5rt.bytes.ByteString
import com.e1c.g5rt.types.G5SimpleType
import com.e1c.g5rt.types.base.UndefinedG5Type
import com.e1c.g5rt.types.utils.QName
import com.e1c.g5rt.types.vals.IG5TypeHolder
import com.e1c.g5rt.appengine.core.entity.common.EntityReference
import com.e1c.g5rt.appengine.core.entity.common.Entity
import com.e1c.g5rt.appengine.core.entity.common.EntityType
import com.e1c.g5rt.appengine.core.mdd.common.types.MdType
import com.e1c.g5rt.appengine.core.mdd.common.types.providers.TypeProvider
import com.e1c.g5rt.appengine.core.entitylocking.runtime.LockManager
import com.e1c.g5rt.appengine.core.entitylocking.common.LockingUtils
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager
import com.e1c.g5rt.appengine.core.datalayer.runtime.treesql.TreeSqlParameters
import com.e1c.g5rt.appengine.core.runtime.api.Component

import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet

import javax.inject.Inject

@Component
class AccessDescriptorsManagerImpl @Inject constructor(
    private val descriptorsViewProvider: AccessDescriptorsViewProvider,
    private val privilegeSetProvider: PrivilegeSetProvider,
    private val transactionManager: TransactionManager,
    private val lockManager: LockManager,
    private val executor: ITreeSqlExecutor,
    private val typeProvider: TypeProvider,
    private val rtMetadataProvider: IRtMetadataProvider
) : IAccessDescriptorsManager {


    /**
     * Replaces the type-level descriptors. A null reference makes lockSpace lock the whole space,
     * makes the delete match entityId equal to undefined, and skips all RLS work. Locking comes
     * first so that concurrent writers of the same type wait for each other before the delete.
     */
    override fun setDescriptors(type: MdType, descriptors: Collection<AccessDescriptor<out AccessKeyHeader>>) {
        transactionManager.beginTransaction().use {
            lockSpace(type.elementQNames.en(), null)
            deleteEntityRecords(type, null)
            insertDescriptors(descriptors, type, null)
            it.commit()
        }

    }

    /**
     * Each entity is locked by its entityId before its rows change, and every entity in the map
     * shares one transaction committed at the end. With replace false, the new rows are added to
     * whatever rows already exist for that entity.
     */
    override fun setDescriptorsByType(
        type: MdType,
        descriptors: Map<out Entity, Collection<AccessDescriptor<out AccessKeyHeader>>>,
        replace: Boolean
    ) {
        transactionManager.beginTransaction().use {
            descriptors.forEach { (entity, newDescriptors) ->
                lockSpace(type.elementQNames.en(), entity.reference())
                if (replace) deleteEntityAccess(entity.reference())
                insertDescriptorsFor(type, entity.reference(), newDescriptors)
            }
            it.commit()
        }

    }

    override fun setEntityDescriptors(
        entity: Entity,
        descriptors: Collection<AccessDescriptor<out AccessKeyHeader>>,
        replace: Boolean
    ) {
        // Passes the entity's own g5Type as the type, so the entity-type check in
        // insertDescriptorsFor compares it with the reference's entityType.
        setDescriptorsByType(entity.g5Type, mapOf(entity to descriptors), replace)
    }

    /**
     * Returns type-level descriptors whose keys are bare AccessKeyHash values without stored
     * types.
     */
    fun findTypeDescriptors(type: MdType) = queryDescriptorKeys(type, null)

    /**
     * Uses the reference's entityType to choose the view and the privilege columns.
     */
    fun findEntityDescriptors(reference: EntityReference) = queryDescriptorKeys(reference.entityType, reference)

    private fun insertDescriptorsFor(
        type: MdType,
        entityRef: EntityReference,
        newDescriptors: Collection<AccessDescriptor<out AccessKeyHeader>>
    ) {
        // An empty collection returns before the type check, so nothing is checked or written.
        if (newDescriptors.isEmpty()) {
            return
        }
        // Throws IllegalArgumentException when the reference belongs to a type other than the one
        // whose view and privileges are used.
        require(entityRef.entityType == type)
        insertDescriptors(newDescriptors, type, entityRef)
    }

    /**
     * Deletes the entity's descriptor rows and, because the reference is non-null, its RLS rows
     * too.
     */
    override fun deleteEntityAccess(reference: EntityReference) = deleteEntityRecords(reference.entityType, reference)
    /**
     * Deletes by a caller-supplied filter whose parameters are named in the map. The same filter
     * is applied first to the descriptors view and then to each per-object RLS view.
     */
    override fun deleteAccess(
        entityType: EntityType,
        expression: IExpression?,
        parameters: Map<ShortName, Any?>
    ) {
        deleteRecordsByType(entityType, expression, parameters)
        deleteRlsRecords(entityType, expression, parameters)
    }


    /**
     * Does nothing when the type has no descriptors view. The where expression is deep-copied
     * because deleteEntityRecords passes the same expression to both the descriptor and RLS
     * deletes.
     */
    private fun deleteRecordsByType(type: MdType, where: IExpression?, parameters: Map<ShortName, Any?>) {
        val viewName = (descriptorsViewProvider.findDescriptorsView(type) ?: return).name
        // With no filter, only entity types computed per object delete anything: the built
        // condition entityId <> undefined removes every per-object row and keeps the type-level
        // rows. Other types return here without deleting.
        val actualWhere = where?.deepCopyRaw(false) as IExpression? ?: run {
            require(type is EntityType)
            if (!isComputedPerObject(type)) return
            CompareExpression(
                CompareOperator.NOT_EQ,
                FieldExpression(null, ShortName.unqualified("entityId")),
                ConstantExpression.host(helper.referenceOrUndefined(null)),
                true
            )
        }
        val deleteStatement = DeleteStatement(
            viewName,
            alias = null,
            usings = mutableListOf(),
            where = actualWhere
        )
        executor.executeDml(deleteStatement, HostParameterContainer.from(parameters))
    }

    /**
     * Returns unless some setting is computed for each object. Each RLS view belongs to one view
     * operation, and only operations whose privilege setting is COMPUTED_FOR_EACH_OBJECT are
     * touched. A null filter deletes every row in those views.
     */
    private fun deleteRlsRecords(entityType: EntityType, where: IExpression?, parameters: Map<ShortName, Any?>) {
        if (!isComputedPerObject(entityType)) {
            return
        }

        val metadata = getAccessMetadata(entityType)
        metadata.rlsMetadata().forEach { (operation, rlsMetadata) ->
            if (getAccessSettingValue(entityType, operation) != AccessSettings.AccessSettingValue.COMPUTED_FOR_EACH_OBJECT) {
                return@forEach
            }
            val rlsName = rlsMetadata.rlsViewName()
            val deleteStatement = DeleteStatement(
                rlsName,
                alias = null,
                usings = mutableListOf(),
                where = where?.let { it.deepCopyRaw(false) as IExpression }
            )
            executor.executeDml(deleteStatement, HostParameterContainer.from(parameters))
        }
    }

    /**
     * Builds entityId = parameter, where a null reference becomes the undefined value and so
     * matches type-level rows. RLS rows are only removed for a real entity, which is also the only
     * case where the cast to EntityType is reached.
     */
    private fun deleteEntityRecords(type: MdType, entityRef: EntityReference?) {
        val params = TreeSqlParameters()
        val where = CompareExpression(
            CompareOperator.EQ,
            FieldExpression(null, ShortName.unqualified("entityId")),
            ParameterExpression(params.add(helper.referenceOrUndefined(entityRef))),
            true
        )

        deleteRecordsByType(type, where, params.values)
        if (entityRef != null) {
            deleteRlsRecords(type as EntityType, where, params.values)
        }
    }

    /**
     * Selects the rows for one entity or, with a null reference, the type-level rows. Each row
     * becomes a descriptor of granted privileges and key hashes.
     */
    private fun queryDescriptorKeys(type: MdType, entityRef: EntityReference?): List<AccessDescriptor<out AccessKey>> {
        val privileges = privilegeSetProvider.getPrivileges(type)
        val queryColumnNames = privileges.map { it.name.en() }

        val result = ArrayList<AccessDescriptor<AccessKey>>()
        val descriptorsView = descriptorsViewProvider.getDescriptorsView(type)
        val selectQuery = QueryConstruct.selectQuery(
            SelectList.select(
                t1().field("keys_hash"),
                t1().fields(queryColumnNames)
            ),
            QueryConstruct.from(ViewWithoutAlias.view(descriptorsView.name).`as`(t1())),
            QueryConstruct.where(t1().field("entityId").eq(helper.referenceOrUndefined(entityRef)))
        )
        executor.executeQuery(selectQuery, TreeSqlExecuteOptions.NO_CURSOR).use {
            it.forEach { row ->
                val grantedPrivileges = privileges.asSequence().filter { row.getBoolean(it.name.en()) == true }.toSet()

                // Rows that grant no privilege are skipped and produce no descriptor.
                if (grantedPrivileges.isNotEmpty()) {
                    result.add(
                        AccessDescriptor(
                            privileges = grantedPrivileges,
                            keys = row.getBytes("keys_hash")
                                .splitToChunks(32)
                                .asSequence()
                                .map { AccessKeyHash(it) }
                                .toSet()
                        )
                    )
                }
            }
        }

        return result
    }


    /**
     * Works like queryDescriptorKeys but also rebuilds typed key headers from keys_type. keys_type
     * is a comma-separated list of type ids in the same order as the hash chunks, as
     * buildParameters writes them.
     */
    fun loadDescriptors(type: MdType, entityRef: EntityReference?): List<AccessDescriptor<out AccessKeyHeader>> {
        val privileges = privilegeSetProvider.getPrivileges(type)
        val queryColumnNames = privileges.map { it.name.en() }

        val result = ArrayList<AccessDescriptor<out AccessKeyHeader>>()
        val descriptorsView = descriptorsViewProvider.getDescriptorsView(type)
        val selectQuery = QueryConstruct.selectQuery(
            SelectList.select(
                t1().field("keys_hash"),
                t1().field("keys_type"),
                t1().fields(queryColumnNames)
            ),
            QueryConstruct.from(ViewWithoutAlias.view(descriptorsView.name).`as`(t1())),
            QueryConstruct.where(t1().field("entityId").eq(helper.referenceOrUndefined(entityRef)))
        )
        executor.executeQuery(selectQuery, TreeSqlExecuteOptions.NO_CURSOR).use {
            it.forEach { row ->
                val grantedPrivileges = privileges.asSequence().filter { row.getBoolean(it.name.en()) == true }.toSet()

                if (grantedPrivileges.isNotEmpty()) {
                    val hashKeys = row.getBytes("keys_hash")
                    val storedType = row.getString("keys_type")
                    result.add(
                        AccessDescriptor(
                            privileges = grantedPrivileges,
                            keys = hashKeys
                                .splitToChunks(32).asSequence()
                                .zipAll(
                                    storedType.split(",").toTypedArray().asSequence()
                                ) { hash, typeId -> hash to (typeProvider.findById(typeId) as? G5SimpleType) }
                                .filter { it.first != null && it.second != null }
                                .map { HeaderFromHashType(it.first!! to it.second!!) }.toSet()
                        )
                    )
                }
            }
        }
        return result
    }

    /**
     * Writes one descriptors-view row per descriptor. The columns and the parameter names come
     * from the same list: id, entityId, keys_hash, keys_type, then one column per privilege.
     */
    private fun insertDescriptors(
        newDescriptors: Collection<AccessDescriptor<out AccessKeyHeader>>,
        type: MdType,
        entityRef: EntityReference?
    ) {
        if (newDescriptors.isEmpty()) {
            return
        }
        val privileges = privilegeSetProvider.getPrivileges(type)
        val columnNames = helper.buildColumnNames(privileges)

        val insertQuery =
            QueryConstruct.insert(
                QueryConstruct.into(descriptorsViewProvider.getDescriptorsView(type).name),
                QueryConstruct.columnNames(columnNames),
                QueryConstruct.parameters(columnNames)
            )
        val insertData = ArrayList<IHostParameterContainer>(newDescriptors.size)
        val keys = HashSet<ByteString>(newDescriptors.size)
        // Descriptor hashes must be unique within the batch, because each one becomes the row id.
        // A repeat throws DuplicatedDescriptorException before any insert runs.
        newDescriptors.forEach {
            if (!keys.add(it.hash)) {
                throw IAccessDescriptorsManager.DuplicatedDescriptorException(type, entityRef, it)
            }
            insertData.add(helper.buildParameters(it, entityRef, privileges))
        }

        executor.executeDmlBatch(insertQuery, insertData)
        // RLS rows exist only for entity-level descriptors.
        if (entityRef != null) {
            insertRlsRecords(newDescriptors, entityRef)
        }
    }

    /**
     * For each operation computed per object, inserts one (entityId, keys_hash) row for each
     * distinct key of the descriptors whose privileges grant that view operation. Duplicate hashes
     * are filtered per operation, so the same key can appear in several RLS views.
     */
    private fun insertRlsRecords(newDescriptors: Collection<AccessDescriptor<out AccessKey>>, entityRef: EntityReference) {
        val metadata = getAccessMetadata(entityRef.entityType)
        metadata.rlsMetadata().forEach { (operation, rlsMetadata) ->
            if (getAccessSettingValue(entityRef.entityType, operation) != AccessSettings.AccessSettingValue.COMPUTED_FOR_EACH_OBJECT) {
                return@forEach
            }
            val insertData = ArrayList<HostParameterContainer>()
            val alreadyExisted = LinkedHashSet<ByteString>()
            newDescriptors.forEach { newDescriptor ->
                if (newDescriptor.privileges.none {
                        it is IViewOperationPrivilege && it.grantedViewOperations.contains(operation)
                    }) return@forEach
                newDescriptor.keys.forEach { key ->
                    if (!alreadyExisted.add(key.hash())) {
                        return@forEach
                    }
                    insertData.add(
                        HostParameterContainer.of(
                            "entityId", entityRef,
                            "keys_hash", key.hash()
                        )
                    )

                }
            }
            val columnNames = listOf("entityId", "keys_hash")
            val rlsInsertQuery = QueryConstruct.insert(
                QueryConstruct.into(rlsMetadata.rlsViewName()),
                QueryConstruct.columnNames(columnNames),
                QueryConstruct.parameters(columnNames)
            )
            executor.executeDmlBatch(rlsInsertQuery, insertData)
        }

    }

    /**
     * The lock resource is the access-descriptors space of the type. A null reference locks the
     * whole space, while an entity locks only the slice whose entityId field equals that
     * reference.
     */
    private fun lockSpace(typeName: QName, entityRef: EntityReference?) {
        val entityProperty = QName.inSys("entityId")
        val resource = LockingUtils.spaceOf(typeName, AccessControlConstants.ACCESS_DESCRIPTORS_SPACE)
        if (entityRef == null) {
            lockManager.lock(resource, emptyMap())
        } else {
            lockManager.lockByField(resource, entityProperty, entityRef)
        }
    }

    /**
     * Throws IllegalArgumentException when the entity type has no access-control metadata.
     */
    private fun getAccessMetadata(entityType: EntityType): EntityAccessControlMetadata {
        return rtMetadataProvider.findRtMetadata(EntityAccessControlMetadata.getPath(entityType)) as EntityAccessControlMetadata? ?: throw IllegalArgumentException(
            "EntityAccessControlMetadata not found for $entityType")
    }

    /**
     * True when the default setting, or any privilege-specific setting, is
     * COMPUTED_FOR_EACH_OBJECT.
     */
    private fun isComputedPerObject(type: MdType): Boolean {
        val accessSettings =
            rtMetadataProvider.getRtMetadata(AccessSettings.getPath(type), AccessSettings::class.java)
        return accessSettings.defaultValue() == AccessSettings.AccessSettingValue.COMPUTED_FOR_EACH_OBJECT ||
            accessSettings.settingsForPrivilege().values.contains(AccessSettings.AccessSettingValue.COMPUTED_FOR_EACH_OBJECT)
    }

    /**
     * Precondition: exactly one of the type's privileges grants the operation, since single throws
     * on zero or several matches. The result is that privilege's setting.
     */
    private fun getAccessSettingValue(entityType: EntityType, operation: ViewOperation): AccessSettings.AccessSettingValue {
        val accessSettings =
            rtMetadataProvider.getRtMetadata(AccessSettings.getPath(entityType), AccessSettings::class.java)

        val privilegeId = privilegeSetProvider.getPrivileges(entityType).single {
            it is IViewOperationPrivilege && it.grantedViewOperations.contains(operation)
        }.id
        return accessSettings.getPrivilegeSetting(privilegeId)
    }


    /**
     * Various helper methods for constructing structures required by [AccessDescriptorsManagerImpl].
     */
    private class DescriptorHelper {
        /**
         * The names double as host-parameter names, so they must match the keys put into the map
         * by buildParameters.
         */
        fun buildColumnNames(privileges: List<IPrivilege>): List<String> {
            return ArrayList<String>(privileges.size + 2).apply {
                add("id")
                add("entityId")
                add("keys_hash")
                add("keys_type")

                privileges.forEach {
                    add(it.name.en())
                }
            }
        }

        /**
         * Keys are sorted by AccessKeyComparator, so keys_hash and keys_type list the keys in the
         * same order, which is what lets loadDescriptors pair chunks with type ids. For example,
         * two keys give a 64-byte hash and two comma-separated ids.
         */
        fun buildParameters(
            descr: AccessDescriptor<out AccessKeyHeader>,
            entityRef: EntityReference?,
            cachedPrivileges: List<IPrivilege>
        ): IHostParameterContainer {
            val keys = descr.keys
                .sortedWith(AccessKeyComparator())
            val hash = ByteString.copyFrom(keys.map { it.hash() })
            val keyTypes = keys.joinToString(",", transform = AccessKeyUniqueIdSelector)
            val params = HashMap<String, Any?>(cachedPrivileges.size + 1)
            params["id"] = descr.hash
            params["entityId"] = referenceOrUndefined(entityRef)
            params["keys_hash"] = hash
            params["keys_type"] = keyTypes
            // Every privilege of the type gets a column value, false when the descriptor does not
            // grant it.
            cachedPrivileges.forEach {
                params[it.name.en()] = descr.privileges.contains(it)
            }
            return HostParameterContainer(params)
        }

        /**
         * Stands for "no entity" in the entityId column, so type-level rows can be matched with an
         * ordinary equality.
         */
        fun referenceOrUndefined(entityRef: EntityReference?): IG5TypeHolder {
            return entityRef ?: UndefinedG5Type.VALUE_INSTANCE
        }
    }

    companion object {
        /**
         * A single helper instance is shared by all managers; it holds no fields.
         */
        private val helper = DescriptorHelper()
    }
}
