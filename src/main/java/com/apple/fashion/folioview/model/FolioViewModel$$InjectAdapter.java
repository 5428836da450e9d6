/*
 * Dagger provider binding that builds a FolioViewModel through its injected constructor. attach
 * resolves the OverlayBindingActionService and SignalFactory bindings, getDependencies lists both
 * as get-time dependencies, and get passes their current values to the constructor. attach must
 * run first, or both binding fields are still null.
 */
package com.apple.fashion.folioview.model;

import com.apple.fashion.content.overlays.binding.OverlayBindingActionService;
import com.apple.fashion.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.apple.fashion.folioview.model.FolioViewModel}.
 */
public final class FolioViewModel$$InjectAdapter extends Binding<FolioViewModel> implements Provider<FolioViewModel> {
  private Binding<OverlayBindingActionService> bindingService;
  private Binding<SignalFactory> signalFactory;

  public FolioViewModel$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching the @Singleton annotation on
    // the class.
    super("com.apple.fashion.folioview.model.FolioViewModel", "members/com.apple.fashion.folioview.model.FolioViewModel", true, FolioViewModel.class);
  }

  @Override
  public void attach(Linker linker) {
    bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding("com.apple.fashion.content.overlays.binding.OverlayBindingActionService", FolioViewModel.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.apple.fashion.signal.SignalFactory", FolioViewModel.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(bindingService);
    getBindings.add(signalFactory);
  }

  @Override
  public FolioViewModel get() {
    FolioViewModel result = new FolioViewModel(bindingService.get(), signalFactory.get());
    return result;
  }

}
