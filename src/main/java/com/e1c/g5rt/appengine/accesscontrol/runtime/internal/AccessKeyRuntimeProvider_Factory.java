/*
 * Builds AccessKeyRuntimeProvider objects for Dagger from six providers, all resolved eagerly in
 * get and passed by newInstance to the constructor in a fixed order. Its inputs include the
 * AccessDescriptorsManagerImpl and DescriptorsCache types built by their own factories here. Its
 * output is in turn a dependency of both AccessControlService and AccessControlUpdater.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal;

import com.e1c.g5rt.appengine.core.accesscontrol.common.PrivilegeSetProvider;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataProvider;
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class AccessKeyRuntimeProvider_Factory implements Factory<AccessKeyRuntimeProvider> {
    /**
     * Despite its name, this supplies the AccessDescriptorsManagerImpl class. The
     * TransactionManager comes from transactionBProvider instead.
     */
    private final Provider<AccessDescriptorsManagerImpl> transactionProvider;

    private final Provider<CommonAccessKeysProvider> accessContextProvider;

    /**
     * Supplies the DescriptorsCache type that DescriptorsCache_Factory builds.
     */
    private final Provider<DescriptorsCache> cacheStoreProvider;

    private final Provider<PrivilegeSetProvider> accessControlProvider;

    private final Provider<IRtMetadataProvider> rtMetadataProvider;

    private final Provider<TransactionManager> transactionBProvider;

    public AccessKeyRuntimeProvider_Factory(
            Provider<AccessDescriptorsManagerImpl> transactionProvider,
            Provider<CommonAccessKeysProvider> accessContextProvider,
            Provider<DescriptorsCache> cacheStoreProvider,
            Provider<PrivilegeSetProvider> accessControlProvider,
            Provider<IRtMetadataProvider> rtMetadataProvider,
            Provider<TransactionManager> transactionBProvider) {
        this.transactionProvider = transactionProvider;
        this.accessContextProvider = accessContextProvider;
        this.cacheStoreProvider = cacheStoreProvider;
        this.accessControlProvider = accessControlProvider;
        this.rtMetadataProvider = rtMetadataProvider;
        this.transactionBProvider = transactionBProvider;
    }

    @Override
    public AccessKeyRuntimeProvider get() {
        // Resolves all six providers in argument order and returns a new instance on each call.
        // Whether the service and updater share one instance depends on how this binding is
        // scoped, which this factory does not set.
        return newInstance(
            transactionProvider.get(),
            accessContextProvider.get(),
            cacheStoreProvider.get(),
            accessControlProvider.get(),
            rtMetadataProvider.get(),
            transactionBProvider.get());
    }

    public static AccessKeyRuntimeProvider_Factory create(
        Provider<AccessDescriptorsManagerImpl> transactionProvider,
        Provider<CommonAccessKeysProvider> accessContextProvider,
        Provider<DescriptorsCache> cacheStoreProvider,
        Provider<PrivilegeSetProvider> accessControlProvider,
        Provider<IRtMetadataProvider> rtMetadataProvider,
        Provider<TransactionManager> transactionBProvider) {
        return new AccessKeyRuntimeProvider_Factory(
            transactionProvider,
            accessContextProvider,
            cacheStoreProvider,
            accessControlProvider,
            rtMetadataProvider,
            transactionBProvider);
    }

    /**
     * Direct construction from ready instances; the order must follow the AccessKeyRuntimeProvider
     * constructor.
     */
    public static AccessKeyRuntimeProvider newInstance(
        AccessDescriptorsManagerImpl transactionProvider,
        CommonAccessKeysProvider accessContextProvider,
        DescriptorsCache cacheStoreProvider,
        PrivilegeSetProvider accessControlProvider,
        IRtMetadataProvider rtMetadataProvider,
        TransactionManager transactionBProvider) {
        return new AccessKeyRuntimeProvider(
            transactionProvider,
            accessContextProvider,
            cacheStoreProvider,
            accessControlProvider,
            rtMetadataProvider,
            transactionBProvider);
    }
}
