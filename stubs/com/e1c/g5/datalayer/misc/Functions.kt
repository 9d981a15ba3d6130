// Host stand-in: data layer helpers (com.e1c.g5.datalayer.misc).
package com.e1c.g5.datalayer.misc

/** Whether the host runs its slower consistency checks (on in this stand-in). */
const val DO_SLOW_CHECK: Boolean = true

/** Runs [block] on this resource and closes it afterwards, keeping the first failure. */
inline fun <T : AutoCloseable?, R> T.use(block: (T) -> R): R {
    var failure: Throwable? = null
    try {
        return block(this)
    } catch (e: Throwable) {
        failure = e
        throw e
    } finally {
        if (this != null) {
            if (failure == null) {
                close()
            } else {
                try {
                    close()
                } catch (closeFailure: Throwable) {
                    failure.addSuppressed(closeFailure)
                }
            }
        }
    }
}

/** Pairs the elements of two sequences up to the longer one's end; the shorter side gives nulls. */
fun <A, B, R> Sequence<A>.zipAll(other: Sequence<B>, transform: (A?, B?) -> R): Sequence<R> = sequence {
    val first = this@zipAll.iterator()
    val second = other.iterator()
    while (first.hasNext() || second.hasNext()) {
        yield(transform(if (first.hasNext()) first.next() else null, if (second.hasNext()) second.next() else null))
    }
}

fun <A, B> Sequence<A>.zipAll(other: Sequence<B>): Sequence<Pair<A?, B?>> = zipAll(other) { a, b -> a to b }
