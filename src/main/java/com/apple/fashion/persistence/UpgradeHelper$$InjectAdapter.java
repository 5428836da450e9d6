/*
 * Dagger wiring for UpgradeHelper: the adapter lets the object graph build an UpgradeHelper and
 * fill its four injected fields. attach must run first, because it resolves a binding for each
 * dependency through the Linker. getDependencies then reports those bindings to the graph as
 * member-injection dependencies. get creates the helper with its no-argument constructor and hands
 * it to injectMembers, which pulls one instance from each resolved binding into the matching
 * package-visible field.
 */
package com.apple.fashion.persistence;

import com.apple.fashion.entitlement.EntitlementService;
import com.apple.fashion.utils.FileUtils;
import com.apple.fashion.utils.SharedPreferencesFactory;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * The Class UpgradeHelper$$InjectAdapter.
 */
public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper>
        implements
            MembersInjector<UpgradeHelper>,
            Provider<UpgradeHelper>
{

    /** The _shared preferences factory. */
    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;

    /** The _entitlement service. */
    private Binding<EntitlementService> _entitlementService;

    /** The _file utils. */
    private Binding<FileUtils> _fileUtils;

    /** The _background executor. */
    private Binding<BackgroundExecutor> _backgroundExecutor;

    /**
     * Instantiates a new upgrade helper inject adapter.
     */
    public UpgradeHelper$$InjectAdapter()
    {
        // The arguments are the provide key, the members key, a singleton flag of true, and the
        // class that requires the binding.
        super("com.apple.fashion.persistence.UpgradeHelper", "members/com.apple.fashion.persistence.UpgradeHelper", true,
                UpgradeHelper.class);
    }

    /*
     * (non-Javadoc)
     * 
     * @see dagger.internal.Binding#attach(dagger.internal.Linker)
     */
    @Override
    public void attach(Linker linker)
    {
        // Each dependency is looked up by its fully qualified type name as the key. The cast is
        // unchecked, so a key that names the wrong type surfaces only when the field is assigned.
        _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.apple.fashion.utils.SharedPreferencesFactory",
                UpgradeHelper.class);

        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.apple.fashion.entitlement.EntitlementService",
                UpgradeHelper.class);

        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.apple.fashion.utils.FileUtils",
                UpgradeHelper.class);

        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.apple.fashion.utils.concurrent.BackgroundExecutor",
                UpgradeHelper.class);
    }

    /*
     * (non-Javadoc)
     * 
     * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // All four bindings go into the members set and none into the get set, because they fill
        // fields rather than constructor parameters.
        injectMembersBindings.add(_sharedPreferencesFactory);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_backgroundExecutor);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.inject.Provider#get()
     */
    @Override
    public UpgradeHelper get()
    {
        // get builds a fresh object on every call; the singleton flag passed to super is what lets
        // the graph reuse it.
        UpgradeHelper result = new UpgradeHelper();
        injectMembers(result);
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see dagger.MembersInjector#injectMembers(java.lang.Object)
     */
    @Override
    public void injectMembers(UpgradeHelper object)
    {
        // This throws a NullPointerException if attach has not yet filled the binding fields.
        object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
        object._entitlementService = _entitlementService.get();
        object._fileUtils = _fileUtils.get();
        object._backgroundExecutor = _backgroundExecutor.get();
    }

}
