/*
 * Builds AccessControlStrategies objects for Dagger. All three dependencies,
 * QueuedAccessRecomputer, DirectAccessRecomputer and ComputeQueueStrategy, are handed over only as
 * DoubleCheck Lazy handles. As a result, get resolves nothing itself: each recomputer or strategy
 * is built only when AccessControlStrategies first calls get on its handle, and at most once per
 * handle.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal;

import dagger.Lazy;
import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

/**
 * Фабрика для AccessControlStrategies.
 */
@DaggerGenerated
public final class AccessControlStrategies_Factory implements Factory<AccessControlStrategies> {
  /**
   * accessRightsLoaderProvider supplies the QueuedAccessRecomputer, accessCheckServiceProvider the
   * DirectAccessRecomputer and objectAccessCheckerProvider the ComputeQueueStrategy; get and
   * newInstance pass them in that order.
   */
  private final javax.inject.Provider<QueuedAccessRecomputer> accessRightsLoaderProvider;

  private final javax.inject.Provider<DirectAccessRecomputer> accessCheckServiceProvider;

  private final javax.inject.Provider<ComputeQueueStrategy> objectAccessCheckerProvider;

  public AccessControlStrategies_Factory(
      javax.inject.Provider<QueuedAccessRecomputer> accessRightsLoaderProvider,
      javax.inject.Provider<DirectAccessRecomputer> accessCheckServiceProvider,
      javax.inject.Provider<ComputeQueueStrategy> objectAccessCheckerProvider) {
    this.accessRightsLoaderProvider = accessRightsLoaderProvider;
    this.accessCheckServiceProvider = accessCheckServiceProvider;
    this.objectAccessCheckerProvider = objectAccessCheckerProvider;
  }

  @Override
  public AccessControlStrategies get() {
    // Each call makes new Lazy wrappers, so two AccessControlStrategies built here share a
    // resolved dependency only if the underlying provider returns the same instance.
    return newInstance(DoubleCheck.lazy(accessRightsLoaderProvider), DoubleCheck.lazy(accessCheckServiceProvider), DoubleCheck.lazy(objectAccessCheckerProvider));
  }

  public static AccessControlStrategies_Factory create(
      javax.inject.Provider<QueuedAccessRecomputer> accessRightsLoaderProvider,
      javax.inject.Provider<DirectAccessRecomputer> accessCheckServiceProvider,
      javax.inject.Provider<ComputeQueueStrategy> objectAccessCheckerProvider) {
    return new AccessControlStrategies_Factory(accessRightsLoaderProvider, accessCheckServiceProvider, objectAccessCheckerProvider);
  }

  public static AccessControlStrategies newInstance(
      Lazy<QueuedAccessRecomputer> accessRightsLoader,
      Lazy<DirectAccessRecomputer> accessCheckService,
      Lazy<ComputeQueueStrategy> objectAccessChecker) {
    return new AccessControlStrategies(accessRightsLoader, accessCheckService, objectAccessChecker);
  }
}
