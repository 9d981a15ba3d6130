// Host stand-in: com.e1c.g5rt.utils.common.collections (collection helpers).
package com.e1c.g5rt.utils.common.collections

object G5Collections {
    @JvmStatic
    fun <T> concat(first: Collection<T>, second: Collection<T>): Collection<T> = first + second
}
