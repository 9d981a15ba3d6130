// Host stand-in: com.e1c.g5rt.types.collections.iface (the host's readable collections).
package com.e1c.g5rt.types.collections.iface

interface IG5ReadableCollection<T> : Iterable<T> {
    fun asCollection(): Collection<T>

    fun isEmpty(): Boolean
}

class G5ReadableCollection<T>(private val items: Collection<T>) : IG5ReadableCollection<T> {
    override fun asCollection(): Collection<T> = items

    override fun isEmpty(): Boolean = items.isEmpty()

    override fun iterator(): Iterator<T> = items.iterator()
}
