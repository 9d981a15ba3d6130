// Host stand-in: com.e1c.g5rt.appengine.core.accesscontrol.runtime (the host's access-denied error).
package com.e1c.g5rt.appengine.core.accesscontrol.runtime

class AccessDeniedException(message: String) : RuntimeException(message)
