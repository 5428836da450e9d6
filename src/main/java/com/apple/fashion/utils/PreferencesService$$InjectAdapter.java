/*
 * Supplies PreferencesService to the Dagger graph. attach resolves the SharedPreferencesFactory
 * binding by key, getDependencies reports it, and get constructs the service from it. attach must
 * run before get.
 */
package com.apple.fashion.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of some application's dependencies.
 */
public final class PreferencesService$$InjectAdapter extends Binding<PreferencesService> implements Provider<PreferencesService> {
  private Binding<SharedPreferencesFactory> sharedPreferencesFactory;

  public PreferencesService$$InjectAdapter() {
    super("com.apple.fashion.utils.PreferencesService", "members/com.apple.fashion.utils.PreferencesService", true, PreferencesService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.apple.fashion.utils.SharedPreferencesFactory", PreferencesService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(sharedPreferencesFactory);
  }

  @Override
  public PreferencesService get() {
    // Each call builds a new instance from the factory binding's current value.
    return new PreferencesService(sharedPreferencesFactory.get());
  }

}
