// Host stand-in: com.e1c.g5rt.appengine.core.accesscontrol.runtime (the services this module implements for the host, and their other names).
package com.e1c.g5rt.appengine.core.accesscontrol.runtime

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5rt.appengine.core.accesscontrol.common.AccessKey
import com.e1c.g5rt.appengine.core.accesscontrol.common.IPrivilege
import com.e1c.g5rt.appengine.core.entity.common.Entity
import com.e1c.g5rt.appengine.core.entity.common.EntityReference
import com.e1c.g5rt.appengine.core.entity.common.EntityType
import com.e1c.g5rt.appengine.core.mdd.common.types.MdType
import com.e1c.g5rt.types.struct.G5Structure
import com.google.common.collect.ImmutableList
import java.util.UUID

typealias AccessKeyHeader = AccessKeyHeaders.AccessKeyHeader
typealias SimpleAccessKeyHeader = AccessKeyHeaders.AccessKeyHeaderImpl

typealias AccessUpdater = CoreAccessFilter
typealias RecomputeService = CoreAccessFilter
typealias AccessRecomputeService = CoreAccessFilter

typealias AccessControlManagersProvider = CoreAccessControl
typealias IAccessManagersProvider = CoreAccessControl

typealias AccessKeysSource = AccessKeysProvider
typealias IAccessKeysProvider = AccessKeysProvider

/** A user as access control sees it. */
interface AccessControlUser {
    val id: UUID

    val isAdmin: Boolean

    fun uuid(): UUID

    fun attribute(name: String): Any?
}

/** The users' access keys. */
interface AccessKeysProvider {
    fun getCurrentUserKeys(): ImmutableList<out AccessKey>

    fun getAccessKeysByUser(userId: UUID): ImmutableList<AccessKeyHeader>
}

interface AccessKeyHandler {
    fun rebuildAccessKeys(users: List<AccessControlUser>?)
}

/** An application's manager object; the application registers its handlers on it by name. */
open class ManagerObject(val type: MdType) {
    val handlers = HashMap<String, (List<*>) -> Any?>()

    override fun toString(): String = "Manager of $type"
}

/** An entity that has an access object per privilege. */
interface EntityAccessObject {
    fun getAccessObject(privilege: IPrivilege): G5Structure
}

interface IAccessDescriptorsManager {
    fun setDescriptors(type: MdType, descriptors: Collection<AccessDescriptor<out AccessKeyHeader>>)

    fun setDescriptorsByType(
        type: MdType,
        descriptors: Map<out Entity, Collection<AccessDescriptor<out AccessKeyHeader>>>,
        replace: Boolean,
    )

    fun setEntityDescriptors(entity: Entity, descriptors: Collection<AccessDescriptor<out AccessKeyHeader>>, replace: Boolean)

    fun deleteEntityAccess(reference: EntityReference)

    fun deleteAccess(entityType: EntityType, expression: IExpression?, parameters: Map<ShortName, Any?>)

    class DuplicatedDescriptorException(type: MdType, entityRef: EntityReference?, descriptor: AccessDescriptor<*>) :
        RuntimeException("Duplicated access descriptor of $type ${entityRef ?: ""}: ${descriptor.keys}")
}
