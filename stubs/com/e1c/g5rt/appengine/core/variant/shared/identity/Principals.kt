// Host stand-in: com.e1c.g5rt.appengine.core.variant.shared.identity (principals).
package com.e1c.g5rt.appengine.core.variant.shared.identity

class IPrincipal(val name: String) {
    override fun toString(): String = name
}

object BuiltinPrincipals {
    private val SYSTEM = IPrincipal("system")
    private val ANONYMOUS = IPrincipal("anonymous")

    @JvmStatic
    fun system(): IPrincipal = SYSTEM

    @JvmStatic
    fun anonymous(): IPrincipal = ANONYMOUS
}
