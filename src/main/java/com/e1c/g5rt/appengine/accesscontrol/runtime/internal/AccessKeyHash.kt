package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.core.accesscontrol.common.AccessKey
import com.e1c.g5rt.bytes.ByteString

/**
 * Внутренняя обёртка для байтового массива, содержащего хэш ключа доступа
 * @param hash байтовый массив хэша
 */
class AccessKeyHash(private val hash : ByteString) : AccessKey {

    override fun hash() = this.hash

    /**
     * The companion is itself a function, so AccessKeyHash can be passed wherever a mapper from
     * AccessKey to its hash is expected.
     */
    internal companion object : (AccessKey) -> ByteString {
        override fun invoke(accessKey: AccessKey): ByteString =
            accessKey.hash()
    }
}
