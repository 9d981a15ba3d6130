/*
 * Builds RlsPredicateBuilder objects for Dagger from a CommonAccessKeysProvider, an
 * AccessControlService, an IRtMetadataProvider and a RequestContext. The keys provider and the
 * access control service are handed over as DoubleCheck Lazy handles, so they are built only when
 * the predicate builder first needs them. The metadata provider and request context are resolved
 * in get before the builder is constructed.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal;

import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataProvider;
import com.e1c.g5rt.appengine.core.runtime.api.RequestContext;

import dagger.Lazy;
import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

/**
 * Фабрика для RlsPredicateBuilder.
 */
@DaggerGenerated
public final class RlsPredicateBuilder_Factory implements Factory<RlsPredicateBuilder> {
  /**
   * Supplies the CommonAccessKeysProvider under the name accessKeyResolverProvider;
   * UserAccessKeysProvider_Factory takes the same type under the same name but resolves it
   * eagerly.
   */
  private final javax.inject.Provider<CommonAccessKeysProvider> accessKeyResolverProvider;

  private final javax.inject.Provider<AccessControlService> accessControlRepositoryProvider;

  private final javax.inject.Provider<IRtMetadataProvider> rtMetadataProviderProvider;

  private final javax.inject.Provider<RequestContext> runtimeApiProvider;

  public RlsPredicateBuilder_Factory(
      javax.inject.Provider<CommonAccessKeysProvider> accessKeyResolverProvider,
      javax.inject.Provider<AccessControlService> accessControlRepositoryProvider,
      javax.inject.Provider<IRtMetadataProvider> rtMetadataProviderProvider,
      javax.inject.Provider<RequestContext> runtimeApiProvider) {
    this.accessKeyResolverProvider = accessKeyResolverProvider;
    this.accessControlRepositoryProvider = accessControlRepositoryProvider;
    this.rtMetadataProviderProvider = rtMetadataProviderProvider;
    this.runtimeApiProvider = runtimeApiProvider;
  }

  @Override
  public RlsPredicateBuilder get() {
    // Evaluation order: two Lazy wrappers are created without calling their providers, then
    // rtMetadataProviderProvider.get and runtimeApiProvider.get run.
    return newInstance(DoubleCheck.lazy(accessKeyResolverProvider), DoubleCheck.lazy(accessControlRepositoryProvider), rtMetadataProviderProvider.get(), runtimeApiProvider.get());
  }

  public static RlsPredicateBuilder_Factory create(
      javax.inject.Provider<CommonAccessKeysProvider> accessKeyResolverProvider,
      javax.inject.Provider<AccessControlService> accessControlRepositoryProvider,
      javax.inject.Provider<IRtMetadataProvider> rtMetadataProviderProvider,
      javax.inject.Provider<RequestContext> runtimeApiProvider) {
    return new RlsPredicateBuilder_Factory(accessKeyResolverProvider, accessControlRepositoryProvider, rtMetadataProviderProvider, runtimeApiProvider);
  }

  public static RlsPredicateBuilder newInstance(
      Lazy<CommonAccessKeysProvider> accessKeyResolver,
      Lazy<AccessControlService> accessControlRepository,
      IRtMetadataProvider rtMetadataProvider, RequestContext runtimeApi) {
    return new RlsPredicateBuilder(accessKeyResolver, accessControlRepository, rtMetadataProvider, runtimeApi);
  }
}
