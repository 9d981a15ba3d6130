// Host stand-in: com.e1c.g5rt.appengine.core.commons.cache (a named part of the application cache).
package com.e1c.g5rt.appengine.core.commons.cache

import com.e1c.g5rt.appengine.core.cache.espi.IG5ApplicationCache

class SubCache<K, V, S>(private val master: IG5ApplicationCache, private val id: String) {
    operator fun get(key: K, subKey: S, loader: () -> V): V = master.get(Triple(id, key, subKey), loader)

    fun invalidate(key: K, subKey: S) = master.invalidate(Triple(id, key, subKey))
}
