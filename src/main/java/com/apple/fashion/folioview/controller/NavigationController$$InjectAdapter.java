/*
 * Dagger adapter that builds NavigationController and fills its four injected fields. The linker
 * calls attach first to resolve a binding for each field type. getDependencies then reports those
 * bindings as member-injection dependencies. get and injectMembers read from those bindings, so
 * they only work after attach has run.
 */
package com.apple.fashion.folioview.controller;

import com.apple.fashion.folioview.model.FolioViewModel;
import com.apple.fashion.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for the {@link NavigationController}.
 */
public final class NavigationController$$InjectAdapter
        extends
        Binding<NavigationController>
        implements
        MembersInjector<NavigationController>,
        Provider<NavigationController> {
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<FolioViewModel> _folioViewModel;
    private Binding<FolioViewUtils> _folioViewUtils;

    public NavigationController$$InjectAdapter() {
        // The true flag marks the binding as singleton, which matches the @Singleton annotation on
        // NavigationController.
        super("com.apple.fashion.folioview.controller.NavigationController", "members/com.apple.fashion.folioview.controller.NavigationController", true, NavigationController.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each key is the fully qualified type name. Until this runs, all four fields are null and
        // injectMembers would throw NullPointerException.
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.apple.fashion.folioview.controller.FolioViewUtils", NavigationController.class);
        _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.apple.fashion.folioview.model.FolioViewModel", NavigationController.class);
        _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.apple.fashion.folioview.controller.ViewControllerFactory", NavigationController.class);
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.apple.fashion.utils.ExternalIntentHandler", NavigationController.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four go into injectMembersBindings and none into getBindings, because the
        // constructor takes no arguments and the fields are the only dependencies.
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_folioViewModel);
        injectMembersBindings.add(_controllerFactory);
        injectMembersBindings.add(_externalIntentHandler);
    }

    @Override
    public NavigationController get() {
        NavigationController result = new NavigationController();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(NavigationController object) {
        // This direct assignment works because the target fields are package-private and this
        // adapter is in the same package.
        object._folioViewUtils = _folioViewUtils.get();
        object._folioViewModel = _folioViewModel.get();
        object._controllerFactory = _controllerFactory.get();
        object._externalIntentHandler = _externalIntentHandler.get();
    }
}
