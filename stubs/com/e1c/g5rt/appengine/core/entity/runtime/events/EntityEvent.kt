// Host stand-in: com.e1c.g5rt.appengine.core.entity.runtime.events (entity events of the event bus).
package com.e1c.g5rt.appengine.core.entity.runtime.events

import com.e1c.g5rt.appengine.core.entity.common.Entity
import com.e1c.g5rt.types.struct.G5Structure

open class EntityEvent(val entity: Entity)

/** An entity was saved; [previousState] is its state before, null for a new one. */
class EntityChangeEvent(entity: Entity, val previousState: G5Structure?) : EntityEvent(entity)

/** An entity was deleted. */
class EntityLifecycleEvent(entity: Entity) : EntityEvent(entity)
