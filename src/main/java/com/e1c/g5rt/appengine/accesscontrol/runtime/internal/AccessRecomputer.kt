/*
 * Declares how access descriptors are recomputed: for one saved entity, for a whole manager
 * object, or for a list of its entities. Implementations either apply the work at once or queue
 * it.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.core.accesscontrol.common.IPrivilege
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.ManagerObject
import com.e1c.g5rt.appengine.core.entity.common.Entity

interface AccessRecomputer {
    fun updateEntityAccess(updatingEntity: Entity, noAccessPrivilege: IPrivilege, savingUser: Boolean)

    fun recomputeManagerObject(managerObject: ManagerObject)

    /**
     * QueuedAccessRecomputer treats a null list as the whole manager.
     */
    fun recomputeManagerEntities(managerObject: ManagerObject, entities: List<Entity>?)
}
