package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.core.accesscontrol.common.AccessKey
import com.e1c.g5rt.bytes.ByteString

internal object AccessKeyHash : (AccessKey) -> ByteString {
    override fun invoke(accessKey: AccessKey): ByteString =
        accessKey.hash
}
