// Host stand-in: com.e1c.g5rt.appengine.core.accesscontrol.runtime (key updates the host asks for).
package com.e1c.g5rt.appengine.core.accesscontrol.runtime;

import com.e1c.g5rt.appengine.core.accesscontrol.common.AccessKey;
import com.e1c.g5rt.types.IG5Type;

import java.util.List;

public interface AccessKeysUpdateHandler {
    void updateAccessKeyUsers(List<? extends AccessControlUser> users, IG5Type accessKeyType);

    void updateAccessKeyUsersAndKey(List<AccessControlUser> users, IG5Type accessKeyType, AccessKey key);
}
