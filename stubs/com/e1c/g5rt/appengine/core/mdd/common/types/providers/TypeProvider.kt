// Host stand-in: com.e1c.g5rt.appengine.core.mdd.common.types.providers (type lookups).
package com.e1c.g5rt.appengine.core.mdd.common.types.providers

import com.e1c.g5rt.appengine.core.mdd.common.types.MdType
import com.e1c.g5rt.appengine.core.mdd.common.types.TypeKind
import com.e1c.g5rt.types.IG5Type

interface TypeProvider {
    fun findById(id: String?): IG5Type?
}

interface ProjectTypeProvider {
    fun findType(id: String): MdType?

    fun <T : MdType> getTypesOfKind(kind: TypeKind<T>): Set<T>
}
