// Host stand-in: com.e1c.g5rt.appengine.core.mdd.common.types (the application's metadata types).
package com.e1c.g5rt.appengine.core.mdd.common.types

import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.QName
import com.e1c.g5rt.types.utils.QNamespace
import com.e1c.g5rt.utils.common.LangAlias

/** A type of the application, known by its id and its qualified name. */
open class MdType(val id: String, val name: String, val namespace: String) : IG5Type {
    val qNames: QNames get() = QNames("$namespace.$name")

    val elementQNames: ElementQNames get() = ElementQNames(QName(QNamespace(namespace), name))

    override fun getSignature(alias: LangAlias): String = "$namespace.$name"

    override fun toString(): String = "$namespace.$name"
}

class QNames(val fullNameInDefault: String)

class ElementQNames(private val en: QName) {
    fun en(): QName = en
}

/** A kind of types, e.g. all access key types. */
class TypeKind<T : MdType>(val typeClass: Class<T>)
