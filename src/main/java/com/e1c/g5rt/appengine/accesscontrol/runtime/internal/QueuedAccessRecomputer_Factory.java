/*
 * Builds QueuedAccessRecomputer objects for Dagger from one AccessControlCache, resolved eagerly
 * on every get call.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

/**
 * Фабрика для QueuedAccessRecomputer.
 */
@DaggerGenerated
public final class QueuedAccessRecomputer_Factory implements Factory<QueuedAccessRecomputer> {
  private final javax.inject.Provider<AccessControlCache> accessControlSettingsProvider;

  public QueuedAccessRecomputer_Factory(
      javax.inject.Provider<AccessControlCache> accessControlSettingsProvider) {
    this.accessControlSettingsProvider = accessControlSettingsProvider;
  }

  @Override
  public QueuedAccessRecomputer get() {
    return newInstance(accessControlSettingsProvider.get());
  }

  public static QueuedAccessRecomputer_Factory create(
      javax.inject.Provider<AccessControlCache> accessControlSettingsProvider) {
    return new QueuedAccessRecomputer_Factory(accessControlSettingsProvider);
  }

  /**
   * Builds a recomputer from an already resolved cache without going through a provider; get
   * simply delegates here.
   */
  public static QueuedAccessRecomputer newInstance(AccessControlCache accessControlSettings) {
    return new QueuedAccessRecomputer(accessControlSettings);
  }
}
