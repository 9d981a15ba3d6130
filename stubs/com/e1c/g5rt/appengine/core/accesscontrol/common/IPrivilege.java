// Host stand-in: com.e1c.g5rt.appengine.core.accesscontrol.common (privileges).
package com.e1c.g5rt.appengine.core.accesscontrol.common;

public interface IPrivilege {
    String getId();

    Names getName();
}
