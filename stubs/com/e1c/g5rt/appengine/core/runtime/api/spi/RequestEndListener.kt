// Host stand-in: com.e1c.g5rt.appengine.core.runtime.api.spi (request end listeners).
package com.e1c.g5rt.appengine.core.runtime.api.spi

import com.e1c.g5rt.appengine.core.runtime.api.RequestContext

interface RequestEndListener {
    fun onRequestEnd(request: RequestContext)
}
