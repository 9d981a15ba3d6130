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
    private var accessKeyHashA: ByteString? = null
    @Volatile
    private var accessKeyHashB: ByteString? = null
    @Volatile
    private var accessKeyHashC: ByteString? = null
    private val userAccessCache: Cache<UUID, ByteString> = CacheBuilder.newBuilder().build()

    /**
     * Получить хеш ключа доступа "Все пользователи"
     */
    fun getAccessKeyHashA(
        hashGetter: () -> ByteString
    ): ByteString {
        if (accessKeyHashA == null) {
            synchronized(this) {
                if (accessKeyHashA != null) return accessKeyHashA!!
                accessKeyHashA = hashGetter()
            }
        }
        return accessKeyHashA!!
    }

    /**
     * Получить хеш ключа доступа "Аутентифицированные пользователи"
     */
    fun getAccessKeyHashB(
        hashGetter: () -> ByteString
    ): ByteString {
        if (accessKeyHashB == null) {
            synchronized(this) {
                if (accessKeyHashB != null) return accessKeyHashB!!
                accessKeyHashB = hashGetter()
            }
        }
        return accessKeyHashB!!
    }

    /**
     * Получить хеш ключа доступа "Администраторы системы"
     */
    fun getAccessKeyHashC(
        hashGetter: () -> ByteString
    ): ByteString {
        if (accessKeyHashC == null) {
            synchronized(this) {
                if (accessKeyHashC != null) return accessKeyHashC!!
                accessKeyHashC = hashGetter()
            }
        }
        return accessKeyHashC!!
    }

    /**
     * Получить хеш ключа доступа по умолчанию для указанного пользователя
     */
    fun getUserHash(userId: UUID, hashGetter: () -> ByteString): ByteString {
        try {
            return userAccessCache.get(
                userId
            ) { hashGetter() }
        } catch (e: ExecutionException) {
            throw RuntimeException(e)
        }
    }
}
