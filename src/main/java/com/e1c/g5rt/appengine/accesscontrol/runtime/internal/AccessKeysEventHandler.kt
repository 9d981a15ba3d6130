/*
 * Reacts to entity change events by passing access key records, and user records that really
 * changed, to AccessKeysUpdater. handleEvent picks the update by the entity's runtime type. For
 * users it first calls hasChangedFields, so saves that touch only the service and technical fields
 * are skipped.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.core.entity.runtime.events.EntityChangeEvent
import com.e1c.g5rt.appengine.core.eventbus.EventHandler
import com.e1c.g5rt.appengine.core.runtime.api.Component
import com.e1c.g5rt.appengine.core.runtime.api.RequestContext
import com.e1c.g5rt.appengine.accesskeys.runtime.AccessKeyRecord
import com.e1c.g5rt.appengine.users.common.constants.UserFieldNames
import com.e1c.g5rt.appengine.users.runtime.UserRecord
import com.e1c.g5rt.types.struct.G5Structure
import javax.inject.Inject

/**
 * Обработчик событий изменения ключей доступа и пользователей: передает изменения в сервис ключей доступа.
 */
@Component
class AccessKeysEventHandler @Inject internal constructor(
    private val keysService: AccessKeysUpdater,
    request: RequestContext
) : EventHandler<EntityChangeEvent> {

    private val userHandlersMode = request.userHandlersMode

    /**
     * Access key records are forwarded on every event without looking at the previous state;
     * entities of any other type are ignored.
     */
    override fun handleEvent(event: EntityChangeEvent) {
        val entity = event.entity
        if (entity is AccessKeyRecord) {
            keysService.updateAccessKey(entity)
        } else if (entity is UserRecord && hasChangedFields(entity, event.previousState)) {
            keysService.updateUser(entity)
        }
    }

    /**
     * Returns at the first field whose values differ by equals. A null previous state, as for a
     * new user, counts as changed. Example: a save that alters only the
     * UserFieldNames.TECHNICAL_FIELD field returns false, so no user update is sent.
     */
    private fun hasChangedFields(obj: G5Structure, previousState: G5Structure?): Boolean {
        if (previousState == null) {
            return true
        }
        for (field in obj.layout.fields()) {
            if (field.names() == UserFieldNames.SERVICE_FIELD || field.names() == UserFieldNames.TECHNICAL_FIELD) {
                continue
            }
            if (obj.getFieldValue(field) != previousState.getFieldValue(field)) {
                return true
            }
        }
        return false
    }

}
