package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessKeyHeaders
import com.e1c.g5rt.bytes.ByteString
import com.e1c.g5rt.types.G5SimpleType

/**
 * Коллбэк для создания заголовков по паре
 * "байтовый хэш-идентификатор" - "простой тип".
 */
internal data object HeaderFromHashType : (Pair<ByteString, G5SimpleType>) -> AccessKeyHeaders.HashHeader {

    /**
     * Expects a non-null simple type. Pairs with a null type are the ones SimpleTypePresenceFilter
     * rejects.
     */
    override fun invoke(
        it : Pair<ByteString, G5SimpleType>
    ) = AccessKeyHeaders.HashHeader(it.first, it.second)

}
