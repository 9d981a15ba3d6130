/*
 * Gives an access key's type signature in the default language; the key must also be an
 * IG5TypeHolder, or the cast throws ClassCastException.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5rt.appengine.core.accesscontrol.common.AccessKey
import com.e1c.g5rt.types.vals.IG5TypeHolder
import com.e1c.g5rt.utils.common.LangAlias

internal object TypeHolderSignature : (AccessKey) -> CharSequence {
    override fun invoke(accessKey: AccessKey): CharSequence =
        (accessKey as IG5TypeHolder).g5Type.getSignature(LangAlias.DEFAULT)
}
