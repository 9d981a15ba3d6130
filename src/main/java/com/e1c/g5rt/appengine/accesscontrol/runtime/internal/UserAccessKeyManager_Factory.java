/*
 * Builds UserAccessKeyManager objects for Dagger from nine providers, resolved eagerly with no
 * Lazy wrapping. get pulls one value from each provider, and newInstance passes them in a fixed
 * order to the manager constructor. The inputs combine a CommonAccessKeysProvider with a
 * UserAccessKeyRepository, AccessKeyCallbacks and a UserKeysCache, alongside entity reading,
 * transactions, access control and the request context.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal;

import com.e1c.g5rt.appengine.accesskeys.runtime.AccessKeyCallbacks;
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessControl;
import com.e1c.g5rt.appengine.core.entity.runtime.ObjectReader;
import com.e1c.g5rt.appengine.core.mdd.common.types.providers.ProjectTypeProvider;
import com.e1c.g5rt.appengine.core.runtime.api.RequestContext;
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class UserAccessKeyManager_Factory implements Factory<UserAccessKeyManager> {
	/**
	 * Field names do not match their types here either: accessKeysProvider carries
	 * AccessKeyCallbacks, accessModeProvider a UserKeysCache and runtimeApiProvider a
	 * RequestContext, so rely on types when reordering.
	 */
	private final Provider<CommonAccessKeysProvider> accessContextProvider;

	private final Provider<UserAccessKeyRepository> accessKeyStoreProvider;

	private final Provider<AccessKeyCallbacks> accessKeysProvider;

	private final Provider<ProjectTypeProvider> typesProvider;

	private final Provider<ObjectReader> entityProvider;

	private final Provider<TransactionManager> transactionProvider;

	private final Provider<AccessControl> accessControlProvider;

	private final Provider<UserKeysCache> accessModeProvider;

	private final Provider<RequestContext> runtimeApiProvider;

	public UserAccessKeyManager_Factory(
			Provider<CommonAccessKeysProvider> accessContextProvider,
			Provider<UserAccessKeyRepository> accessKeyStoreProvider,
			Provider<AccessKeyCallbacks> accessKeysProvider,
			Provider<ProjectTypeProvider> typesProvider,
			Provider<ObjectReader> entityProvider,
			Provider<TransactionManager> transactionProvider,
			Provider<AccessControl> accessControlProvider,
			Provider<UserKeysCache> accessModeProvider,
			Provider<RequestContext> runtimeApiProvider) {
		this.accessContextProvider = accessContextProvider;
		this.accessKeyStoreProvider = accessKeyStoreProvider;
		this.accessKeysProvider = accessKeysProvider;
		this.typesProvider = typesProvider;
		this.entityProvider = entityProvider;
		this.transactionProvider = transactionProvider;
		this.accessControlProvider = accessControlProvider;
		this.accessModeProvider = accessModeProvider;
		this.runtimeApiProvider = runtimeApiProvider;
	}

	@Override
	public UserAccessKeyManager get() {
		// All nine providers are resolved in argument order on each call, so every binding,
		// including the RequestContext, must be resolvable whenever get runs. Each call returns a
		// new manager.
		return newInstance(accessContextProvider.get(), accessKeyStoreProvider.get(), accessKeysProvider.get(),
				typesProvider.get(), entityProvider.get(), transactionProvider.get(), accessControlProvider.get(),
				accessModeProvider.get(), runtimeApiProvider.get());
	}

	/**
	 * Static equivalent of the constructor; it stores the providers without calling any.
	 */
	public static UserAccessKeyManager_Factory create(
			Provider<CommonAccessKeysProvider> accessContextProvider,
			Provider<UserAccessKeyRepository> accessKeyStoreProvider,
			Provider<AccessKeyCallbacks> accessKeysProvider,
			Provider<ProjectTypeProvider> typesProvider,
			Provider<ObjectReader> entityProvider,
			Provider<TransactionManager> transactionProvider,
			Provider<AccessControl> accessControlProvider,
			Provider<UserKeysCache> accessModeProvider,
			Provider<RequestContext> runtimeApiProvider) {
		return new UserAccessKeyManager_Factory(accessContextProvider, accessKeyStoreProvider, accessKeysProvider,
				typesProvider, entityProvider, transactionProvider, accessControlProvider, accessModeProvider,
				runtimeApiProvider);
	}

	/**
	 * Builds the manager from ready instances without providers; argument order must follow the
	 * UserAccessKeyManager constructor.
	 */
	public static UserAccessKeyManager newInstance(
			CommonAccessKeysProvider accessContextProvider,
			UserAccessKeyRepository accessKeyStoreProvider,
			AccessKeyCallbacks accessKeysProvider,
			ProjectTypeProvider typesProvider,
			ObjectReader entityProvider,
			TransactionManager transactionProvider,
			AccessControl accessControlProvider,
			UserKeysCache accessModeProvider,
			RequestContext runtimeApiProvider) {
		return new UserAccessKeyManager(accessContextProvider, accessKeyStoreProvider, accessKeysProvider,
				typesProvider, entityProvider, transactionProvider, accessControlProvider, accessModeProvider,
				runtimeApiProvider);
	}
}
