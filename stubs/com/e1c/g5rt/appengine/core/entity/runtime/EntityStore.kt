// Host stand-in: com.e1c.g5rt.appengine.core.entity.runtime (the host's stored entities and their references).
package com.e1c.g5rt.appengine.core.entity.runtime

import com.e1c.g5rt.appengine.core.accesscontrol.common.IPrivilege
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.EntityAccessObject
import com.e1c.g5rt.appengine.core.entity.common.Entity
import com.e1c.g5rt.appengine.core.entity.common.EntityAttributes
import com.e1c.g5rt.appengine.core.entity.common.EntityReference
import com.e1c.g5rt.appengine.core.entity.common.EntityType
import com.e1c.g5rt.appengine.core.mdd.common.types.MdType
import com.e1c.g5rt.appengine.core.users.common.UserRef
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.struct.G5Field
import com.e1c.g5rt.types.struct.G5Layout
import com.e1c.g5rt.types.struct.G5Structure
import com.e1c.g5rt.types.struct.G5StructureValue
import java.util.UUID

typealias EntityReferenceFactory = EntityStore

typealias EntityManager = EntityGateway

interface EntityGateway {
    fun hasEntities(type: MdType): Boolean
}

/** The stored entities, by reference. */
class EntityStore : EntityGateway {
    private val entities = LinkedHashMap<EntityReference, Entity>()

    @Suppress("UNCHECKED_CAST")
    fun <R, T> getReference(type: MdType, id: UUID): R = EntityRef(type as EntityType, id) as R

    fun put(entity: Entity) {
        entities[entity.reference()] = entity
    }

    fun remove(reference: EntityReference): Entity? = entities.remove(reference)

    fun entitiesOf(type: MdType): List<Entity> = entities.values.filter { it.g5Type == type }

    override fun hasEntities(type: MdType): Boolean = entitiesOf(type).isNotEmpty()
}

/** The host's entity: fields by name. */
open class EntityObject(
    override val g5Type: EntityType,
    val itemId: UUID,
    val fields: MutableMap<String, Any?>,
) : Entity, EntityAccessObject {
    override val layout: G5Layout get() = G5Layout(fields.keys.map(::G5Field))

    override fun getFieldValue(field: G5Field): Any? = fields[field.names()]

    override fun reference(): EntityReference = EntityRef(g5Type, itemId)

    /** The fields that the entity type names for the privilege. */
    override fun getAccessObject(privilege: IPrivilege): G5Structure =
        G5StructureValue(fields.filterKeys { it in g5Type.accessObjectFields[privilege.id].orEmpty() })

    /** The entity as a row of its view. */
    fun row(): MutableMap<String, Any?> = HashMap(fields).apply { put(EntityAttributes.REFERENCE_ATTRIBUTE_NAME, reference()) }

    override fun toString(): String = "${g5Type.name} $fields"
}

class EntityRef(private val type: EntityType, private val id: UUID) : UserRef {
    override fun getEntityType(): EntityType = type

    override fun getId(): UUID = id

    override fun userUuid(): UUID = id

    override val g5Type: IG5Type get() = type

    override fun equals(other: Any?): Boolean = other is EntityRef && type == other.type && id == other.id

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String = "${type.id}:$id"
}
