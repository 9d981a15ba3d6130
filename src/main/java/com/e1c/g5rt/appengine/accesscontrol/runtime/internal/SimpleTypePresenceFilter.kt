package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.bytes.ByteString
import com.e1c.g5rt.types.G5SimpleType

/**
 * Коллбэк для фильтрации пар "хэш-идентификатор" - "простой тип",
 * чтобы удалить все пары, в которых простой тип не задан
 */
internal data object SimpleTypePresenceFilter : (Pair<ByteString, G5SimpleType?>) -> Boolean {

    /**
     * Only the type is checked, so a pair with an empty hash still passes.
     */
    override fun invoke(
        it : Pair<ByteString, G5SimpleType?>
    ) = it.second != null

}
