/*
 * Dagger module that binds DescriptorsCache as the AccessControlListener, which receives per-type
 * access requests through onTypeAccess.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.component

import com.e1c.g5rt.appengine.accesscontrol.runtime.AccessControlListener
import com.e1c.g5rt.appengine.accesscontrol.runtime.internal.DescriptorsCache
import com.e1c.g5rt.appengine.core.commons.di.DiBinding

import dagger.Binds
import dagger.Module

@Module
abstract class AccessControlModule{

    /**
     * Связывание обработчика событий управления доступом с исполняемым компонентом.
     */
    @DiBinding()
    @Binds
    abstract fun bindAccessControlHandler(handler: DescriptorsCache): AccessControlListener

}
