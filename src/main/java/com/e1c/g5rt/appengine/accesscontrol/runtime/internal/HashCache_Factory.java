/*
 * Supplies new HashCache instances for Dagger through a no-argument constructor, using one shared
 * factory object.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

@DaggerGenerated
public final class HashCache_Factory implements Factory<HashCache> {
  @Override
  public HashCache get() {
    return newInstance();
  }

  public static HashCache_Factory create() {
    // The holder class is initialized on first access, so create always returns the same factory,
    // while get still builds a new HashCache per call.
    return InstanceHolder.INSTANCE;
  }

  public static HashCache newInstance() {
    return new HashCache();
  }

  private static final class InstanceHolder {
    private static final HashCache_Factory INSTANCE = new HashCache_Factory();
  }
}
