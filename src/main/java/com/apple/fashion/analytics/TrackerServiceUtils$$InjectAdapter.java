/*
 * Dagger binding that builds TrackerServiceUtils through its constructor. attach must run first,
 * asking the linker for the AlertUtils and PreferencesService bindings by key. getDependencies
 * then reports both, and get passes their current values to the constructor.
 */
package com.apple.fashion.analytics;

import com.apple.fashion.utils.AlertUtils;
import com.apple.fashion.utils.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code TrackerServiceUtils}'s constructor.
 */
public final class TrackerServiceUtils$$InjectAdapter extends Binding<TrackerServiceUtils>
        implements Provider<TrackerServiceUtils> {
    private Binding<AlertUtils> alertUtils;
    private Binding<PreferencesService> preferenceService;

    public TrackerServiceUtils$$InjectAdapter() {
        // The true flag marks the binding as a singleton, matching the class's Singleton
        // annotation.
        super("com.apple.fashion.analytics.TrackerServiceUtils",
                "members/com.apple.fashion.analytics.TrackerServiceUtils", true,
                TrackerServiceUtils.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.apple.fashion.utils.AlertUtils",
                TrackerServiceUtils.class);
        preferenceService = (Binding<PreferencesService>) linker.requestBinding(
                "com.apple.fashion.utils.PreferencesService", TrackerServiceUtils.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(alertUtils);
        getBindings.add(preferenceService);
    }

    @Override
    public TrackerServiceUtils get() {
        // Calling this before attach fails, since both bindings are still null.
        return new TrackerServiceUtils(alertUtils.get(), preferenceService.get());
    }
}
