package com.e1c.g5rt.appengine.accesscontrol.runtime.internal;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

/**
 * Фабрика для UserKeysCache.
 */
@DaggerGenerated
public final class AccessRightsCacheFactory implements Factory<UserKeysCache> {
  @Override
  public UserKeysCache get() {
    return newInstance();
  }

  public static AccessRightsCacheFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static UserKeysCache newInstance() {
    return new UserKeysCache();
  }

  private static final class InstanceHolder {
    private static final AccessRightsCacheFactory INSTANCE = new AccessRightsCacheFactory();
  }
}
