/*
 * Injects GetFolioInfo's seven service fields and its inherited Operation fields through Dagger.
 * The linker calls attach first to resolve one binding per field, and getDependencies to report
 * those bindings. Later, injectMembers copies a value from each binding into the target object and
 * then hands the same object to the Operation binding. injectMembers therefore depends on attach
 * having run, or every binding field is still null.
 */
package com.apple.fashion.library.operation;

import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.distribution.DistributionService;
import com.apple.fashion.entitlement.EntitlementService;
import com.apple.fashion.model.FolioFactory;
import com.apple.fashion.persistence.PersistenceManager;
import com.apple.fashion.purchasing.PurchasingServiceFactory;
import com.apple.fashion.utils.RenditionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class GetFolioInfo$$InjectAdapter extends Binding<GetFolioInfo>
        implements MembersInjector<GetFolioInfo> {
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
    private Binding<EntitlementService> _entitlementService;
    private Binding<RenditionUtils> _renditionUtils;
    private Binding<DistributionService> _distributionService;
    private Binding<FolioFactory> _folioFactory;
    private Binding<SettingsService> _settingsService;
    /**
     * Binding for the Operation superclass, so fields declared there are filled on the same
     * object.
     */
    private Binding<Operation> supertype;

    public GetFolioInfo$$InjectAdapter() {
        // A null provide key with a members key means this binding only fills fields on an
        // existing GetFolioInfo and never constructs one; the false argument marks it as not a
        // singleton.
        super(null, "members/com.apple.fashion.library.operation.GetFolioInfo", false, GetFolioInfo.class);
    }

    /**
     * Each key is the fully qualified type name of the matching injected field, and
     * GetFolioInfo.class is named as the requester.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.apple.fashion.persistence.PersistenceManager", GetFolioInfo.class);
        _purchasingServiceFactory = (Binding<PurchasingServiceFactory>)linker.requestBinding("com.apple.fashion.purchasing.PurchasingServiceFactory", GetFolioInfo.class);
        _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.apple.fashion.entitlement.EntitlementService", GetFolioInfo.class);
        _renditionUtils = (Binding<RenditionUtils>)linker.requestBinding("com.apple.fashion.utils.RenditionUtils", GetFolioInfo.class);
        _distributionService = (Binding<DistributionService>)linker.requestBinding("com.apple.fashion.distribution.DistributionService", GetFolioInfo.class);
        _folioFactory = (Binding<FolioFactory>)linker.requestBinding("com.apple.fashion.model.FolioFactory", GetFolioInfo.class);
        _settingsService = (Binding<SettingsService>)linker.requestBinding("com.apple.fashion.configuration.SettingsService", GetFolioInfo.class);
        supertype = (Binding<Operation>)linker.requestBinding("members/com.apple.fashion.library.operation.Operation", GetFolioInfo.class, false, true);
    }

    /**
     * Every binding goes into the members-injection set because all of them serve field injection;
     * none is used for constructor arguments.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_purchasingServiceFactory);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_renditionUtils);
        injectMembersBindings.add(_distributionService);
        injectMembersBindings.add(_folioFactory);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(supertype);
    }

    /**
     * Each get() takes its value from the resolved binding, so whether instances are shared
     * follows that binding's scope.
     */
    @Override
    public void injectMembers(GetFolioInfo object) {
        object._persistenceManager = _persistenceManager.get();
        object._purchasingServiceFactory = _purchasingServiceFactory.get();
        object._entitlementService = _entitlementService.get();
        object._renditionUtils = _renditionUtils.get();
        object._distributionService = _distributionService.get();
        object._folioFactory = _folioFactory.get();
        object._settingsService = _settingsService.get();
        // Runs after the subclass fields are set, so the Operation fields are filled last on the
        // same object.
        supertype.injectMembers(object);
    }

}
