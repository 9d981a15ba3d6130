// Host stand-in: com.e1c.g5rt.appengine.core.accesscontrol.common.views (the host's privilege of a type).
package com.e1c.g5rt.appengine.core.accesscontrol.common.views

import com.e1c.g5.treesql.lang.execution.ViewOperation
import com.e1c.g5rt.appengine.core.accesscontrol.common.Names

class ViewOperationPrivilege(
    private val id: String,
    private val operations: Set<ViewOperation>,
) : IViewOperationPrivilege {
    override fun getId(): String = id

    override fun getName(): Names = Names(id)

    override fun getGrantedViewOperations(): Set<ViewOperation> = operations

    override fun toString(): String = id
}
