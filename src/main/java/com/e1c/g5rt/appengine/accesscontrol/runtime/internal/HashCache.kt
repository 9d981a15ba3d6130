/*
 * Holds access-key hashes for the application's lifetime: one slot for each of three predefined
 * keys, plus an unbounded Guava cache keyed by user id. Callers pass the computation as a lambda,
 * and each getter runs it only when no hash is stored yet.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.core.commons.di.ApplicationScope
import com.e1c.g5rt.bytes.ByteString
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.UUID
import java.util.concurrent.ExecutionException
import javax.inject.Inject

/**
 * Кеш ключей доступа
 */
@ApplicationScope
class HashCache @Inject constructor() {
    @Volatile
    private var everyoneKeyHash: ByteString? = null
    @Volatile
    private var authenticatedKeyHash: ByteString? = null
    @Volatile
    private var adminKeyHash: ByteString? = null
    private val userAccessCache: Cache<UUID, ByteString> = CacheBuilder.newBuilder().build()

    /**
     * Получить хеш ключа доступа "Все пользователи"
     */
    fun getEveryoneKeyHash(
        hashGetter: () -> ByteString
    ): ByteString {
        // This is double-checked locking. The volatile read skips the lock once the slot is set,
        // and the recheck stops a thread that waited on the lock from computing again. All three
        // slots share this monitor. If hashGetter throws, the slot stays null and the next call
        // retries.
        if (everyoneKeyHash == null) {
            synchronized(this) {
                if (everyoneKeyHash != null) return everyoneKeyHash!!
                everyoneKeyHash = hashGetter()
            }
        }
        return everyoneKeyHash!!
    }

    /**
     * Получить хеш ключа доступа "Аутентифицированные пользователи"
     */
    fun getAuthenticatedKeyHash(
        hashGetter: () -> ByteString
    ): ByteString {
        if (authenticatedKeyHash == null) {
            synchronized(this) {
                if (authenticatedKeyHash != null) return authenticatedKeyHash!!
                authenticatedKeyHash = hashGetter()
            }
        }
        return authenticatedKeyHash!!
    }

    /**
     * Получить хеш ключа доступа "Администраторы системы"
     */
    fun getAdminKeyHash(
        hashGetter: () -> ByteString
    ): ByteString {
        if (adminKeyHash == null) {
            synchronized(this) {
                if (adminKeyHash != null) return adminKeyHash!!
                adminKeyHash = hashGetter()
            }
        }
        return adminKeyHash!!
    }

    /**
     * Получить хеш ключа доступа по умолчанию для указанного пользователя
     */
    fun getUserHash(userId: UUID, hashGetter: () -> ByteString): ByteString {
        try {
            // Guava loads each user id at most once, even under concurrent calls. Entries are
            // never evicted.
            return userAccessCache.get(
                userId
            ) { hashGetter() }
        } catch (e: ExecutionException) {
            // Checked exceptions from hashGetter arrive inside ExecutionException and are wrapped
            // again. Unchecked ones arrive as UncheckedExecutionException and pass through
            // unchanged.
            throw RuntimeException(e)
        }
    }
}
