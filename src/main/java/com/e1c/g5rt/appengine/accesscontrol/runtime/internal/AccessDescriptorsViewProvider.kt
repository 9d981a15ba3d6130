/*
 * Resolves the table view that holds access descriptors for a metadata type, by the view name
 * EntityViewNames derives from that type; findDescriptorsView returns null when there is no such
 * view, while getDescriptorsView throws instead.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5rt.appengine.core.entity.common.EntityViewNames
import com.e1c.g5rt.appengine.core.mdd.common.types.MdType
import com.e1c.g5rt.appengine.core.runtime.api.Component
import javax.inject.Inject

@Component
class AccessDescriptorsViewProvider @Inject constructor(
    private val viewProvider: IViewProvider,
) {

    fun findDescriptorsView(targetType: MdType): ITableView? {
        val viewName = EntityViewNames.getDescriptorsViewName(targetType)
        // Only the first match is used, and a found view that is not an ITableView is reported as
        // absent (null).
        val view = viewProvider.findView(null, viewName).firstOrNull()
        return view as? ITableView
    }

    fun getDescriptorsView(targetType: MdType): ITableView {
        return requireNotNull(findDescriptorsView(targetType)) {
            "Access descriptors view not found for $targetType"
        }
    }
}
