/*
 * Builds UserAccessKeyRepository objects for Dagger from an ITreeSqlExecutor, handed over as a
 * DoubleCheck Lazy, and a TypeProvider resolved eagerly in get.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal;

import com.e1c.g5.treesql.execution.ITreeSqlExecutor;
import com.e1c.g5rt.appengine.core.mdd.common.types.providers.TypeProvider;

import dagger.Lazy;
import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

/**
 * Фабрика для UserAccessKeyRepository.
 */
@DaggerGenerated
public final class UserAccessKeyRepository_Factory implements Factory<UserAccessKeyRepository> {
  private final javax.inject.Provider<ITreeSqlExecutor> sqlExecutorProvider;

  private final javax.inject.Provider<TypeProvider> typesProvider;

  public UserAccessKeyRepository_Factory(javax.inject.Provider<ITreeSqlExecutor> sqlExecutorProvider,
      javax.inject.Provider<TypeProvider> typesProvider) {
    this.sqlExecutorProvider = sqlExecutorProvider;
    this.typesProvider = typesProvider;
  }

  @Override
  public UserAccessKeyRepository get() {
    // The SQL executor provider is not called here. The repository triggers it on its first
    // Lazy.get, and later calls on the same handle return that first instance.
    return newInstance(DoubleCheck.lazy(sqlExecutorProvider), typesProvider.get());
  }

  public static UserAccessKeyRepository_Factory create(javax.inject.Provider<ITreeSqlExecutor> sqlExecutorProvider,
      javax.inject.Provider<TypeProvider> typesProvider) {
    return new UserAccessKeyRepository_Factory(sqlExecutorProvider, typesProvider);
  }

  public static UserAccessKeyRepository newInstance(Lazy<ITreeSqlExecutor> sqlExecutor,
      TypeProvider types) {
    return new UserAccessKeyRepository(sqlExecutor, types);
  }
}
