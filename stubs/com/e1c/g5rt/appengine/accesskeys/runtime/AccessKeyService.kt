// Host stand-in: com.e1c.g5rt.appengine.accesskeys.runtime (access key hashing, key records, the keys' handlers).
package com.e1c.g5rt.appengine.accesskeys.runtime

import com.e1c.g5rt.appengine.accesskeys.common.types.AccessKeyType
import com.e1c.g5rt.appengine.core.accesscontrol.common.AccessKey
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessControlUser
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessKeyHeader
import com.e1c.g5rt.appengine.core.entity.runtime.EntityObject
import com.e1c.g5rt.bytes.ByteString
import com.e1c.g5rt.types.collections.iface.IG5ReadableCollection
import java.security.MessageDigest
import java.util.UUID

typealias AccessKeyManager = AccessKeyService

open class AccessKeyService {
    /** A 32-byte digest of the key type and its parameters. */
    fun getKeyHash(type: AccessKeyType, params: Map<String, Any>): ByteString {
        val text = type.uniqueId + params.toSortedMap().entries.joinToString(";", "(", ")")
        return ByteString.copyFrom(MessageDigest.getInstance("SHA-256").digest(text.toByteArray()))
    }
}

/** A stored access key: an entity of its key type whose fields are the key's parameters; its own header. */
class AccessKeyRecord(
    override val g5Type: AccessKeyType,
    itemId: UUID,
    fields: MutableMap<String, Any?>,
) : EntityObject(g5Type, itemId, fields), AccessKeyHeader {
    override val type: AccessKeyType get() = g5Type

    override fun hash(): ByteString = AccessKeyService().getKeyHash(g5Type, fields.mapValues { "${it.value}" })
}

/** Runs the key types' checkHasAccessKey handlers. */
class AccessKeyCallbacks {
    @Suppress("UNCHECKED_CAST")
    fun checkHasAccessKey(
        keys: List<AccessKey>,
        users: List<AccessControlUser>,
    ): Map<AccessKeyRecord, IG5ReadableCollection<*>> {
        val result = LinkedHashMap<AccessKeyRecord, IG5ReadableCollection<*>>()
        keys.map { it as AccessKeyRecord }.groupBy { it.g5Type }.forEach { (type, typeKeys) ->
            val handler = type.checkHasAccessKey ?: return@forEach
            result.putAll(handler(typeKeys, users) as Map<AccessKeyRecord, IG5ReadableCollection<*>>)
        }
        return result
    }
}
