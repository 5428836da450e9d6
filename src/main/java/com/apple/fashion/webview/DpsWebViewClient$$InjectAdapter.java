/*
 * Wires the two injected collaborators of DpsWebViewClient through Dagger. attach looks up the
 * bindings for NetworkUtils and NavigationController, getDependencies reports them so the graph
 * can check and link them, and get or injectMembers copies their instances into the client's
 * package-private fields. attach must run before get or injectMembers, because both read the
 * binding fields it fills.
 */
package com.apple.fashion.webview;

import com.apple.fashion.folioview.controller.NavigationController;
import com.apple.fashion.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Auto-generated class by dagger to handle injecting utilities required by {@link DpsWebViewClient}.
 */
public final class DpsWebViewClient$$InjectAdapter extends Binding<DpsWebViewClient> implements MembersInjector<DpsWebViewClient>, Provider<DpsWebViewClient> {
    private Binding<NetworkUtils> _networkUtils;
    private Binding<NavigationController> _navigationController;

    public DpsWebViewClient$$InjectAdapter() {
        // Registers under both the provide key and the members key, with the singleton flag false,
        // so each get call builds a new client.
        super("com.apple.fashion.webview.DpsWebViewClient", "members/com.apple.fashion.webview.DpsWebViewClient", false, DpsWebViewClient.class);
    }

    @Override
    public void attach(Linker linker) {
        _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.apple.fashion.utils.NetworkUtils", DpsWebViewClient.class);
        _navigationController = (Binding<NavigationController>)linker.requestBinding("com.apple.fashion.folioview.controller.NavigationController", DpsWebViewClient.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_navigationController);
    }

    @Override
    public DpsWebViewClient get() {
        DpsWebViewClient result = new DpsWebViewClient();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(DpsWebViewClient object) {
        object._networkUtils = _networkUtils.get();
        object._navigationController = _navigationController.get();
    }
}
