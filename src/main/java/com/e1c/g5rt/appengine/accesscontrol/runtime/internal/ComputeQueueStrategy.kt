/*
 * Implements AccessRecomputer without recomputing anything itself: every request is only recorded
 * in AccessControlCache for later processing.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.core.accesscontrol.common.IPrivilege
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.ManagerObject
import com.e1c.g5rt.appengine.core.entity.common.Entity
import com.e1c.g5rt.appengine.core.runtime.api.Component
import javax.inject.Inject

@Component
class ComputeQueueStrategy @Inject constructor(
    private val computeQueue: AccessControlCache
) : AccessRecomputer {
    /**
     * noAccessPrivilege and savingUser are ignored, and only the entity is queued.
     */
    override fun updateEntityAccess(updatingEntity: Entity, noAccessPrivilege: IPrivilege, savingUser: Boolean) {
        computeQueue.addEntity(updatingEntity)
    }

    override fun recomputeManagerObject(managerObject: ManagerObject) {
        computeQueue.addManager(managerObject)
    }

    override fun recomputeManagerEntities(managerObject: ManagerObject, entities: List<Entity>?) {
        // A null list queues the whole manager with the extra flag set to true, while an empty
        // list queues nothing.
        if (entities == null) {
            computeQueue.addManager(managerObject, true)
        } else {
            for (entity in entities) {
                computeQueue.addEntity(entity)
            }
        }
    }
}
