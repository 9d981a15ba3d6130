package com.e1c.g5rt.appengine.accesscontrol.runtime.internal;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

@DaggerGenerated
public final class AccessRegistryFactory implements Factory<HashCache> {
  @Override
  public HashCache get() {
    return newInstance();
  }

  public static AccessRegistryFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static HashCache newInstance() {
    return new HashCache();
  }

  private static final class InstanceHolder {
    private static final AccessRegistryFactory INSTANCE = new AccessRegistryFactory();
  }
}
