/*
 * Dagger binding that supplies PurchasingServiceFactory. attach looks up the SettingsService and
 * LoggingService bindings through the Linker, and getDependencies reports them as
 * members-injection dependencies. get builds the factory with its no-argument constructor and
 * fills both fields through injectMembers. attach must run before get or injectMembers, because
 * both read the bindings that attach stores.
 */
package com.apple.fashion.purchasing;

import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PurchasingServiceFactory$$InjectAdapter extends Binding<PurchasingServiceFactory>
implements MembersInjector<PurchasingServiceFactory>, Provider<PurchasingServiceFactory> {
    private Binding<SettingsService> _settingsService;
    private Binding<LoggingService> _loggingService;

    public PurchasingServiceFactory$$InjectAdapter() {
        // The first key is the provider key and the second the members-injection key; true marks
        // the binding as singleton-scoped.
        super("com.apple.fashion.purchasing.PurchasingServiceFactory", "members/com.apple.fashion.purchasing.PurchasingServiceFactory", true, PurchasingServiceFactory.class);
    }
    @Override
    public void attach(Linker linker) {
        this._settingsService = (Binding<SettingsService>) linker.requestBinding("com.apple.fashion.configuration.SettingsService", PurchasingServiceFactory.class);
        this._loggingService = (Binding<LoggingService>) linker.requestBinding("com.apple.fashion.logging.LoggingService", PurchasingServiceFactory.class);
    }
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this._settingsService);
        injectMembersBindings.add(this._loggingService);
    }
    @Override
    public PurchasingServiceFactory get() {
        PurchasingServiceFactory result = new PurchasingServiceFactory();
        injectMembers(result);
        return result;
    }
    @Override
    public void injectMembers(PurchasingServiceFactory object) {
        // The fields are package-visible and assigned directly, so this class must stay in the
        // same package as PurchasingServiceFactory.
        object._settingsService = this._settingsService.get();
        object._loggingService = this._loggingService.get();
    }
}
