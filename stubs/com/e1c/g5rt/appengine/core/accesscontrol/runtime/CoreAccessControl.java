// Host stand-in: com.e1c.g5rt.appengine.core.accesscontrol.runtime (the access managers provider the host calls).
package com.e1c.g5rt.appengine.core.accesscontrol.runtime;

import com.e1c.g5rt.appengine.core.mdd.common.types.MdType;

import java.util.List;

public interface CoreAccessControl {
    List<ManagerObject> getAllAccessManagers();

    ManagerObject getAccessManager(MdType targetType);
}
