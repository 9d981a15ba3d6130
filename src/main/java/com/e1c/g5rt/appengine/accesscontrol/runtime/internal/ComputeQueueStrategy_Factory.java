/*
 * Builds ComputeQueueStrategy objects for Dagger from a single AccessControlCache, resolved
 * eagerly on each get call and passed through newInstance to the constructor.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

/**
 * Фабрика для ComputeQueueStrategy.
 */
@DaggerGenerated
public final class ComputeQueueStrategy_Factory implements Factory<ComputeQueueStrategy> {
  private final javax.inject.Provider<AccessControlCache> accessControlSettingsProvider;

  public ComputeQueueStrategy_Factory(
      javax.inject.Provider<AccessControlCache> accessControlSettingsProvider) {
    this.accessControlSettingsProvider = accessControlSettingsProvider;
  }

  @Override
  public ComputeQueueStrategy get() {
    // Each call makes a new strategy. It shares an AccessControlCache with other objects only if
    // the provider returns the same cache.
    return newInstance(accessControlSettingsProvider.get());
  }

  public static ComputeQueueStrategy_Factory create(
      javax.inject.Provider<AccessControlCache> accessControlSettingsProvider) {
    return new ComputeQueueStrategy_Factory(accessControlSettingsProvider);
  }

  public static ComputeQueueStrategy newInstance(AccessControlCache accessControlSettings) {
    return new ComputeQueueStrategy(accessControlSettings);
  }
}
