/*
 * Builds AccessControlService objects for Dagger's dependency graph from twelve injected
 * providers. The constructor and create only store the providers, and nothing is resolved until
 * get runs. get pulls one value from each provider and hands them in a fixed order to newInstance,
 * which calls the service constructor. IAccessControl and RlsPredicateBuilder are passed as Lazy
 * wrappers, so the service receives them without either being built at construction time. The
 * service also takes the AccessKeyRuntimeProvider type that AccessKeyRuntimeProvider_Factory
 * builds, which links it to the descriptor manager and cache factories in the same package.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal;

import com.e1c.g5.treesql.execution.ITreeSqlExecutor;
import com.e1c.g5.treesql.lang.execution.IAccessControl;
import com.e1c.g5rt.appengine.core.accesscontrol.common.PrivilegeSetProvider;
import com.e1c.g5rt.appengine.core.appliedcontexts.runtime.AppliedContextsService;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataProvider;
import com.e1c.g5rt.appengine.core.runtime.api.EventLog;
import com.e1c.g5rt.appengine.core.runtime.api.RequestContext;

import dagger.Lazy;
import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class AccessControlService_Factory implements Factory<AccessControlService> {
    /**
     * Field names do not follow the types they carry. This one supplies a
     * CommonAccessKeysProvider, and several later fields also pair an unrelated name with their
     * type, so match fields to constructor slots by position and type.
     */
    private final Provider<CommonAccessKeysProvider> accessContextProvider;

    private final Provider<UserAccessKeysProvider> accessKeysCheckerProvider;

    private final Provider<AccessKeyRuntimeProvider> transactionAccessProvider;

    private final Provider<IRtMetadataProvider> rtMetadataProvider;

    private final Provider<PrivilegeSetProvider> accessControlProvider;

    private final Provider<RequestContext> runtimeApiProvider;

    private final Provider<EventLog> runtimeGatewayProvider;

    /**
     * Stored as a Provider but never called directly. get wraps it with DoubleCheck.lazy, so the
     * IAccessControl is produced only when the service first asks its Lazy for it.
     */
    private final Provider<IAccessControl> iAccessControlProvider;

    /**
     * Handled like iAccessControlProvider: the RlsPredicateBuilder is deferred behind a Lazy
     * rather than resolved in get.
     */
    private final Provider<RlsPredicateBuilder> lockingProvider;

    private final Provider<ITreeSqlExecutor> treeSqlExecutorProvider;

    private final Provider<AppliedContextsService> appliedContextsProvider;

    private final Provider<AccessControlStrategies> appliedContextHolderProvider;

    /**
     * Only stores the providers and creates no dependency, so the factory can be wired before any
     * of those objects exist.
     */
    public AccessControlService_Factory(
            Provider<CommonAccessKeysProvider> accessContextProvider,
            Provider<UserAccessKeysProvider> accessKeysCheckerProvider,
            Provider<AccessKeyRuntimeProvider> transactionAccessProvider,
            Provider<IRtMetadataProvider> rtMetadataProvider,
            Provider<PrivilegeSetProvider> accessControlProvider,
            Provider<RequestContext> runtimeApiProvider,
            Provider<EventLog> runtimeGatewayProvider,
            Provider<IAccessControl> iAccessControlProvider,
            Provider<RlsPredicateBuilder> lockingProvider,
            Provider<ITreeSqlExecutor> treeSqlExecutorProvider,
            Provider<AppliedContextsService> appliedContextsProvider,
            Provider<AccessControlStrategies> appliedContextHolderProvider) {
        this.accessContextProvider = accessContextProvider;
        this.accessKeysCheckerProvider = accessKeysCheckerProvider;
        this.transactionAccessProvider = transactionAccessProvider;
        this.rtMetadataProvider = rtMetadataProvider;
        this.accessControlProvider = accessControlProvider;
        this.runtimeApiProvider = runtimeApiProvider;
        this.runtimeGatewayProvider = runtimeGatewayProvider;
        this.iAccessControlProvider = iAccessControlProvider;
        this.lockingProvider = lockingProvider;
        this.treeSqlExecutorProvider = treeSqlExecutorProvider;
        this.appliedContextsProvider = appliedContextsProvider;
        this.appliedContextHolderProvider = appliedContextHolderProvider;
    }

    @Override
    public AccessControlService get() {
        // Each call resolves ten providers at once, in argument order because Java evaluates
        // arguments left to right, and creates a new AccessControlService. The factory keeps no
        // instance. Each call also makes two fresh DoubleCheck wrappers, so memoisation is per
        // service: the first Lazy.get() calls the provider and later calls on that Lazy return the
        // same object.
        return newInstance(
            accessContextProvider.get(),
            accessKeysCheckerProvider.get(),
            transactionAccessProvider.get(),
            rtMetadataProvider.get(),
            accessControlProvider.get(),
            runtimeApiProvider.get(),
            runtimeGatewayProvider.get(),
            DoubleCheck.lazy(iAccessControlProvider),
            DoubleCheck.lazy(lockingProvider),
            treeSqlExecutorProvider.get(),
            appliedContextsProvider.get(),
            appliedContextHolderProvider.get());
    }

    /**
     * Static equivalent of the constructor; like it, this resolves nothing.
     */
    public static AccessControlService_Factory create(
        Provider<CommonAccessKeysProvider> accessContextProvider,
        Provider<UserAccessKeysProvider> accessKeysCheckerProvider,
        Provider<AccessKeyRuntimeProvider> transactionAccessProvider,
        Provider<IRtMetadataProvider> rtMetadataProvider,
        Provider<PrivilegeSetProvider> accessControlProvider,
        Provider<RequestContext> runtimeApiProvider,
        Provider<EventLog> runtimeGatewayProvider,
        Provider<IAccessControl> iAccessControlProvider,
        Provider<RlsPredicateBuilder> lockingProvider,
        Provider<ITreeSqlExecutor> treeSqlExecutorProvider,
        Provider<AppliedContextsService> appliedContextsProvider,
        Provider<AccessControlStrategies> appliedContextHolderProvider) {
        return new AccessControlService_Factory(
            accessContextProvider,
            accessKeysCheckerProvider,
            transactionAccessProvider,
            rtMetadataProvider,
            accessControlProvider,
            runtimeApiProvider,
            runtimeGatewayProvider,
            iAccessControlProvider,
            lockingProvider,
            treeSqlExecutorProvider,
            appliedContextsProvider,
            appliedContextHolderProvider);
    }

    /**
     * Builds a service directly from ready instances, without providers. The two deferred
     * dependencies must be supplied as Lazy values, which a caller can make with DoubleCheck.lazy
     * as get does.
     */
    public static AccessControlService newInstance(
        CommonAccessKeysProvider accessContextProvider,
        UserAccessKeysProvider accessKeysCheckerProvider,
        AccessKeyRuntimeProvider transactionAccessProvider,
        IRtMetadataProvider rtMetadataProvider,
        PrivilegeSetProvider accessControlProvider,
        RequestContext runtimeApiProvider,
        EventLog runtimeGatewayProvider,
        Lazy<IAccessControl> iAccessControlProvider,
        Lazy<RlsPredicateBuilder> lockingProvider,
        ITreeSqlExecutor treeSqlExecutorProvider,
        AppliedContextsService appliedContextsProvider,
        AccessControlStrategies appliedContextHolderProvider) {
        // Arguments pass by position, so this order must follow the AccessControlService
        // constructor's parameter order.
        return new AccessControlService(
            accessContextProvider,
            accessKeysCheckerProvider,
            transactionAccessProvider,
            rtMetadataProvider,
            accessControlProvider,
            runtimeApiProvider,
            runtimeGatewayProvider,
            iAccessControlProvider,
            lockingProvider,
            treeSqlExecutorProvider,
            appliedContextsProvider,
            appliedContextHolderProvider);
    }
}
