/*
 * Orders access key headers by the unique identifier of their access key type, so sorting places
 * headers of the same type next to each other.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.accesskeys.common.types.AccessKeyType
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessKeyHeaders
import kotlin.comparisons.compareValues

/**
 * Кастомный компаратор для сравнение заголовков ключей доступа
 * по их идентификаторам.
 */
class AccessKeyComparator
    : Comparator<AccessKeyHeaders.AccessKeyHeader> {

    // Both headers must have an AccessKeyType as g5Type, or the cast throws ClassCastException;
    // equal identifiers compare as 0.
    override fun compare(
        a : AccessKeyHeaders.AccessKeyHeader,
        b : AccessKeyHeaders.AccessKeyHeader
    ) = compareValues(
        (a.g5Type as AccessKeyType).uniqueId,
        (b.g5Type as AccessKeyType).uniqueId
    )

}
