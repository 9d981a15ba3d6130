// Host stand-in: com.e1c.g5rt.appengine.core.accesscontrol.runtime (the recompute service the host calls).
package com.e1c.g5rt.appengine.core.accesscontrol.runtime;

import com.e1c.g5rt.appengine.core.entity.common.Entity;
import com.e1c.g5rt.appengine.core.entity.common.EntityReference;

import java.util.Collection;
import java.util.List;

public interface CoreAccessFilter {
    void updateDescriptors(ManagerObject managerObject);

    void updateDescriptorsForEntities(ManagerObject managerObject, List<? extends Entity> entities);

    void updateReferences(ManagerObject managerObject, List<EntityReference> references);

    Collection<AccessDescriptor<? extends AccessKeyHeaders.AccessKeyHeader>> getAccessDescriptors(ManagerObject managerObject, Entity entity);
}
