/*
 * Builds ViewAccessControl objects for Dagger from six dependencies: an AccessControlService, a
 * PrivilegeSetProvider, an RlsPredicateBuilder, an IRtMetadataProvider, an EntityService and a
 * RequestContext. Only the AccessControlService is deferred as a DoubleCheck Lazy; the other five
 * are resolved in get, in argument order, before the constructor runs. The public constructor and
 * create only store the providers, so a failing dependency surfaces on get, not when the factory
 * is wired.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal;

import com.e1c.g5rt.appengine.core.accesscontrol.common.PrivilegeSetProvider;
import com.e1c.g5rt.appengine.core.entity.common.EntityService;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataProvider;
import com.e1c.g5rt.appengine.core.runtime.api.RequestContext;

import dagger.Lazy;
import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

@DaggerGenerated
public final class ViewAccessControl_Factory implements Factory<ViewAccessControl> {
  private final javax.inject.Provider<AccessControlService> accessControlRepositoryProvider;

  /**
   * Supplies the PrivilegeSetProvider under the name commonAccessControlProvider.
   */
  private final javax.inject.Provider<PrivilegeSetProvider> commonAccessControlProvider;

  /**
   * Supplies the RlsPredicateBuilder under the name rtMetadataAccessCacheProvider. It is resolved
   * eagerly here, whereas the builder's own constructor takes its keys provider and
   * AccessControlService as Lazy handles.
   */
  private final javax.inject.Provider<RlsPredicateBuilder> rtMetadataAccessCacheProvider;

  private final javax.inject.Provider<IRtMetadataProvider> rtMetadataProviderProvider;

  /**
   * Supplies the EntityService under the name entityCommonProvider.
   */
  private final javax.inject.Provider<EntityService> entityCommonProvider;

  private final javax.inject.Provider<RequestContext> runtimeApiProvider;

  public ViewAccessControl_Factory(
      javax.inject.Provider<AccessControlService> accessControlRepositoryProvider,
      javax.inject.Provider<PrivilegeSetProvider> commonAccessControlProvider,
      javax.inject.Provider<RlsPredicateBuilder> rtMetadataAccessCacheProvider,
      javax.inject.Provider<IRtMetadataProvider> rtMetadataProviderProvider,
      javax.inject.Provider<EntityService> entityCommonProvider,
      javax.inject.Provider<RequestContext> runtimeApiProvider) {
    this.accessControlRepositoryProvider = accessControlRepositoryProvider;
    this.commonAccessControlProvider = commonAccessControlProvider;
    this.rtMetadataAccessCacheProvider = rtMetadataAccessCacheProvider;
    this.rtMetadataProviderProvider = rtMetadataProviderProvider;
    this.entityCommonProvider = entityCommonProvider;
    this.runtimeApiProvider = runtimeApiProvider;
  }

  @Override
  public ViewAccessControl get() {
    // Eager calls run in the order PrivilegeSetProvider, RlsPredicateBuilder, IRtMetadataProvider,
    // EntityService, RequestContext. The AccessControlService provider is called at most once, on
    // the view control's first Lazy.get.
    return newInstance(DoubleCheck.lazy(accessControlRepositoryProvider), commonAccessControlProvider.get(), rtMetadataAccessCacheProvider.get(), rtMetadataProviderProvider.get(), entityCommonProvider.get(), runtimeApiProvider.get());
  }

  public static ViewAccessControl_Factory create(
      javax.inject.Provider<AccessControlService> accessControlRepositoryProvider,
      javax.inject.Provider<PrivilegeSetProvider> commonAccessControlProvider,
      javax.inject.Provider<RlsPredicateBuilder> rtMetadataAccessCacheProvider,
      javax.inject.Provider<IRtMetadataProvider> rtMetadataProviderProvider,
      javax.inject.Provider<EntityService> entityCommonProvider,
      javax.inject.Provider<RequestContext> runtimeApiProvider) {
    return new ViewAccessControl_Factory(accessControlRepositoryProvider, commonAccessControlProvider, rtMetadataAccessCacheProvider, rtMetadataProviderProvider, entityCommonProvider, runtimeApiProvider);
  }

  public static ViewAccessControl newInstance(
      Lazy<AccessControlService> accessControlRepository,
      PrivilegeSetProvider commonAccessControl, RlsPredicateBuilder rtMetadataAccessCache,
      IRtMetadataProvider rtMetadataProvider, EntityService entityCommon, RequestContext runtimeApi) {
    return new ViewAccessControl(accessControlRepository, commonAccessControl, rtMetadataAccessCache, rtMetadataProvider, entityCommon, runtimeApi);
  }
}
