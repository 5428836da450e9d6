/*
 * Supplies ConfigService instances to Dagger: attach resolves bindings for the XML parser and HTTP
 * utility, getDependencies reports both so the graph can check them, and get builds a service from
 * their current values. attach must run before get, or the binding fields are still null.
 */
package com.apple.fashion.configuration;

import com.apple.fashion.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger adapter for the ConfigService.
 * 
 */
public final class ConfigService$$InjectAdapter extends Binding<ConfigService> implements Provider<ConfigService> {
    private Binding<ConfigXmlParser> configParser;
    private Binding<HttpUtils> httpUtils;

    public ConfigService$$InjectAdapter() {
        // The third argument marks this binding as a singleton, matching the service's @Singleton
        // scope.
        super("com.apple.fashion.configuration.ConfigService", "members/com.apple.fashion.configuration.ConfigService", true,
                ConfigService.class);
    }

    
    @Override
   public void attach(Linker linker) {
        configParser = (Binding<ConfigXmlParser>) linker.requestBinding("com.apple.fashion.configuration.ConfigXmlParser",
                ConfigService.class);
        httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.apple.fashion.utils.HttpUtils", ConfigService.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(configParser);
        getBindings.add(httpUtils);
    }

    @Override
    public ConfigService get() {
        // Only constructor injection is used here.
        return new ConfigService(configParser.get(), httpUtils.get());
    }
}
