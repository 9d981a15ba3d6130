/*
 * Keeps only entity and descriptor pairs, such as those DescriptorPairMapper produces, whose
 * descriptor collection was found.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessDescriptor
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessKeyHeaders
import com.e1c.g5rt.appengine.core.entity.common.Entity

/**
 * Коллбэк для фильтрации объектов, для которых не сформированы КД.
 */
internal data object NonNullDescriptorsFilter
    : (Pair<Entity, Collection<AccessDescriptor<out AccessKeyHeaders.AccessKeyHeader>>?>) -> Boolean {

    // An empty descriptor collection still passes; only a null second element, which means no map
    // entry, is rejected.
    override fun invoke(
        it : Pair<Entity, Collection<AccessDescriptor<out AccessKeyHeaders.AccessKeyHeader>>?>
    ) = it.second != null

}
