// Host stand-in: com.e1c.g5rt.appengine.core.cache.espi (the application cache: a map with invalidation).
package com.e1c.g5rt.appengine.core.cache.espi

import java.util.concurrent.ConcurrentHashMap

open class IG5ApplicationCache {
    private val values = ConcurrentHashMap<Any, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <V> get(key: Any, loader: () -> V): V = values.getOrPut(key) { loader() as Any } as V

    fun invalidate(key: Any) {
        values.remove(key)
    }
}
