/*
 * Keeps each type's list of access descriptors in a named sub-cache of the application cache,
 * built on a miss by the caller's getter in getDescriptors. As an access control listener it drops
 * a type's entry on onTypeAccess; both paths use one constant secondary key.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.accesscontrol.runtime.AccessControlListener
import com.e1c.g5rt.appengine.core.accesscontrol.common.AccessKey
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessDescriptor
import com.e1c.g5rt.appengine.core.cache.espi.IG5ApplicationCache
import com.e1c.g5rt.appengine.core.commons.cache.SubCache
import com.e1c.g5rt.appengine.core.commons.di.ApplicationScoped
import com.e1c.g5rt.appengine.core.mdd.common.types.MdType
import com.e1c.g5rt.types.IG5Type
import javax.inject.Inject

@ApplicationScoped
class DescriptorsCache @Inject
    constructor(masterCache: IG5ApplicationCache): AccessControlListener {
    private val cache = SubCache<IG5Type, List<AccessDescriptor<out AccessKey>>, Any>(
            masterCache,
            DESCRIPTORS_CACHE_ID
    )

    // Drops the cached descriptors of the type
    override fun onTypeAccess(type: IG5Type) {
        cache.invalidate(type, MASTER_KEY)
    }

    // MdType must be an IG5Type because the cache key is IG5Type, so onTypeAccess with the same
    // type clears what this stores.
    fun getDescriptors(type: MdType,
                                valueGetter: () -> List<AccessDescriptor<out AccessKey>>):
            List<AccessDescriptor<out AccessKey>> {
        return cache[type, MASTER_KEY, valueGetter]
    }

    companion object {
        private const val MASTER_KEY = 0
        private const val DESCRIPTORS_CACHE_ID = "DESCRIPTORS_CACHE_ID"
    }
}
