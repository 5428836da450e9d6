/*
 * Dagger binding for StreamFactory, keyed by its provide and members-injection keys with the
 * singleton flag true; get() returns a new StreamFactory from its no-argument constructor.
 */
package com.apple.fashion.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory> implements Provider<StreamFactory> {
  public StreamFactory$$InjectAdapter() {
    super("com.apple.fashion.utils.factories.StreamFactory", "members/com.apple.fashion.utils.factories.StreamFactory", true, com.apple.fashion.utils.factories.StreamFactory.class);
  }

  @Override public com.apple.fashion.utils.factories.StreamFactory get() {
    return new com.apple.fashion.utils.factories.StreamFactory();
  }

}
