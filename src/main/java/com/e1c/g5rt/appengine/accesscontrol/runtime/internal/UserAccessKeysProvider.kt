/*
 * Supplies access keys for the current request's user, or for any user by id. The current user's
 * keys are resolved once through resolveAccessKeys and kept in UserKeysCache. Other users' keys
 * are read from UserAccessKeyRepository on every call.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.core.accesscontrol.common.AccessKey
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessKeyHeader
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessKeysSource
import com.e1c.g5rt.appengine.core.runtime.api.Component
import com.e1c.g5rt.appengine.core.runtime.api.RequestContext
import com.e1c.g5rt.appengine.core.variant.shared.identity.BuiltinPrincipals
import com.e1c.g5rt.appengine.core.variant.shared.identity.IPrincipal
import com.google.common.collect.ImmutableList
import java.util.UUID
import javax.inject.Inject

@Component
class UserAccessKeysProvider @Inject constructor(
    private val request: RequestContext,
    private val userKeysCache: UserKeysCache,
    private val commonAccessKeysProvider: CommonAccessKeysProvider,
    private val accessKeysByUserRepository: UserAccessKeyRepository

) : AccessKeysSource {
    override fun getCurrentUserKeys(): ImmutableList<out AccessKey> {
        return userKeysCache.getOrLoadUserKeys { resolveAccessKeys(request.principal, request.userId) }
    }

    override fun getAccessKeysByUser(userId: UUID): ImmutableList<AccessKeyHeader> {
        return accessKeysByUserRepository.findUserAccessKeys(userId)
    }

    fun getAccessKeys(userId: UUID): ImmutableList<out AccessKey> {
        // Comparing with request.userId sends the current user through the cache. For a request
        // without a user id, no passed id can match.
        return if (userId == request.userId) getCurrentUserKeys() else accessKeysByUserRepository.findKeyHashes(userId)
    }

    private fun resolveAccessKeys(principal: IPrincipal, uuid: UUID?): ImmutableList<out AccessKey> {
        // A known user gets the stored key hashes. A request with no user id gets only the
        // everyone key, except for the system principal, for which a keys request is an error.
        if (uuid != null) {
            return accessKeysByUserRepository.findKeyHashes(uuid)
        } else if (principal === BuiltinPrincipals.system()) {
            throw IllegalStateException("Keys request for system")
        } else {
            return ImmutableList.of(commonAccessKeysProvider.everyoneAccessKey)
        }
    }
}
