package com.e1c.g5rt.appengine.accesscontrol.runtime.internal;

import com.e1c.g5.datalayer.views.IViewProvider;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class ViewAccessFactory implements Factory<AccessDescriptorsViewProvider> {
  private final Provider<IViewProvider> viewProvider;

  public ViewAccessFactory(Provider<IViewProvider> viewProvider) {
    this.viewProvider = viewProvider;
  }

  @Override
  public AccessDescriptorsViewProvider get() {
    return newInstance(viewProvider.get());
  }

  public static ViewAccessFactory create(Provider<IViewProvider> viewProvider) {
    return new ViewAccessFactory(viewProvider);
  }

  public static AccessDescriptorsViewProvider newInstance(IViewProvider viewProvider) {
    return new AccessDescriptorsViewProvider(viewProvider);
  }
}
