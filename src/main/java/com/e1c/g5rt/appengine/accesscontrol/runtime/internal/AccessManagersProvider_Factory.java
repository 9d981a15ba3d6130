/*
 * Builds AccessManagersProvider objects for Dagger from four providers: metadata, project types,
 * privilege sets and the runtime environment. get resolves each one eagerly, and newInstance hands
 * them to the constructor in that fixed order.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal;

import com.e1c.g5rt.appengine.core.accesscontrol.common.PrivilegeSetProvider;
import com.e1c.g5rt.appengine.core.mdd.common.types.providers.ProjectTypeProvider;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataProvider;
import com.e1c.g5rt.appengine.core.runtime.RuntimeEnvironment;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class AccessManagersProvider_Factory implements Factory<AccessManagersProvider> {
	private final Provider<IRtMetadataProvider> rtMetadataProvider;

	/**
	 * typesProvider carries a ProjectTypeProvider, accessControlProvider a PrivilegeSetProvider
	 * and runtimeProvider a RuntimeEnvironment.
	 */
	private final Provider<ProjectTypeProvider> typesProvider;

	private final Provider<PrivilegeSetProvider> accessControlProvider;

	private final Provider<RuntimeEnvironment> runtimeProvider;

	public AccessManagersProvider_Factory(Provider<IRtMetadataProvider> rtMetadataProvider,
			Provider<ProjectTypeProvider> typesProvider, Provider<PrivilegeSetProvider> accessControlProvider,
			Provider<RuntimeEnvironment> runtimeProvider) {
		this.rtMetadataProvider = rtMetadataProvider;
		this.typesProvider = typesProvider;
		this.accessControlProvider = accessControlProvider;
		this.runtimeProvider = runtimeProvider;
	}

	@Override
	public AccessManagersProvider get() {
		// Each call resolves all four providers and returns a new AccessManagersProvider; the
		// factory caches nothing.
		return newInstance(rtMetadataProvider.get(), typesProvider.get(), accessControlProvider.get(),
				runtimeProvider.get());
	}

	public static AccessManagersProvider_Factory create(Provider<IRtMetadataProvider> rtMetadataProvider,
			Provider<ProjectTypeProvider> typesProvider, Provider<PrivilegeSetProvider> accessControlProvider,
			Provider<RuntimeEnvironment> runtimeProvider) {
		return new AccessManagersProvider_Factory(rtMetadataProvider, typesProvider, accessControlProvider, runtimeProvider);
	}

	/**
	 * Bypasses providers for callers holding ready instances; argument order must match the
	 * AccessManagersProvider constructor.
	 */
	public static AccessManagersProvider newInstance(IRtMetadataProvider rtMetadataProvider,
			ProjectTypeProvider typesProvider, PrivilegeSetProvider accessControlProvider,
			RuntimeEnvironment runtimeProvider) {
		return new AccessManagersProvider(rtMetadataProvider, typesProvider, accessControlProvider, runtimeProvider);
	}
}
