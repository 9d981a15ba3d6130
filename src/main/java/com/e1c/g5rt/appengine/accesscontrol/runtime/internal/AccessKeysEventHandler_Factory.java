/*
 * Builds AccessKeysEventHandler objects for Dagger. On each get call it resolves an
 * AccessKeysUpdater and a RequestContext and passes them, in that order, through newInstance to
 * the handler constructor.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal;

import com.e1c.g5rt.appengine.core.runtime.api.RequestContext;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

/**
 * Фабрика для AccessKeysEventHandler.
 */
@DaggerGenerated
public final class AccessKeysEventHandler_Factory implements Factory<AccessKeysEventHandler> {
  private final javax.inject.Provider<AccessKeysUpdater> appliedAccessResolverProvider;

  private final javax.inject.Provider<RequestContext> runtimeApiProvider;

  public AccessKeysEventHandler_Factory(
      javax.inject.Provider<AccessKeysUpdater> appliedAccessResolverProvider,
      javax.inject.Provider<RequestContext> runtimeApiProvider) {
    this.appliedAccessResolverProvider = appliedAccessResolverProvider;
    this.runtimeApiProvider = runtimeApiProvider;
  }

  @Override
  public AccessKeysEventHandler get() {
    // Both providers are called on every get, so each new handler receives whatever instances the
    // providers hand out at that moment. The factory caches neither the dependencies nor the
    // handler.
    return newInstance(appliedAccessResolverProvider.get(), runtimeApiProvider.get());
  }

  public static AccessKeysEventHandler_Factory create(
      javax.inject.Provider<AccessKeysUpdater> appliedAccessResolverProvider,
      javax.inject.Provider<RequestContext> runtimeApiProvider) {
    return new AccessKeysEventHandler_Factory(appliedAccessResolverProvider, runtimeApiProvider);
  }

  public static AccessKeysEventHandler newInstance(AccessKeysUpdater appliedAccessResolver,
      RequestContext runtimeApi) {
    return new AccessKeysEventHandler(appliedAccessResolver, runtimeApi);
  }
}
