/*
 * Supplies LocalSettingsReader to Dagger: attach resolves the Context binding, getDependencies
 * reports it, and get builds a reader from it, so attach must come first.
 */
package com.apple.fashion.configuration;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LocalSettingsReader$$InjectAdapter extends Binding<LocalSettingsReader> implements Provider<LocalSettingsReader> {
    private Binding<Context> context;

    public LocalSettingsReader$$InjectAdapter() {
        super("com.apple.fashion.configuration.LocalSettingsReader", "members/com.apple.fashion.configuration.LocalSettingsReader", true,
                LocalSettingsReader.class);
    }

    @Override
    public void attach(Linker linker) {
        context = (Binding<Context>) linker.requestBinding("android.content.Context", LocalSettingsReader.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(context);
    }

    @Override
    public LocalSettingsReader get() {
        // Each call constructs a new reader; the singleton flag given to super is what lets one
        // instance be reused.
        return new LocalSettingsReader(context.get());
    }
}
