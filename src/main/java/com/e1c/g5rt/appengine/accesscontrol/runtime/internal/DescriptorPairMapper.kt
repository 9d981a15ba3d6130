/*
 * Pairs each entity with its new access descriptors. The updater resolves the entity to its access
 * object for the given privilege, and that G5Structure is the key looked up in the map.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.core.accesscontrol.common.IPrivilege
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessDescriptor
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessKeyHeaders
import com.e1c.g5rt.appengine.core.entity.common.Entity
import com.e1c.g5rt.types.struct.G5Structure

/**
 * Коллбэк для маппинга объекта в пару (объект, новые КД)
 */
internal class DescriptorPairMapper(
    private val newDescriptors : Map<G5Structure, Collection<AccessDescriptor<out AccessKeyHeaders.AccessKeyHeader>>>,
    private val updater : AccessControlUpdater,
    private val privilege : IPrivilege
) : (Entity) -> Pair<Entity, Collection<AccessDescriptor<out AccessKeyHeaders.AccessKeyHeader>>?> {

    /**
     * If the map has no entry for the access object, the second element of the pair is null;
     * NonNullDescriptorsFilter rejects such pairs.
     */
    override fun invoke(
        it : Entity
    ) = it to this.newDescriptors[this.updater.getAccessObject(it, this.privilege)]

}
