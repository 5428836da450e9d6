/*
 * Binds AuthenticationFragment into the Dagger graph. attach resolves six dependency bindings by
 * their class-name keys, getDependencies reports them so the graph can be checked, and
 * injectMembers copies each resolved instance into the fragment's package-private fields. attach
 * must run before get or injectMembers, because the binding fields stay null until then. get
 * builds a fresh fragment and injects it, while injectMembers alone serves an existing fragment,
 * such as the one AuthenticationFragment.onAttach passes to the application graph.
 */
package com.apple.fashion.auth;

import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.utils.ExternalIntentHandler;
import com.apple.fashion.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A per-type injection binding used by the dagger object graph.
 */
public final class AuthenticationFragment$$InjectAdapter extends Binding<AuthenticationFragment> implements MembersInjector<AuthenticationFragment>, Provider<AuthenticationFragment> {

    private Binding<LibraryModel> _libraryModel;
    private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
    private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<ExternalIntentHandler> _externalIntentHandler;

    public AuthenticationFragment$$InjectAdapter() {
        // The false flag means the fragment is not a singleton, so each get call creates a new
        // fragment.
        super("com.apple.fashion.auth.AuthenticationFragment", "members/com.apple.fashion.auth.AuthenticationFragment", false, AuthenticationFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each binding is requested by the fully qualified name of its type, with
        // AuthenticationFragment named as the class that requires it.
        _libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.apple.fashion.library.model.LibraryModel", AuthenticationFragment.class);
        _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>)linker.requestBinding("com.apple.fashion.auth.AuthenticationHandlerFactory", AuthenticationFragment.class);
        _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>)linker.requestBinding("com.apple.fashion.auth.AuthProgressDialogFactory", AuthenticationFragment.class);
        _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.apple.fashion.utils.NetworkUtils", AuthenticationFragment.class);
        _settingsService = (Binding<SettingsService>)linker.requestBinding("com.apple.fashion.configuration.SettingsService", AuthenticationFragment.class);
        _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("com.apple.fashion.utils.ExternalIntentHandler", AuthenticationFragment.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectedMembers, Set<Binding<?>> injectedMembers2) {
        // Only the second set is filled because all six are field dependencies; the fragment's
        // constructor takes no injected parameters.
        injectedMembers2.add(_libraryModel);
        injectedMembers2.add(_authenticationHandlerFactory);
        injectedMembers2.add(_authProgressDialogFactory);
        injectedMembers2.add(_networkUtils);
        injectedMembers2.add(_settingsService);
        injectedMembers2.add(_externalIntentHandler);
    }

    @Override
    public AuthenticationFragment get() {
        AuthenticationFragment result = new AuthenticationFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(AuthenticationFragment object) {
        // Each field receives whatever its linked binding provides; the two factory types are
        // @Singleton, so every injected fragment shares the same factory instances.
        object._libraryModel = _libraryModel.get();
        object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
        object._authProgressDialogFactory = _authProgressDialogFactory.get();
        object._networkUtils = _networkUtils.get();
        object._settingsService = _settingsService.get();
        object._externalIntentHandler = _externalIntentHandler.get();
    }
}
