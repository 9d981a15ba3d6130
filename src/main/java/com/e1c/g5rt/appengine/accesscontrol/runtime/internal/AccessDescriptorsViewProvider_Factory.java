/*
 * Builds AccessDescriptorsViewProvider objects for Dagger by resolving one IViewProvider each time
 * get runs and passing it to the constructor through newInstance. create and the constructor only
 * store the provider.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal;

import com.e1c.g5.datalayer.views.IViewProvider;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class AccessDescriptorsViewProvider_Factory implements Factory<AccessDescriptorsViewProvider> {
  private final Provider<IViewProvider> viewProvider;

  public AccessDescriptorsViewProvider_Factory(Provider<IViewProvider> viewProvider) {
    this.viewProvider = viewProvider;
  }

  @Override
  public AccessDescriptorsViewProvider get() {
    // Makes a fresh view provider on every call; the factory holds no instance.
    return newInstance(viewProvider.get());
  }

  public static AccessDescriptorsViewProvider_Factory create(Provider<IViewProvider> viewProvider) {
    return new AccessDescriptorsViewProvider_Factory(viewProvider);
  }

  public static AccessDescriptorsViewProvider newInstance(IViewProvider viewProvider) {
    return new AccessDescriptorsViewProvider(viewProvider);
  }
}
