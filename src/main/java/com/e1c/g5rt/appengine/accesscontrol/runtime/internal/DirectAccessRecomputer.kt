/*
 * Applies access descriptor changes synchronously. updateEntityAccess computes an entity's
 * descriptors through AccessRecomputeService under a privileged context, checks noAccessPrivilege
 * against them, and then stores them in AccessDescriptorsManagerImpl. The manager-level methods
 * hand their work straight to the recompute service. Both services are injected as dagger Lazy, so
 * each is created only on its first get().
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.core.accesscontrol.common.IPrivilege
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessControlManagersProvider
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessRecomputeService
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.ManagerObject
import com.e1c.g5rt.appengine.core.entity.common.Entity
import dagger.Lazy
import javax.inject.Inject

/**
 * Непосредственно и сразу вносит изменения в состояние дескрипторов доступа.
 */
class DirectAccessRecomputer @Inject internal constructor(
    private val accessServiceLazy: Lazy<AccessControlService>,
    private val descriptorsStorage: AccessDescriptorsManagerImpl,
    private val accessManagersProvider: AccessControlManagersProvider,
    private val recomputeServiceLazy: Lazy<AccessRecomputeService>
) : AccessRecomputer {

    override fun updateEntityAccess(updatingEntity: Entity, noAccessPrivilege: IPrivilege, savingUser: Boolean) {
        val managerObject = accessManagersProvider.getAccessManager(updatingEntity.g5Type)
        val accessService = accessServiceLazy.get()

        // Дескрипторы доступа вычисляются в привилегированном контексте.
        val descriptors = accessService.createPrivilegedContext().use {
            // use closes the privileged context when the block ends, even on an exception, so the
            // privilege checks below run outside it.
            recomputeServiceLazy.get().getAccessDescriptors(managerObject, updatingEntity)
        }

        // When the type-level check against the new descriptors does not grant noAccessPrivilege,
        // access is checked on the entity's reference instead. Descriptors are stored only after
        // this step.
        if (!accessService.checkTypePrivilege(updatingEntity.g5Type, descriptors, noAccessPrivilege)) {
            accessService.checkAccess(updatingEntity.reference, noAccessPrivilege)
        }
        descriptorsStorage.setEntityDescriptors(updatingEntity, descriptors, savingUser)
    }

    override fun recomputeManagerObject(managerObject: ManagerObject) {
        recomputeServiceLazy.get().updateDescriptors(managerObject)
    }

    override fun recomputeManagerEntities(managerObject: ManagerObject, entities: List<Entity>?) {
        recomputeServiceLazy.get().updateDescriptorsForEntities(managerObject, entities)
    }
}
