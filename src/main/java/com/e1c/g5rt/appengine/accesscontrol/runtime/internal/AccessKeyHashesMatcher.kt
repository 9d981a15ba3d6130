/*
 * Serves as a predicate over access descriptors: each call passes the fixed set of key hashes
 * given at construction and the descriptor's keys to
 * AccessControlService.KeyMatcher.containsAnyKey and returns its answer.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.core.accesscontrol.common.AccessKey
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessDescriptor
import com.e1c.g5rt.bytes.ByteString

internal class AccessKeyHashesMatcher(private val accessKeysHashes: Set<ByteString>)
                        : (AccessDescriptor<out AccessKey>) -> Boolean {

    override fun invoke(descriptor: AccessDescriptor<out AccessKey>): Boolean {
        return AccessControlService.KeyMatcher.containsAnyKey(
                accessKeysHashes,
                descriptor.keys
        )
    }
}
