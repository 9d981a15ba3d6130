// Host stand-in: com.e1c.g5rt.types.utils (qualified names).
package com.e1c.g5rt.types.utils

data class QName(val namespace: QNamespace, val name: String) {
    override fun toString(): String = "${namespace.asString()}.$name"

    companion object {
        @JvmStatic
        fun inSys(name: String): QName = QName(QNamespace("sys"), name)
    }
}

data class QNamespace(private val value: String) {
    fun asString(): String = value
}
