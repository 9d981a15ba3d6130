/*
 * Builds CommonAccessKeysProvider objects for Dagger from a HashCache, an AccessKeyService and an
 * EntityStore. It resolves all three providers in get and passes them in that order through
 * newInstance.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal;

import com.e1c.g5rt.appengine.accesskeys.runtime.AccessKeyService;
import com.e1c.g5rt.appengine.core.entity.runtime.EntityStore;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

/**
 * Фабрика для CommonAccessKeysProvider
 */
@DaggerGenerated
public final class CommonAccessKeysProvider_Factory implements Factory<CommonAccessKeysProvider> {
  /**
   * Supplies the HashCache under the name accessRegistryProvider. The factory stores no instance,
   * so whether keys providers built here share one cache depends only on what this provider
   * returns.
   */
  private final javax.inject.Provider<HashCache> accessRegistryProvider;

  private final javax.inject.Provider<AccessKeyService> accessKeyServiceProvider;

  private final javax.inject.Provider<EntityStore> entityStoreProvider;

  public CommonAccessKeysProvider_Factory(javax.inject.Provider<HashCache> accessRegistryProvider,
      javax.inject.Provider<AccessKeyService> accessKeyServiceProvider,
      javax.inject.Provider<EntityStore> entityStoreProvider) {
    this.accessRegistryProvider = accessRegistryProvider;
    this.accessKeyServiceProvider = accessKeyServiceProvider;
    this.entityStoreProvider = entityStoreProvider;
  }

  @Override
  public CommonAccessKeysProvider get() {
    // Eager resolution order is HashCache, AccessKeyService, EntityStore. If one provider throws,
    // the later providers are not called and no keys provider is built.
    return newInstance(accessRegistryProvider.get(), accessKeyServiceProvider.get(), entityStoreProvider.get());
  }

  public static CommonAccessKeysProvider_Factory create(
      javax.inject.Provider<HashCache> accessRegistryProvider,
      javax.inject.Provider<AccessKeyService> accessKeyServiceProvider,
      javax.inject.Provider<EntityStore> entityStoreProvider) {
    return new CommonAccessKeysProvider_Factory(accessRegistryProvider, accessKeyServiceProvider, entityStoreProvider);
  }

  public static CommonAccessKeysProvider newInstance(HashCache accessRegistry,
      AccessKeyService accessKeyService, EntityStore entityStore) {
    return new CommonAccessKeysProvider(accessRegistry, accessKeyService, entityStore);
  }
}
