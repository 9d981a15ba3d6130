// Host stand-in: com.e1c.g5rt.appengine.core.eventbus (event listeners).
package com.e1c.g5rt.appengine.core.eventbus

fun interface EventListener<in E> {
    fun handleEvent(event: E)
}

typealias EventHandler<E> = EventListener<E>
