/*
 * Builds DescriptorsCache objects for Dagger by resolving the application cache from its provider
 * whenever get runs and passing it through newInstance to the constructor.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal;

import com.e1c.g5rt.appengine.core.cache.espi.IG5ApplicationCache;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class DescriptorsCache_Factory implements Factory<DescriptorsCache> {
	private final Provider<IG5ApplicationCache> cacheProvider;

	public DescriptorsCache_Factory(Provider<IG5ApplicationCache> cacheProvider) {
		this.cacheProvider = cacheProvider;
	}

	@Override
	public DescriptorsCache get() {
		// Every call makes a new DescriptorsCache. Whether separate calls wrap the same cache
		// object depends on what the provider returns.
		return newInstance(cacheProvider.get());
	}

	public static DescriptorsCache_Factory create(Provider<IG5ApplicationCache> cacheProvider) {
		return new DescriptorsCache_Factory(cacheProvider);
	}

	public static DescriptorsCache newInstance(IG5ApplicationCache cacheProvider) {
		return new DescriptorsCache(cacheProvider);
	}
}
