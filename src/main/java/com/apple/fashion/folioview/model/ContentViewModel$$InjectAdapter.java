/*
 * Dagger members-injection binding that fills the injected SignalFactory field of a
 * ContentViewModel. attach looks up the SignalFactory binding through the linker, getDependencies
 * reports it as a members dependency, and injectMembers copies its value into the object. attach
 * must run before injectMembers, or _signalFactory is still null there.
 */
package com.apple.fashion.folioview.model;

import com.apple.fashion.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of {@code com.apple.fashion.folioview.model.ContentViewModel}.
 */
public final class ContentViewModel$$InjectAdapter extends Binding<ContentViewModel> implements MembersInjector<ContentViewModel> {
  private Binding<SignalFactory> _signalFactory;

  public ContentViewModel$$InjectAdapter() {
    // A null provide key with only a members key means this binding injects fields but never
    // constructs the class; false marks it as not a singleton.
    super(null, "members/com.apple.fashion.folioview.model.ContentViewModel", false, ContentViewModel.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.apple.fashion.signal.SignalFactory", ContentViewModel.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
  }

  @Override
  public void injectMembers(ContentViewModel object) {
    object._signalFactory = _signalFactory.get();
  }

}
