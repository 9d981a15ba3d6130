// Host stand-in: com.e1c.g5rt.appengine.accesskeys.common.predefined (parameters of the built-in keys).
package com.e1c.g5rt.appengine.accesskeys.common.predefined

object AccessKeyParams {
    const val USER_PARAM_UUID = "User"
}
