// Host stand-in: com.e1c.g5rt.appengine.core.entity.common (entity types).
package com.e1c.g5rt.appengine.core.entity.common

import com.e1c.g5rt.appengine.core.mdd.common.types.MdType

/**
 * A type of stored entities.
 * @param accessObjectFields per privilege id, the fields that make an entity's access object.
 */
open class EntityType(
    id: String,
    name: String,
    namespace: String,
    val accessObjectFields: Map<String, List<String>> = emptyMap(),
) : MdType(id, name, namespace)
