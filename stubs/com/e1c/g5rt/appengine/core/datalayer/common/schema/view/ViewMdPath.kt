// Host stand-in: com.e1c.g5rt.appengine.core.datalayer.common.schema.view (paths of view metadata).
package com.e1c.g5rt.appengine.core.datalayer.common.schema.view

import com.e1c.g5rt.types.IG5Type

fun IG5Type.viewMdPath(): String = "ViewMd/" + getSignature(com.e1c.g5rt.utils.common.LangAlias.DEFAULT)
