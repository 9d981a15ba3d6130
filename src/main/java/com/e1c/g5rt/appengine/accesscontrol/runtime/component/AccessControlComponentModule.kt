/*
 * Dagger module that wires the access control subsystem. Each abstract @Binds method exposes an
 * internal implementation class under the core interface that other code injects, so no factory
 * code is written by hand. Every binding also carries the @Component annotation. Two bindings use
 * @IntoSet, which adds a listener to the set of entity event listeners instead of making it the
 * single binding for that type.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.component

import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5rt.appengine.accesscontrol.runtime.AccessControlProvider
import com.e1c.g5rt.appengine.accesscontrol.runtime.internal.AccessControlCache
import com.e1c.g5rt.appengine.accesscontrol.runtime.internal.AccessControlService
import com.e1c.g5rt.appengine.accesscontrol.runtime.internal.AccessControlUpdater
import com.e1c.g5rt.appengine.accesscontrol.runtime.internal.AccessDescriptorsManagerImpl
import com.e1c.g5rt.appengine.accesscontrol.runtime.internal.AccessEntityEventListener
import com.e1c.g5rt.appengine.accesscontrol.runtime.internal.AccessKeyRuntimeProvider
import com.e1c.g5rt.appengine.accesscontrol.runtime.internal.AccessKeysEventHandler
import com.e1c.g5rt.appengine.accesscontrol.runtime.internal.AccessKeysUpdater
import com.e1c.g5rt.appengine.accesscontrol.runtime.internal.AccessManagersProvider
import com.e1c.g5rt.appengine.accesscontrol.runtime.internal.UserAccessKeyManager
import com.e1c.g5rt.appengine.accesscontrol.runtime.internal.UserAccessKeysProvider
import com.e1c.g5rt.appengine.accesscontrol.runtime.internal.ViewAccessControl
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessControl
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessControlManagersProvider
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessKeyHandler
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessKeysProvider
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessKeysUpdateHandler
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessCache
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.RecomputeService
import com.e1c.g5rt.appengine.core.eventbus.EventListener
import com.e1c.g5rt.appengine.core.runtime.api.Component
import com.e1c.g5rt.appengine.core.entity.runtime.events.EntityChangeEvent
import com.e1c.g5rt.appengine.core.entity.runtime.events.EntityLifecycleEvent
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.IAccessDescriptorsManager

import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoSet

@Module
abstract class AccessControlComponentModule {

    @Binds
    @Component
    abstract fun bindAccessChecker(checker: AccessControlService): AccessControl

    /**
     * ViewAccessControl serves the query-execution IAccessControl interface.
     */
    @Binds
    @Component
    abstract fun bindAccessControl(control: ViewAccessControl): IAccessControl

    @Binds
    @Component
    abstract fun bindAccessKeysProvider(provider: UserAccessKeysProvider): AccessKeysProvider

    @Binds
    @Component
    abstract fun bindDescriptorsManager(manager: AccessDescriptorsManagerImpl): IAccessDescriptorsManager

    @Binds
    @Component
    abstract fun bindAccessKeyHandler(manager: UserAccessKeyManager): AccessKeyHandler

    @Binds
    @Component
    abstract fun bindAccessKeysUpdateHandler(updater: AccessKeysUpdater): AccessKeysUpdateHandler

    @Component
    @Binds
    @IntoSet
    abstract fun bindEntityChangeListener(handler: AccessKeysEventHandler): EventListener<EntityChangeEvent>

    /**
     * Like the change listener above, this joins a set, here the set of
     * EventListener<EntityLifecycleEvent>.
     */
    @Component
    @Binds
    @IntoSet
    abstract fun bindEntityLifecycleListener(listener: AccessEntityEventListener): EventListener<EntityLifecycleEvent>

    @Component
    @Binds
    abstract fun bindAccessManagersProvider(manager: AccessManagersProvider): AccessControlManagersProvider

    /**
     * AccessKeyRuntimeProvider becomes the AccessControlProvider, which returns descriptor sets by
     * type or by entity reference.
     */
    @Component
    @Binds
    abstract fun bindAccessControlProvider(runtime: AccessKeyRuntimeProvider): AccessControlProvider

    /**
     * AccessControlCache receives this RecomputeService lazily and drives its descriptor
     * recomputation.
     */
    @Component
    @Binds
    abstract fun bindRecomputeService(updater: AccessControlUpdater): RecomputeService

    /**
     * AccessControlCache is also a RequestEndListener, but it registers for request end itself
     * instead of through this binding.
     */
    @Binds
    @Component
    abstract fun bindAccessCache(cache: AccessControlCache): AccessCache
}
