// Host stand-in: com.e1c.g5rt.appengine.core.entity.common.rtmetadata (an entity type's access control metadata).
package com.e1c.g5rt.appengine.core.entity.common.rtmetadata

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.lang.execution.ViewOperation
import com.e1c.g5rt.appengine.core.accesscontrol.common.IPrivilege
import com.e1c.g5rt.appengine.core.entity.common.EntityType
import com.e1c.g5rt.appengine.core.mdd.common.types.MdType
import com.e1c.g5rt.utils.common.Term

/** Per operation, the RLS view and its key field; and the handlers that compute descriptors. */
class EntityAccessControlMetadata(
    private val rlsMetadata: Map<ViewOperation, RlsMetadata>,
    private val handlersMetadata: List<HandlerMetadata>,
) {
    fun rlsMetadata(): Map<ViewOperation, RlsMetadata> = rlsMetadata

    fun handlersMetadata(): List<HandlerMetadata> = handlersMetadata

    class RlsMetadata(private val rlsViewName: LongName, private val rlsKeyField: ShortName) {
        fun rlsViewName(): LongName = rlsViewName

        fun rlsKeyField(): ShortName = rlsKeyField
    }

    /**
     * A handler: keyed by entity, or (isKeyCompute) by the access object of [privilege],
     * whose type is [accessObjectType].
     */
    class HandlerMetadata(
        val isKeyCompute: Boolean,
        private val computeHandlerTerm: Term,
        private val privilege: IPrivilege? = null,
        private val accessObjectType: MdType? = null,
    ) {
        fun computeHandlerTerm(): Term = computeHandlerTerm

        fun privilege(): IPrivilege? = privilege

        fun accessObjectType(): MdType = checkNotNull(accessObjectType)
    }

    companion object {
        @JvmStatic
        fun getPath(type: EntityType): String = "EntityAccessControl/${type.id}"
    }
}
