/*
 * Builds AccessEntityEventListener objects for Dagger from a UserAccessKeyManager, an
 * AccessDescriptorsManagerImpl and an AccessDescriptorsViewProvider. Unlike the factories that
 * wrap some providers in DoubleCheck, get resolves all three providers eagerly, in argument order.
 * Each listener is therefore built with its dependencies already constructed.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

/**
 * Фабрика для AccessEntityEventListener.
 */
@DaggerGenerated
public final class AccessEntityEventListener_Factory implements Factory<AccessEntityEventListener> {
  /**
   * rightsRepositoryProvider supplies the UserAccessKeyManager, rightsEvaluatorProvider the
   * AccessDescriptorsManagerImpl and ruleSetProvider the AccessDescriptorsViewProvider;
   * newInstance passes them to the listener constructor in that order.
   */
  private final javax.inject.Provider<UserAccessKeyManager> rightsRepositoryProvider;

  private final javax.inject.Provider<AccessDescriptorsManagerImpl> rightsEvaluatorProvider;

  private final javax.inject.Provider<AccessDescriptorsViewProvider> ruleSetProvider;

  public AccessEntityEventListener_Factory(javax.inject.Provider<UserAccessKeyManager> rightsRepositoryProvider,
      javax.inject.Provider<AccessDescriptorsManagerImpl> rightsEvaluatorProvider,
      javax.inject.Provider<AccessDescriptorsViewProvider> ruleSetProvider) {
    this.rightsRepositoryProvider = rightsRepositoryProvider;
    this.rightsEvaluatorProvider = rightsEvaluatorProvider;
    this.ruleSetProvider = ruleSetProvider;
  }

  @Override
  public AccessEntityEventListener get() {
    return newInstance(rightsRepositoryProvider.get(), rightsEvaluatorProvider.get(), ruleSetProvider.get());
  }

  public static AccessEntityEventListener_Factory create(
      javax.inject.Provider<UserAccessKeyManager> rightsRepositoryProvider,
      javax.inject.Provider<AccessDescriptorsManagerImpl> rightsEvaluatorProvider,
      javax.inject.Provider<AccessDescriptorsViewProvider> ruleSetProvider) {
    return new AccessEntityEventListener_Factory(rightsRepositoryProvider, rightsEvaluatorProvider, ruleSetProvider);
  }

  public static AccessEntityEventListener newInstance(
      UserAccessKeyManager rightsRepository, AccessDescriptorsManagerImpl rightsEvaluator,
      AccessDescriptorsViewProvider ruleSet) {
    return new AccessEntityEventListener(rightsRepository, rightsEvaluator, ruleSet);
  }
}
