/*
 * Supplies ViewControllerFactory instances to a Dagger object graph. attach looks up a binding for
 * each of the factory's three injected fields by its key. getDependencies reports those bindings,
 * and get builds a factory with the no-argument constructor and then fills its fields through
 * injectMembers. attach must run before get or injectMembers, because the three binding fields
 * stay null until then.
 */
package com.apple.fashion.folioview.controller;

import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ViewControllerFactory$$InjectAdapter extends Binding<ViewControllerFactory> implements Provider<ViewControllerFactory>, MembersInjector<ViewControllerFactory> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<SettingsService> _settingsService;

  public ViewControllerFactory$$InjectAdapter() {
    // The arguments are the key the factory is provided under, its members-injection key, the
    // singleton flag (true, matching the @Singleton class) and the class that requires the
    // binding.
    super("com.apple.fashion.folioview.controller.ViewControllerFactory", "members/com.apple.fashion.folioview.controller.ViewControllerFactory", true, ViewControllerFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.apple.fashion.signal.SignalFactory", ViewControllerFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.apple.fashion.folioview.controller.FolioViewUtils", ViewControllerFactory.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.apple.fashion.configuration.SettingsService", ViewControllerFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members-injection set and none into the get set, because the factory's
    // constructor takes no arguments and these dependencies reach it only through field injection.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_settingsService);
  }

  @Override
  public ViewControllerFactory get() {
    ViewControllerFactory result = new ViewControllerFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ViewControllerFactory object) {
    // Each binding's get resolves its dependency when injection happens, so the factory receives
    // whatever instance the graph supplies at that moment.
    object._signalFactory = _signalFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._settingsService = _settingsService.get();
  }
}
