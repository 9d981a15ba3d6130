// Host stand-in: com.e1c.g5rt.appengine.core.accesscontrol.runtime (access descriptors: privileges granted to holders of any of the keys).
package com.e1c.g5rt.appengine.core.accesscontrol.runtime

import com.e1c.g5rt.appengine.core.accesscontrol.common.AccessKey
import com.e1c.g5rt.appengine.core.accesscontrol.common.IPrivilege
import com.e1c.g5rt.bytes.ByteString
import java.security.MessageDigest

class AccessDescriptor<T : AccessKey>(val privileges: Set<IPrivilege>, val keys: Set<T>) {
    /** A digest of the descriptor's sorted key hashes. */
    val hash: ByteString
        get() {
            val digest = MessageDigest.getInstance("SHA-256")
            keys.map { it.hash().toString() }.sorted().forEach { digest.update(it.toByteArray()) }
            return ByteString.copyFrom(digest.digest())
        }
}
