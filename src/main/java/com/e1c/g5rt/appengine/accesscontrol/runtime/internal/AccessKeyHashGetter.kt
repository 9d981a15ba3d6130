package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.core.accesscontrol.common.AccessKey
import com.e1c.g5rt.bytes.ByteString

/**
 * Коллбэк для получения байтового массива, содержащего хэш,
 * из ключа доступа.
 */
internal data object AccessKeyHashGetter : (AccessKey) -> ByteString {

    /**
     * Extracts the hash bytes of a key, the input AccessKeyHashFactory wraps.
     */
    override fun invoke(ak : AccessKey) = ak.hash()

}
