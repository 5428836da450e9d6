/*
 * Binds the singleton AuthenticationHandlerFactory into the Dagger graph: attach resolves its one
 * LibraryModel binding, getDependencies lists that binding as a field dependency, and get builds
 * the factory and fills its field. attach must run before get or injectMembers, because the
 * binding field stays null until linking.
 */
package com.apple.fashion.auth;

import com.apple.fashion.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A per-type injection binding used by the dagger object graph.
 */
public final class AuthenticationHandlerFactory$$InjectAdapter extends Binding<AuthenticationHandlerFactory> implements MembersInjector<AuthenticationHandlerFactory>, Provider<AuthenticationHandlerFactory> {

    private Binding<LibraryModel> _libraryModel;

    public AuthenticationHandlerFactory$$InjectAdapter() {
        // The true flag marks this binding as a singleton, matching @Singleton on the factory, so
        // the graph shares one instance.
        super("com.apple.fashion.auth.AuthenticationHandlerFactory", "members/com.apple.fashion.auth.AuthenticationHandlerFactory", true, AuthenticationHandlerFactory.class);
    }

    @Override
    public void attach(Linker linker) {
        _libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.apple.fashion.library.model.LibraryModel", AuthenticationHandlerFactory.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectedMembers, Set<Binding<?>> injectedMembers2) {
        injectedMembers2.add(_libraryModel);
    }

    @Override
    public AuthenticationHandlerFactory get() {
        AuthenticationHandlerFactory result = new AuthenticationHandlerFactory();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(AuthenticationHandlerFactory object) {
        object._libraryModel = _libraryModel.get();
    }
}
