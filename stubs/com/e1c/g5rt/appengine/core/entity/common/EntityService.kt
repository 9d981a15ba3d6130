// Host stand-in: com.e1c.g5rt.appengine.core.entity.common (entity types by their views).
package com.e1c.g5rt.appengine.core.entity.common

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5rt.appengine.core.mdd.common.types.MdType

interface EntityService {
    fun findEntityType(view: LongName): EntityType?

    fun getEntityType(view: LongName): EntityType = requireNotNull(findEntityType(view)) { "No entity type for $view" }
}

object EntityAttributes {
    const val REFERENCE_ATTRIBUTE_NAME = "ref"
}

object EntityViewNames {
    /** The view of a type's stored access descriptors. */
    @JvmStatic
    fun getDescriptorsViewName(type: MdType): LongName = LongName("_sys", "${type.id}_AccessDescriptors")
}

enum class StandardAttributes(private val qName: com.e1c.g5rt.types.utils.QName) {
    REF(com.e1c.g5rt.types.utils.QName(com.e1c.g5rt.types.utils.QNamespace("std"), "Ref"));

    fun toQName(): com.e1c.g5rt.types.utils.QName = qName
}
