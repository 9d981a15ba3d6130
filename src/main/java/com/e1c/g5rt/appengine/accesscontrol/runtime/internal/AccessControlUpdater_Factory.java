/*
 * Builds AccessControlUpdater objects for Dagger from nine stored providers. get resolves seven of
 * them at once and passes CoreAccessControl and EntityGateway as Lazy wrappers. newInstance then
 * calls the updater constructor with the values in a fixed order. One of its inputs is the same
 * AccessKeyRuntimeProvider type given to AccessControlService, so both depend on what
 * AccessKeyRuntimeProvider_Factory builds.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal;

import com.e1c.g5rt.appengine.accesscontrol.runtime.AccessControlResolver;
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessControl;
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.CoreAccessControl;
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.IAccessDescriptorsManager;
import com.e1c.g5rt.appengine.core.entity.runtime.EntityGateway;
import com.e1c.g5rt.appengine.core.entity.runtime.ObjectReader;
import com.e1c.g5rt.appengine.core.entitylocking.runtime.EntityLockingService;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataProvider;

import dagger.Lazy;
import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class AccessControlUpdater_Factory implements Factory<AccessControlUpdater> {
	/**
	 * Names differ from types here too: accessProvider supplies AccessControl, entityProvider an
	 * ObjectReader and lockingProvider an EntityLockingService, so go by type when editing.
	 */
	private final Provider<AccessControl> accessProvider;

	private final Provider<IAccessDescriptorsManager> descriptorsManagerProvider;

	private final Provider<AccessKeyRuntimeProvider> transactionAccessProvider;

	private final Provider<ObjectReader> entityProvider;

	private final Provider<EntityLockingService> lockingProvider;

	/**
	 * This provider and the next one are wrapped by DoubleCheck.lazy in get. Neither
	 * CoreAccessControl nor EntityGateway is built until the updater first calls get on its Lazy,
	 * and that Lazy then keeps returning the same object.
	 */
	private final Provider<CoreAccessControl> descriptorProvider;

	private final Provider<EntityGateway> entityGatewayProvider;

	private final Provider<IRtMetadataProvider> rtMetadataProvider;

	private final Provider<AccessControlResolver> accessKeysProvider;

	/**
	 * Stores the providers without resolving any of them.
	 */
	public AccessControlUpdater_Factory(Provider<AccessControl> accessProvider,
			Provider<IAccessDescriptorsManager> descriptorsManagerProvider,
			Provider<AccessKeyRuntimeProvider> transactionAccessProvider, Provider<ObjectReader> entityProvider,
			Provider<EntityLockingService> lockingProvider,
			Provider<CoreAccessControl> descriptorProvider,
			Provider<EntityGateway> entityGatewayProvider,
			Provider<IRtMetadataProvider> rtMetadataProvider, Provider<AccessControlResolver> accessKeysProvider) {

		this.accessProvider = accessProvider;
		this.descriptorsManagerProvider = descriptorsManagerProvider;
		this.transactionAccessProvider = transactionAccessProvider;
		this.entityProvider = entityProvider;
		this.lockingProvider = lockingProvider;
		this.descriptorProvider = descriptorProvider;
		this.entityGatewayProvider = entityGatewayProvider;
		this.rtMetadataProvider = rtMetadataProvider;
		this.accessKeysProvider = accessKeysProvider;
	}

	@Override
	public AccessControlUpdater get() {
		// Each call resolves the seven eager providers in argument order and returns a new
		// AccessControlUpdater with its own pair of Lazy wrappers. Nothing is cached in the
		// factory.
		return newInstance(accessProvider.get(), descriptorsManagerProvider.get(), transactionAccessProvider.get(),
				entityProvider.get(), lockingProvider.get(), DoubleCheck.lazy(descriptorProvider),
				DoubleCheck.lazy(entityGatewayProvider), rtMetadataProvider.get(), accessKeysProvider.get());
	}

	/**
	 * Static equivalent of the constructor; no provider is called.
	 */
	public static AccessControlUpdater_Factory create(Provider<AccessControl> accessProvider,
			Provider<IAccessDescriptorsManager> descriptorsManagerProvider,
			Provider<AccessKeyRuntimeProvider> transactionAccessProvider, Provider<ObjectReader> entityProvider,
			Provider<EntityLockingService> lockingProvider,
			Provider<CoreAccessControl> descriptorProvider,
			Provider<EntityGateway> entityGatewayProvider,
			Provider<IRtMetadataProvider> rtMetadataProvider, Provider<AccessControlResolver> accessKeysProvider) {

		return new AccessControlUpdater_Factory(accessProvider, descriptorsManagerProvider, transactionAccessProvider,
				entityProvider, lockingProvider, descriptorProvider, entityGatewayProvider, rtMetadataProvider,
				accessKeysProvider);
	}

	/**
	 * Direct construction from ready instances, where the two deferred dependencies must already
	 * be Lazy values.
	 */
	public static AccessControlUpdater newInstance(AccessControl accessProvider,
			IAccessDescriptorsManager descriptorsManagerProvider,
			AccessKeyRuntimeProvider transactionAccessProvider, ObjectReader entityProvider,
			EntityLockingService lockingProvider,
			Lazy<CoreAccessControl> descriptorProvider,
			Lazy<EntityGateway> entityGatewayProvider,
			IRtMetadataProvider rtMetadataProvider, AccessControlResolver accessKeysProvider) {

		// Arguments are positional, so this order must follow the AccessControlUpdater
		// constructor's parameters.
		return new AccessControlUpdater(accessProvider, descriptorsManagerProvider, transactionAccessProvider,
				entityProvider, lockingProvider, descriptorProvider, entityGatewayProvider, rtMetadataProvider,
				accessKeysProvider);
	}
}
