/*
 * Turns an access key header into the unique identifier of its access key type, returned as a
 * CharSequence.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.accesskeys.common.types.AccessKeyType
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessKeyHeaders

/**
 * Коллбэк для получения идентификаторов видов КД из его заголовков.
 */
internal data object AccessKeyUniqueIdSelector : (AccessKeyHeaders.AccessKeyHeader) -> CharSequence {

    /**
     * The header's g5Type must be an AccessKeyType, or the cast throws.
     */
    override fun invoke(
        it : AccessKeyHeaders.AccessKeyHeader
    ) = (it.g5Type as AccessKeyType).uniqueId

}
