package com.apple.fashion.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Provider for ViewFactory. It is flagged singleton, and get() calls the no-arg constructor.
 */
public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory> implements Provider<ViewFactory> {
  public ViewFactory$$InjectAdapter() {
    super("com.apple.fashion.utils.factories.ViewFactory", "members/com.apple.fashion.utils.factories.ViewFactory", true, com.apple.fashion.utils.factories.ViewFactory.class);
  }

  @Override public com.apple.fashion.utils.factories.ViewFactory get() {
    return new com.apple.fashion.utils.factories.ViewFactory();
  }

}
