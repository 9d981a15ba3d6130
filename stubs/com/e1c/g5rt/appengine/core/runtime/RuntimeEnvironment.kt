// Host stand-in: com.e1c.g5rt.appengine.core.runtime (the application's singletons: each type's manager object).
package com.e1c.g5rt.appengine.core.runtime

import com.e1c.g5rt.appengine.core.mdd.common.types.MdType

typealias SingletonsProvider = RuntimeEnvironment

class RuntimeEnvironment {
    val singletons = HashMap<MdType, Any>()

    fun getSingleton(type: MdType): Any = requireNotNull(singletons[type]) { "No singleton of $type" }
}
