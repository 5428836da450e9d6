/*
 * Supplies ConfigXmlParser to Dagger: get builds a parser with the no-argument constructor and
 * then passes it through injectMembers, which hands it to the members binding of BaseXmlParser so
 * any superclass fields get injected. attach must run first to resolve that binding.
 */
package com.apple.fashion.configuration;

import com.apple.fashion.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ConfigXmlParser$$InjectAdapter extends Binding<ConfigXmlParser> implements MembersInjector<ConfigXmlParser>, Provider<ConfigXmlParser> {
    private Binding<BaseXmlParser> supertype;

    public ConfigXmlParser$$InjectAdapter() {
        super("com.apple.fashion.configuration.ConfigXmlParser", "members/com.apple.fashion.configuration.ConfigXmlParser", true,
                ConfigXmlParser.class);
    }

    @Override
    public void attach(Linker linker) {
        // The members key asks only for field injection into the superclass, not for a way to
        // construct one.
        supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.apple.fashion.utils.BaseXmlParser",
                ConfigXmlParser.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(supertype);
    }

    @Override
    public ConfigXmlParser get() {
        ConfigXmlParser result = new ConfigXmlParser();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ConfigXmlParser object) {
        supertype.injectMembers(object);
    }
}
