/*
 * Builds DirectAccessRecomputer objects for Dagger from an AccessControlService, an
 * AccessDescriptorsManagerImpl, a CoreAccessControl and a CoreAccessFilter. get resolves the
 * descriptors manager and CoreAccessControl at once. It hands the AccessControlService and
 * CoreAccessFilter over as DoubleCheck Lazy handles, so those two are built only when the
 * recomputer first asks for them. The argument order in get and newInstance mirrors the recomputer
 * constructor and must be kept in step with it.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal;

import com.e1c.g5rt.appengine.core.accesscontrol.runtime.CoreAccessControl;
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.CoreAccessFilter;

import dagger.Lazy;
import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

/**
 * Фабрика для DirectAccessRecomputer.
 */
@DaggerGenerated
public final class DirectAccessRecomputer_Factory implements Factory<DirectAccessRecomputer> {
  /**
   * Supplies the AccessControlService under the name accessControlRepositoryProvider; it reaches
   * the recomputer only through a Lazy.
   */
  private final javax.inject.Provider<AccessControlService> accessControlRepositoryProvider;

  private final javax.inject.Provider<AccessDescriptorsManagerImpl> rightsEvaluatorProvider;

  private final javax.inject.Provider<CoreAccessControl> coreAccessControlProvider;

  /**
   * CoreAccessFilter is deferred here just as in AccessControlCache_Factory, while
   * CoreAccessControl is resolved eagerly in both.
   */
  private final javax.inject.Provider<CoreAccessFilter> coreAccessFilterProvider;

  public DirectAccessRecomputer_Factory(
      javax.inject.Provider<AccessControlService> accessControlRepositoryProvider,
      javax.inject.Provider<AccessDescriptorsManagerImpl> rightsEvaluatorProvider,
      javax.inject.Provider<CoreAccessControl> coreAccessControlProvider,
      javax.inject.Provider<CoreAccessFilter> coreAccessFilterProvider) {
    this.accessControlRepositoryProvider = accessControlRepositoryProvider;
    this.rightsEvaluatorProvider = rightsEvaluatorProvider;
    this.coreAccessControlProvider = coreAccessControlProvider;
    this.coreAccessFilterProvider = coreAccessFilterProvider;
  }

  @Override
  public DirectAccessRecomputer get() {
    // Only rightsEvaluatorProvider and coreAccessControlProvider are called during this method, in
    // that order. The two Lazy handles call their providers at most once each, on first use.
    return newInstance(DoubleCheck.lazy(accessControlRepositoryProvider), rightsEvaluatorProvider.get(), coreAccessControlProvider.get(), DoubleCheck.lazy(coreAccessFilterProvider));
  }

  public static DirectAccessRecomputer_Factory create(
      javax.inject.Provider<AccessControlService> accessControlRepositoryProvider,
      javax.inject.Provider<AccessDescriptorsManagerImpl> rightsEvaluatorProvider,
      javax.inject.Provider<CoreAccessControl> coreAccessControlProvider,
      javax.inject.Provider<CoreAccessFilter> coreAccessFilterProvider) {
    return new DirectAccessRecomputer_Factory(accessControlRepositoryProvider, rightsEvaluatorProvider, coreAccessControlProvider, coreAccessFilterProvider);
  }

  public static DirectAccessRecomputer newInstance(
      Lazy<AccessControlService> accessControlRepository,
      AccessDescriptorsManagerImpl rightsEvaluator, CoreAccessControl coreAccessControl,
      Lazy<CoreAccessFilter> coreAccessFilter) {
    return new DirectAccessRecomputer(accessControlRepository, rightsEvaluator, coreAccessControl, coreAccessFilter);
  }
}
