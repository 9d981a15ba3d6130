// Host stand-in: com.e1c.g5rt.appengine.core.entity.common (entities).
package com.e1c.g5rt.appengine.core.entity.common

import com.e1c.g5rt.appengine.core.mdd.common.types.MdType
import com.e1c.g5rt.types.struct.G5Structure

interface Entity : G5Structure {
    val g5Type: MdType

    val type: MdType get() = g5Type

    fun reference(): EntityReference

    val reference: EntityReference get() = reference()
}

typealias G5EntityReference = EntityReference

typealias EntityTypeProvider = EntityService
