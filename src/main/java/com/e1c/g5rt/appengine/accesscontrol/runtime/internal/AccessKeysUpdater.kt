/*
 * Decides, for each access-key or user change, whether to rebuild keys at once through
 * UserAccessKeyManager or to defer the work by adding it to AccessControlCache. The choice turns
 * on whether AppliedContextsService reports UserHandlersContext as applied. For the two
 * AccessKeysUpdateHandler overrides that is the only test. The two public update methods also
 * defer whenever the request's user handlers mode is DISABLED.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.accesskeys.runtime.AccessKeyRecord
import com.e1c.g5rt.appengine.core.accesscontrol.common.AccessKey
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessControlUser
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessKeysUpdateHandler
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.UserHandlersContext
import com.e1c.g5rt.appengine.core.appliedcontexts.runtime.AppliedContextsService
import com.e1c.g5rt.appengine.core.runtime.api.Component
import com.e1c.g5rt.appengine.core.runtime.api.RequestContext
import com.e1c.g5rt.appengine.core.runtime.api.UserHandlersMode
import com.e1c.g5rt.appengine.users.runtime.UserRecord
import com.e1c.g5rt.types.IG5Type
import javax.inject.Inject

@Component
class AccessKeysUpdater @Inject constructor(
    val computeQueue: AccessControlCache,
    val computeService: UserAccessKeyManager,
    val contextsService: AppliedContextsService,
    request: RequestContext
) : AccessKeysUpdateHandler {
    /**
     * Read from the request once, at construction, so a later change to the request's mode is not
     * seen by this instance.
     */
    private val userHandlersMode = request.userHandlersMode

    fun updateAccessKey(key: AccessKeyRecord) {
        if (userHandlersMode !== UserHandlersMode.DISABLED && !this.isUserHandlersContextApplied) {
            computeService.applyAccessKey(key)
        } else {
            computeQueue.addAccessKey(key)
        }
    }

    fun updateUser(user: UserRecord) {
        if (userHandlersMode !== UserHandlersMode.DISABLED && !this.isUserHandlersContextApplied) {
            computeService.rebuildAccessKeys(listOf(user))
        } else {
            computeQueue.addUser(user)
        }
    }

    private val isUserHandlersContextApplied: Boolean
        get() = contextsService.isApplied(UserHandlersContext::class.java)

    /**
     * With the context applied, each user is queued and accessKeyType is not used, and a null list
     * queues nothing. Otherwise the list, possibly null, goes straight to rebuildKeysOfType.
     */
    override fun updateAccessKeyUsers(list: MutableList<out AccessControlUser>?, accessKeyType: IG5Type) {
        if (this.isUserHandlersContextApplied) {
            if (list != null) {
                for (user in list) {
                    // Each element must be a UserRecord. Any other AccessControlUser
                    // implementation throws ClassCastException here.
                    computeQueue.addUser(user as UserRecord)
                }
            }
        } else {
            computeService.rebuildKeysOfType(list, accessKeyType)
        }
    }

    override fun updateAccessKeyUsersAndKey(
        list: MutableList<AccessControlUser>?,
        accessKeyType: IG5Type,
        key: AccessKey
    ) {
        if (this.isUserHandlersContextApplied) {
            // The key must be an AccessKeyRecord for the same reason. It is queued before the
            // users, even when list is null.
            computeQueue.addAccessKey(key as AccessKeyRecord)
            if (list != null) {
                for (user in list) {
                    computeQueue.addUser(user as UserRecord)
                }
            }
        } else {
            computeService.rebuildKeysOfTypeFor(list, accessKeyType, listOf(key))
        }
    }
}
