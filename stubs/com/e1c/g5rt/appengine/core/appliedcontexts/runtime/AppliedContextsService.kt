// Host stand-in: com.e1c.g5rt.appengine.core.appliedcontexts.runtime (applied contexts the host opens and closes).
package com.e1c.g5rt.appengine.core.appliedcontexts.runtime

class AppliedContextsService(private val onClose: (Any) -> Unit) {
    private val applied = ArrayList<Any>()

    fun isActive(type: Class<*>): Boolean = applied.any(type::isInstance)

    fun isApplied(type: Class<*>): Boolean = isActive(type)

    /** Applies the context until the returned handle is closed. */
    fun open(context: Any): AutoCloseable {
        applied += context
        return AutoCloseable {
            if (applied.remove(context)) onClose(context)
        }
    }
}
