package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.bytes.ByteString

/**
 * Коллбэк для обёртывания байтовых массивов хэшей в [AccessKeyHash]
 */
internal data object AccessKeyHashFactory : (ByteString) -> AccessKeyHash {

    /**
     * Only wraps the bytes. Nothing here checks the hash length or content.
     */
    override fun invoke(b : ByteString) = AccessKeyHash(b)

}
