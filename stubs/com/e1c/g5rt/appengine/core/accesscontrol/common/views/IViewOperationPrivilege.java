// Host stand-in: com.e1c.g5rt.appengine.core.accesscontrol.common.views (privileges granting view operations).
package com.e1c.g5rt.appengine.core.accesscontrol.common.views;

import com.e1c.g5.treesql.lang.execution.ViewOperation;
import com.e1c.g5rt.appengine.core.accesscontrol.common.IPrivilege;

import java.util.Set;

public interface IViewOperationPrivilege extends IPrivilege {
    Set<ViewOperation> getGrantedViewOperations();
}
