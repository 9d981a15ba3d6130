/*
 * Builds AccessKeysUpdater objects for Dagger from an AccessControlCache, a UserAccessKeyManager,
 * an AppliedContextsService and a RequestContext. All four providers are resolved eagerly in get,
 * in that order, and handed positionally through newInstance to the updater constructor. No
 * dependency is wrapped in Lazy, so building an updater builds or fetches every dependency first.
 * A provider that throws aborts the get call before the updater exists.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal;

import com.e1c.g5rt.appengine.core.appliedcontexts.runtime.AppliedContextsService;
import com.e1c.g5rt.appengine.core.runtime.api.RequestContext;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

/**
 * Фабрика для AccessKeysUpdater
 */
@DaggerGenerated
public final class AccessKeysUpdater_Factory implements Factory<AccessKeysUpdater> {
  /**
   * Supplies the AccessControlCache under the name accessControlSettingsProvider;
   * ComputeQueueStrategy_Factory and QueuedAccessRecomputer_Factory take the same type under the
   * same name.
   */
  private final javax.inject.Provider<AccessControlCache> accessControlSettingsProvider;

  /**
   * Supplies the UserAccessKeyManager that newInstance passes as the updater's second constructor
   * argument.
   */
  private final javax.inject.Provider<UserAccessKeyManager> rightsRepositoryProvider;

  private final javax.inject.Provider<AppliedContextsService> appliedContextsProvider;

  private final javax.inject.Provider<RequestContext> runtimeApiProvider;

  public AccessKeysUpdater_Factory(
      javax.inject.Provider<AccessControlCache> accessControlSettingsProvider,
      javax.inject.Provider<UserAccessKeyManager> rightsRepositoryProvider,
      javax.inject.Provider<AppliedContextsService> appliedContextsProvider,
      javax.inject.Provider<RequestContext> runtimeApiProvider) {
    this.accessControlSettingsProvider = accessControlSettingsProvider;
    this.rightsRepositoryProvider = rightsRepositoryProvider;
    this.appliedContextsProvider = appliedContextsProvider;
    this.runtimeApiProvider = runtimeApiProvider;
  }

  @Override
  public AccessKeysUpdater get() {
    return newInstance(accessControlSettingsProvider.get(), rightsRepositoryProvider.get(), appliedContextsProvider.get(), runtimeApiProvider.get());
  }

  public static AccessKeysUpdater_Factory create(
      javax.inject.Provider<AccessControlCache> accessControlSettingsProvider,
      javax.inject.Provider<UserAccessKeyManager> rightsRepositoryProvider,
      javax.inject.Provider<AppliedContextsService> appliedContextsProvider,
      javax.inject.Provider<RequestContext> runtimeApiProvider) {
    return new AccessKeysUpdater_Factory(accessControlSettingsProvider, rightsRepositoryProvider, appliedContextsProvider, runtimeApiProvider);
  }

  public static AccessKeysUpdater newInstance(AccessControlCache accessControlSettings,
      UserAccessKeyManager rightsRepository, AppliedContextsService appliedContexts,
      RequestContext runtimeApi) {
    return new AccessKeysUpdater(accessControlSettings, rightsRepository, appliedContexts, runtimeApi);
  }
}
