// Host stand-in: com.e1c.g5rt.appengine.core.datalayer.common.schema.view.md (view metadata of an entity type).
package com.e1c.g5rt.appengine.core.datalayer.common.schema.view.md

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName

interface IViewMd {
    fun getViewHolder(): ViewHolder
}

interface ViewHolder {
    val viewIntelligence: ViewIntelligence

    fun viewName(): LongName
}

class ViewIntelligence(private val referenceField: ShortName) {
    fun referenceField(): ShortName = referenceField
}

class ViewHolderImpl(private val viewName: LongName, referenceField: ShortName) : ViewHolder, IViewMd {
    override val viewIntelligence = ViewIntelligence(referenceField)

    override fun viewName(): LongName = viewName

    override fun getViewHolder(): ViewHolder = this
}
