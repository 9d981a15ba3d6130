/*
 * Builds AccessControlCache objects for Dagger from five Providers held in final fields. The
 * public constructor and create only store the providers, so nothing is resolved until get runs.
 * get resolves CoreAccessControl, RequestContext and TransactionManager at once. It wraps the
 * CoreAccessFilter and UserAccessKeyManager providers in DoubleCheck Lazy handles, then passes all
 * five to newInstance. newInstance is the one place that calls the AccessControlCache constructor,
 * so any change to that constructor's parameters must be mirrored there, in get and in the fields.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal;

import com.e1c.g5rt.appengine.core.accesscontrol.runtime.CoreAccessControl;
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.CoreAccessFilter;
import com.e1c.g5rt.appengine.core.runtime.api.RequestContext;
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager;

import dagger.Lazy;
import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

/**
 * Фабрика для AccessControlCache.
 */
@DaggerGenerated
public final class AccessControlCache_Factory implements Factory<AccessControlCache> {
  private final javax.inject.Provider<CoreAccessFilter> coreAccessFilterProvider;

  /**
   * Supplies the UserAccessKeyManager under the name rightsRepositoryProvider; it reaches the
   * cache only through a Lazy, so building a cache does not call this provider.
   */
  private final javax.inject.Provider<UserAccessKeyManager> rightsRepositoryProvider;

  private final javax.inject.Provider<CoreAccessControl> coreAccessControlProvider;

  private final javax.inject.Provider<RequestContext> runtimeApiProvider;

  private final javax.inject.Provider<TransactionManager> transactionProvider;

  public AccessControlCache_Factory(javax.inject.Provider<CoreAccessFilter> coreAccessFilterProvider,
      javax.inject.Provider<UserAccessKeyManager> rightsRepositoryProvider,
      javax.inject.Provider<CoreAccessControl> coreAccessControlProvider,
      javax.inject.Provider<RequestContext> runtimeApiProvider,
      javax.inject.Provider<TransactionManager> transactionProvider) {
    this.coreAccessFilterProvider = coreAccessFilterProvider;
    this.rightsRepositoryProvider = rightsRepositoryProvider;
    this.coreAccessControlProvider = coreAccessControlProvider;
    this.runtimeApiProvider = runtimeApiProvider;
    this.transactionProvider = transactionProvider;
  }

  @Override
  public AccessControlCache get() {
    // Java evaluates arguments left to right, so the eager providers are called in the order
    // CoreAccessControl, RequestContext, TransactionManager. Each Lazy handle calls its provider
    // at most once, on the cache's first Lazy.get. Every call of this method constructs a new
    // AccessControlCache.
    return newInstance(DoubleCheck.lazy(coreAccessFilterProvider), DoubleCheck.lazy(rightsRepositoryProvider), coreAccessControlProvider.get(), runtimeApiProvider.get(), transactionProvider.get());
  }

  public static AccessControlCache_Factory create(
      javax.inject.Provider<CoreAccessFilter> coreAccessFilterProvider,
      javax.inject.Provider<UserAccessKeyManager> rightsRepositoryProvider,
      javax.inject.Provider<CoreAccessControl> coreAccessControlProvider,
      javax.inject.Provider<RequestContext> runtimeApiProvider,
      javax.inject.Provider<TransactionManager> transactionProvider) {
    return new AccessControlCache_Factory(coreAccessFilterProvider, rightsRepositoryProvider, coreAccessControlProvider, runtimeApiProvider, transactionProvider);
  }

  public static AccessControlCache newInstance(Lazy<CoreAccessFilter> coreAccessFilter,
      Lazy<UserAccessKeyManager> rightsRepository, CoreAccessControl coreAccessControl,
      RequestContext runtimeApi, TransactionManager transactionManager) {
    return new AccessControlCache(coreAccessFilter, rightsRepository, coreAccessControl, runtimeApi, transactionManager);
  }
}
