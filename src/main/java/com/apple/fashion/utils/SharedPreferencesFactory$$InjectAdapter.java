/*
 * Gives Dagger a singleton provider of SharedPreferencesFactory. get only calls the no-argument
 * constructor, since nothing is injected into it.
 */
package com.apple.fashion.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SharedPreferencesFactory$$InjectAdapter extends Binding<SharedPreferencesFactory>
 implements Provider<SharedPreferencesFactory> {

  public SharedPreferencesFactory$$InjectAdapter() {
    super("com.apple.fashion.utils.SharedPreferencesFactory", "members/com.apple.fashion.utils.SharedPreferencesFactory", true, SharedPreferencesFactory.class);
  }
  @Override
  public SharedPreferencesFactory get() {
    SharedPreferencesFactory result = new SharedPreferencesFactory();
    return result;
  }
}
