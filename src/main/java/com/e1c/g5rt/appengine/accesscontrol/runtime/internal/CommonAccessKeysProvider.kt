/*
 * Builds access-key headers for the three predefined key types and for one user's default key,
 * each pairing a key type with a hash. Hashes come from AccessKeyManager.getKeyHash but are
 * requested through HashCache, which runs the supplied lambda only when it holds no value yet. So
 * the manager is asked at most once per predefined type and once per user id, as long as those
 * calls succeed. A new SimpleAccessKeyHeader is built on every call, and only the hash is shared.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.accesskeys.common.predefined.AccessKeyParams
import com.e1c.g5rt.appengine.accesskeys.common.types.predefined.AdminKeyType
import com.e1c.g5rt.appengine.accesskeys.common.types.predefined.AuthenticatedKeyType
import com.e1c.g5rt.appengine.accesskeys.common.types.predefined.EveryoneKeyType
import com.e1c.g5rt.appengine.accesskeys.common.types.predefined.UserKeyType
import com.e1c.g5rt.appengine.accesskeys.runtime.AccessKeyManager
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessKeyHeader
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.SimpleAccessKeyHeader
import com.e1c.g5rt.appengine.core.entity.runtime.EntityReferenceFactory
import com.e1c.g5rt.appengine.core.runtime.api.Component
import com.e1c.g5rt.appengine.core.users.common.UserRef
import com.e1c.g5rt.appengine.core.users.common.types.UserTypes
import java.util.UUID
import javax.inject.Inject

@Component
class CommonAccessKeysProvider @Inject constructor(
    private val hashesCache: HashCache,
    private val accessKeyManager: AccessKeyManager,
    private val referenceFactory: EntityReferenceFactory
) {
    val everyoneAccessKey: AccessKeyHeader
        /**
         * Получить заголовок обычного ключа доступа "Все пользователи"
         *
         */
        get() {
            // Predefined keys take no parameters, so an empty map is passed. The authenticated and
            // admin getters repeat this pattern, each with its own cache slot.
            val hash = hashesCache.getEveryoneKeyHash {
                accessKeyManager.getKeyHash(
                    EveryoneKeyType.INSTANCE, emptyMap()
                )
            }

            return SimpleAccessKeyHeader(hash, EveryoneKeyType.INSTANCE)
        }

    val authenticatedAccessKey: AccessKeyHeader
        /**
         * Получить заголовок ключа доступа "Аутентифицированные пользователи"
         *
         */ // TODO: повторяющийся код
        get() {
            val hash = hashesCache.getAuthenticatedKeyHash {
                accessKeyManager.getKeyHash(
                    AuthenticatedKeyType.INSTANCE, emptyMap()
                )
            }

            return SimpleAccessKeyHeader(hash, AuthenticatedKeyType.INSTANCE)
        }

    val adminAccessKey: AccessKeyHeader

        /**
         * Получить заголовок обычного ключа доступа "Администраторы системы"
         *
         */ // TODO: повторяющийся код
        get() {
            val hash = hashesCache.getAdminKeyHash {
                accessKeyManager.getKeyHash(
                    AdminKeyType.INSTANCE, emptyMap()
                )
            }

            return SimpleAccessKeyHeader(hash, AdminKeyType.INSTANCE)
        }

    /**
     * Получить заголовок ключа доступа по умолчанию для указанного пользователя
     *
     * @param userId идентификатор пользователя
     */
    fun getUserAccessKey(userId: UUID): AccessKeyHeader {
        // The reference is resolved on every call, before the cache is consulted, because the hash
        // lambda needs it. A null result fails the cast and throws.
        val userRef = referenceFactory.getReference<UserRef?, UserRef?>(
            UserTypes.USER, userId
        ) as UserRef
        // Cached by userId alone, so later calls with the same id reuse the first hash computed
        // from that id's reference.
        val hash = hashesCache.getUserHash(
            userId
        ) {
            accessKeyManager.getKeyHash(
                UserKeyType.INSTANCE, mapOf(AccessKeyParams.USER_PARAM_UUID to userRef)
            )
        }

        return SimpleAccessKeyHeader(hash, UserKeyType.INSTANCE)
    }
}
