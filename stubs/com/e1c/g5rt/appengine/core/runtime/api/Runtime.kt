// Host stand-in: com.e1c.g5rt.appengine.core.runtime.api (the request, the event log, the component scope).
package com.e1c.g5rt.appengine.core.runtime.api

import com.e1c.g5rt.appengine.core.runtime.api.spi.RequestEndListener
import com.e1c.g5rt.appengine.core.variant.shared.identity.IPrincipal
import com.e1c.g5rt.utils.common.LangAlias
import java.util.UUID

/** Marks a per-request component. */
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Component

enum class UserHandlersMode { ENABLED, DISABLED }

/** One request: its user (null when anonymous or system), principal and handlers mode. */
class RequestContext(
    val userId: UUID?,
    val principal: IPrincipal,
    val userHandlersMode: UserHandlersMode,
    val langAlias: LangAlias = LangAlias.DEFAULT,
) {
    private val listeners = ArrayList<RequestEndListener>()

    fun addRequestListener(listener: RequestEndListener) {
        listeners += listener
    }

    /** Ends the request: calls its listeners. */
    fun end() {
        listeners.forEach { it.onRequestEnd(this) }
    }
}

/** Keeps the entries it is given. */
class EventLog {
    var loggingDisabled = false
    val entries = ArrayList<Entry>()

    fun isLoggingDisabled(): Boolean = loggingDisabled

    fun logError(exception: Exception, data: Any?, event: String, args: Map<String, Any>) {
        entries += Entry(event, exception, args)
    }

    data class Entry(val event: String, val exception: Exception, val args: Map<String, Any>)
}
