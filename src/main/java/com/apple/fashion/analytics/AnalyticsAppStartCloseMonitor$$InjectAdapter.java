/*
 * Builds and fills AnalyticsAppStartCloseMonitor instances for the Dagger graph. The linker first
 * calls attach to resolve the SharedPreferencesFactory binding, and getDependencies reports that
 * binding. get then creates a monitor with the no-argument constructor and passes it to
 * injectMembers, which copies the resolved factory into the monitor's package-visible field.
 */
package com.apple.fashion.analytics;

import com.apple.fashion.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code MembersInjector} to handle dependency injection of
 * {@code AnalyticsAppStartCloseMonitor}.
 */
public final class AnalyticsAppStartCloseMonitor$$InjectAdapter extends Binding<AnalyticsAppStartCloseMonitor> implements MembersInjector<AnalyticsAppStartCloseMonitor>, Provider<AnalyticsAppStartCloseMonitor>
{
    //////////////////
    // Private Fields
    //////////////////
    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;


    ////////////////////////////////////
    // Public Construction/Destruction
    ////////////////////////////////////
    public AnalyticsAppStartCloseMonitor$$InjectAdapter()
    {
        // The first key is the one the type is provided under, and the members/ key covers field
        // injection only; true marks the binding as a singleton, and the class is recorded as the
        // requirer.
        super("com.apple.fashion.analytics.AnalyticsAppStartCloseMonitor", "members/com.apple.fashion.analytics.AnalyticsAppStartCloseMonitor", true,
                AnalyticsAppStartCloseMonitor.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        // The field stays null until this runs, so get and injectMembers rely on attach having
        // been called first.
        _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.apple.fashion.utils.SharedPreferencesFactory", AnalyticsAppStartCloseMonitor.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void getDependencies(Set<Binding<?>> injections, Set<Binding<?>> dependencies)
    {
        dependencies.add(_sharedPreferencesFactory);
    }

    @Override
    public AnalyticsAppStartCloseMonitor get()
    {
        AnalyticsAppStartCloseMonitor membersInjectee = new AnalyticsAppStartCloseMonitor();
        injectMembers(membersInjectee);
        return membersInjectee;
    }

    @Override
    public void injectMembers(AnalyticsAppStartCloseMonitor instance)
    {
        instance._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    }
}
