// Host stand-in: com.e1c.g5rt.appengine.core.accesscontrol.runtime (the access control API the host calls).
package com.e1c.g5rt.appengine.core.accesscontrol.runtime

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.lang.execution.ViewOperation
import com.e1c.g5rt.appengine.core.accesscontrol.common.AccessKey
import com.e1c.g5rt.appengine.core.accesscontrol.common.IPrivilege
import com.e1c.g5rt.appengine.core.entity.common.Entity
import com.e1c.g5rt.appengine.core.entity.common.EntityReference
import com.e1c.g5rt.appengine.core.entity.common.EntityType
import com.e1c.g5rt.appengine.core.mdd.common.types.MdType
import com.e1c.g5rt.utils.common.LangAlias
import java.util.UUID

interface AccessControl {
    fun hasTypePrivilege(type: MdType, privilege: IPrivilege): Boolean

    fun hasCommonAccess(): Boolean

    fun getLangAlias(): LangAlias

    fun hasFullAccess(): Boolean

    fun hasReferencePrivilege(reference: EntityReference, privilege: IPrivilege): Boolean

    fun applyEntityPrivilege(entity: Entity, privilegeToCheck: IPrivilege, hasPrivilege: Boolean)

    fun applyManagerObject(managerObject: ManagerObject)

    fun applyManagerObjectEntities(managerObject: ManagerObject, entities: List<Entity>?)

    fun applyReadRestriction(
        entityType: EntityType,
        viewOperation: ViewOperation,
        restriction: IExpression?,
        mainTableAlias: ShortName,
        parameters: Map<ShortName, Any>,
    )

    fun getTypePrivileges(type: MdType, subjectId: UUID?): Set<IPrivilege>

    fun getReferencePrivileges(reference: EntityReference, subjectId: UUID?): Set<IPrivilege>

    fun createPrivilegedContext(): AccessContext

    fun createUserContext(userId: UUID): AccessContext

    fun createDefaultContext(): AccessContext

    fun createAdditionalPrivilegesContext(type: MdType, privileges: Collection<IPrivilege>): AccessContext

    fun createExplicitPrivilegesContext(type: MdType, privileges: Collection<IPrivilege>): AccessContext

    fun createAdditionalKeysContext(keys: Collection<AccessKey>): AccessContext

    fun createExplicitKeysContext(keys: Collection<AccessKey>): AccessContext

    fun reportAccessDenied(exception: Exception)

    fun describeState(): String

    /** Reports and throws the access-denied error unless the reference has the privilege. */
    fun checkAccess(reference: EntityReference, privilege: IPrivilege) {
        if (!hasReferencePrivilege(reference, privilege)) {
            val exception = AccessDeniedException("Access denied: $privilege of $reference")
            reportAccessDenied(exception)
            throw exception
        }
    }

    /** Requires full access. */
    fun checkState() {
        check(hasFullAccess()) { "Full access is required" }
    }
}

interface AccessContext : AutoCloseable {
    override fun close()
}

interface AccessCache {
    fun recomputeAll()
}

/** Applied contexts that the host opens. */
class DeferredRecomputationContext

class UserHandlersContext
