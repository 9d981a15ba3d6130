/*
 * Builds AccessDescriptorsManagerImpl objects for Dagger from seven providers, all resolved
 * eagerly with no Lazy wrapping. get pulls one value from each provider, and newInstance passes
 * them in a fixed order to the manager constructor. The manager built here is the first dependency
 * of AccessKeyRuntimeProvider_Factory. Its own first input is the AccessDescriptorsViewProvider
 * type built by AccessDescriptorsViewProvider_Factory, so this file sits between those two in the
 * construction chain.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal;

import com.e1c.g5.treesql.execution.ITreeSqlExecutor;
import com.e1c.g5rt.appengine.core.accesscontrol.common.PrivilegeSetProvider;
import com.e1c.g5rt.appengine.core.entitylocking.runtime.LockManager;
import com.e1c.g5rt.appengine.core.mdd.common.types.providers.TypeProvider;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataProvider;
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class AccessDescriptorsManagerImpl_Factory implements Factory<AccessDescriptorsManagerImpl> {
	/**
	 * Supplies the view provider. Other names here also differ from their types:
	 * accessControlProvider carries a PrivilegeSetProvider and lockingProvider a LockManager.
	 */
	private final Provider<AccessDescriptorsViewProvider> viewAccessProvider;

	private final Provider<PrivilegeSetProvider> accessControlProvider;

	private final Provider<TransactionManager> transactionProvider;

	private final Provider<LockManager> lockingProvider;

	private final Provider<ITreeSqlExecutor> treeSqlExecutorProvider;

	private final Provider<TypeProvider> typesProvider;

	private final Provider<IRtMetadataProvider> rtMetadataProvider;

	public AccessDescriptorsManagerImpl_Factory(Provider<AccessDescriptorsViewProvider> viewAccessProvider,
			Provider<PrivilegeSetProvider> accessControlProvider, Provider<TransactionManager> transactionProvider,
			Provider<LockManager> lockingProvider, Provider<ITreeSqlExecutor> treeSqlExecutorProvider,
			Provider<TypeProvider> typesProvider, Provider<IRtMetadataProvider> rtMetadataProvider) {
		this.viewAccessProvider = viewAccessProvider;
		this.accessControlProvider = accessControlProvider;
		this.transactionProvider = transactionProvider;
		this.lockingProvider = lockingProvider;
		this.treeSqlExecutorProvider = treeSqlExecutorProvider;
		this.typesProvider = typesProvider;
		this.rtMetadataProvider = rtMetadataProvider;
	}

	@Override
	public AccessDescriptorsManagerImpl get() {
		// Unlike the service and updater factories, this resolves every dependency at once, so all
		// seven bindings must be available when get runs. Each call yields a new manager.
		return newInstance(viewAccessProvider.get(), accessControlProvider.get(), transactionProvider.get(),
				lockingProvider.get(), treeSqlExecutorProvider.get(), typesProvider.get(), rtMetadataProvider.get());
	}

	/**
	 * Static equivalent of the constructor; no provider is called.
	 */
	public static AccessDescriptorsManagerImpl_Factory create(Provider<AccessDescriptorsViewProvider> viewAccessProvider,
			Provider<PrivilegeSetProvider> accessControlProvider, Provider<TransactionManager> transactionProvider,
			Provider<LockManager> lockingProvider, Provider<ITreeSqlExecutor> treeSqlExecutorProvider,
			Provider<TypeProvider> typesProvider, Provider<IRtMetadataProvider> rtMetadataProvider) {
		return new AccessDescriptorsManagerImpl_Factory(viewAccessProvider, accessControlProvider, transactionProvider,
				lockingProvider, treeSqlExecutorProvider, typesProvider, rtMetadataProvider);
	}

	/**
	 * Builds a manager from ready instances, bypassing the providers; argument order must follow
	 * the AccessDescriptorsManagerImpl constructor.
	 */
	public static AccessDescriptorsManagerImpl newInstance(AccessDescriptorsViewProvider viewAccessProvider,
			PrivilegeSetProvider accessControlProvider, TransactionManager transactionProvider,
			LockManager lockingProvider, ITreeSqlExecutor treeSqlExecutorProvider, TypeProvider typesProvider,
			IRtMetadataProvider rtMetadataProvider) {
		return new AccessDescriptorsManagerImpl(viewAccessProvider, accessControlProvider, transactionProvider,
				lockingProvider, treeSqlExecutorProvider, typesProvider, rtMetadataProvider);
	}
}
