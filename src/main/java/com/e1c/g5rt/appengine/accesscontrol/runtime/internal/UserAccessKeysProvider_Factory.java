/*
 * Builds UserAccessKeysProvider objects for Dagger from a RequestContext, a UserKeysCache, a
 * CommonAccessKeysProvider and a UserAccessKeyRepository. All four providers are resolved eagerly
 * in get, in that order, and passed positionally through newInstance to the constructor. Any
 * change to that constructor's parameter order must therefore be matched in the fields, get,
 * create and newInstance.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal;

import com.e1c.g5rt.appengine.core.runtime.api.RequestContext;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

/**
 * Фабрика для UserAccessKeysProvider.
 */
@DaggerGenerated
public final class UserAccessKeysProvider_Factory implements Factory<UserAccessKeysProvider> {
  private final javax.inject.Provider<RequestContext> runtimeApiProvider;

  /**
   * Supplies the UserKeysCache under the name accessRightsCacheProvider. The factory keeps no
   * instance, so whether users' keys providers share a cache depends only on this provider.
   */
  private final javax.inject.Provider<UserKeysCache> accessRightsCacheProvider;

  private final javax.inject.Provider<CommonAccessKeysProvider> accessKeyResolverProvider;

  /**
   * Supplies the UserAccessKeyRepository under the name treeSqlAccessServiceProvider. It is
   * resolved eagerly here, although the repository's own constructor takes its SQL executor as a
   * Lazy.
   */
  private final javax.inject.Provider<UserAccessKeyRepository> treeSqlAccessServiceProvider;

  public UserAccessKeysProvider_Factory(
      javax.inject.Provider<RequestContext> runtimeApiProvider,
      javax.inject.Provider<UserKeysCache> accessRightsCacheProvider,
      javax.inject.Provider<CommonAccessKeysProvider> accessKeyResolverProvider,
      javax.inject.Provider<UserAccessKeyRepository> treeSqlAccessServiceProvider) {
    this.runtimeApiProvider = runtimeApiProvider;
    this.accessRightsCacheProvider = accessRightsCacheProvider;
    this.accessKeyResolverProvider = accessKeyResolverProvider;
    this.treeSqlAccessServiceProvider = treeSqlAccessServiceProvider;
  }

  @Override
  public UserAccessKeysProvider get() {
    return newInstance(runtimeApiProvider.get(), accessRightsCacheProvider.get(), accessKeyResolverProvider.get(), treeSqlAccessServiceProvider.get());
  }

  public static UserAccessKeysProvider_Factory create(
      javax.inject.Provider<RequestContext> runtimeApiProvider,
      javax.inject.Provider<UserKeysCache> accessRightsCacheProvider,
      javax.inject.Provider<CommonAccessKeysProvider> accessKeyResolverProvider,
      javax.inject.Provider<UserAccessKeyRepository> treeSqlAccessServiceProvider) {
    return new UserAccessKeysProvider_Factory(runtimeApiProvider, accessRightsCacheProvider, accessKeyResolverProvider, treeSqlAccessServiceProvider);
  }

  public static UserAccessKeysProvider newInstance(RequestContext runtimeApi,
      UserKeysCache accessRightsCache, CommonAccessKeysProvider accessKeyResolver,
      UserAccessKeyRepository treeSqlAccessService) {
    return new UserAccessKeysProvider(runtimeApi, accessRightsCache, accessKeyResolver, treeSqlAccessService);
  }
}
