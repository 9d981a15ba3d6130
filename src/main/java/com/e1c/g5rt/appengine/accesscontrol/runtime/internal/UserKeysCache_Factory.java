/*
 * Supplies new UserKeysCache instances for Dagger through a no-argument constructor, with one
 * factory object shared by every create call.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

/**
 * Фабрика для UserKeysCache.
 */
@DaggerGenerated
public final class UserKeysCache_Factory implements Factory<UserKeysCache> {
  @Override
  public UserKeysCache get() {
    return newInstance();
  }

  public static UserKeysCache_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static UserKeysCache newInstance() {
    return new UserKeysCache();
  }

  /**
   * The JVM initializes this holder class, and with it the single factory, on the first create
   * call; class loading rules make that initialization thread-safe.
   */
  private static final class InstanceHolder {
    private static final UserKeysCache_Factory INSTANCE = new UserKeysCache_Factory();
  }
}
