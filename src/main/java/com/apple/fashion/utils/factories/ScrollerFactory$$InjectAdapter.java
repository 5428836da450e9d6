/*
 * Dagger binding for ScrollerFactory, with its provide and members-injection keys and a singleton
 * flag of true; get() builds a new ScrollerFactory through the no-argument constructor.
 */
package com.apple.fashion.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory> implements Provider<ScrollerFactory> {
  public ScrollerFactory$$InjectAdapter() {
    super("com.apple.fashion.utils.factories.ScrollerFactory", "members/com.apple.fashion.utils.factories.ScrollerFactory", true, com.apple.fashion.utils.factories.ScrollerFactory.class);
  }

  @Override public com.apple.fashion.utils.factories.ScrollerFactory get() {
    return new com.apple.fashion.utils.factories.ScrollerFactory();
  }

}
