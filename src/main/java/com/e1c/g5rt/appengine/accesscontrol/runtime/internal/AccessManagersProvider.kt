/*
 * Supplies access manager singletons for metadata types. getAccessManager asks
 * PrivilegeSetProvider for the manager type of a target type and fetches the shared instance from
 * SingletonsProvider. getAllAccessManagers lists every AccessSettings metadata object under the
 * settings root, turns each pathId into a project type and returns that type's manager, in
 * metadata order.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.core.accesscontrol.common.PrivilegeSetProvider
import com.e1c.g5rt.appengine.core.accesscontrol.common.rtmetadata.AccessSettings
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.IAccessManagersProvider
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.ManagerObject
import com.e1c.g5rt.appengine.core.mdd.common.types.MdType
import com.e1c.g5rt.appengine.core.mdd.common.types.providers.ProjectTypeProvider
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataProvider
import com.e1c.g5rt.appengine.core.runtime.SingletonsProvider
import com.e1c.g5rt.appengine.core.runtime.api.Component
import javax.inject.Inject

@Component
class AccessManagersProvider @Inject constructor(
    private val metadataProvider: IRtMetadataProvider,
    private val typeProvider: ProjectTypeProvider,
    private val infoProvider: PrivilegeSetProvider,
    private val singletonsProvider: SingletonsProvider,
) : IAccessManagersProvider {

    override fun getAllAccessManagers(): List<ManagerObject> {
        return metadataProvider.getChildObjects(AccessSettings.ROOT_PATH, AccessSettings::class.java)
            .map {
                val typeFromPathId = AccessSettings.getTypeFromPathId(it.pathId)
                val typeOptional = typeProvider.findType(typeFromPathId)
                // A settings object whose pathId names no known project type fails the whole call
                // with IllegalStateException rather than being skipped.
                val type = checkNotNull(typeOptional) { "type with id $typeFromPathId not found" }
                getAccessManager(type)
            }
    }

    override fun getAccessManager(targetType: MdType): ManagerObject {
        val managerType = infoProvider.getManagerType(targetType)
        // The cast throws ClassCastException if the registered singleton is not a ManagerObject.
        return singletonsProvider.getSingleton(managerType) as ManagerObject
    }
}
