/*
 * Cleans up access data when an entity event arrives. A User has all its access keys removed and
 * an AccessKeyRecord is revoked. Any other entity has its access descriptors deleted by reference,
 * but only if its type has a descriptors view.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.accesskeys.runtime.AccessKeyRecord
import com.e1c.g5rt.appengine.core.entity.runtime.events.EntityEvent
import com.e1c.g5rt.appengine.core.eventbus.EventListener
import com.e1c.g5rt.appengine.core.runtime.api.Component
import com.e1c.g5rt.appengine.users.runtime.User
import javax.inject.Inject

@Component
class AccessEntityEventListener @Inject constructor(
    private val accessKeysByUserManager: UserAccessKeyManager,
    private val descriptorsStorage: AccessDescriptorsManagerImpl,
    private val descriptorsViewProvider: AccessDescriptorsViewProvider,
) : EventListener<EntityEvent> {

    override fun handleEvent(event: EntityEvent) {
        val entity = event.entity
        if (entity is User) {
            accessKeysByUserManager.removeAccessKeys(listOf(entity))
        } else if (entity is AccessKeyRecord) {
            accessKeysByUserManager.revokeAccessKey(entity)
        } else {
            val type = entity.g5Type
            // The view itself is never used; its existence alone decides whether deletion happens.
            descriptorsViewProvider.findDescriptorsView(type) ?: return
            val primaryKey = entity.reference()
            descriptorsStorage.deleteEntityAccess(primaryKey)
        }
    }
}
