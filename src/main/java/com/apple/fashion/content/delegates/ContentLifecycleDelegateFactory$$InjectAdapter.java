/*
 * Injection binding that supplies ContentLifecycleDelegateFactory to a Dagger graph by calling its
 * no-argument constructor.
 */
package com.apple.fashion.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code @Singleton ContentLifecycleDelegateFactory}
 */
public final class ContentLifecycleDelegateFactory$$InjectAdapter extends Binding<ContentLifecycleDelegateFactory>
    implements Provider<ContentLifecycleDelegateFactory> {
  public ContentLifecycleDelegateFactory$$InjectAdapter() {
    // Passes the provider key, the members key, the singleton flag true and the class.
    super("com.apple.fashion.content.delegates.ContentLifecycleDelegateFactory", "members/com.apple.fashion.content.delegates.ContentLifecycleDelegateFactory", true, ContentLifecycleDelegateFactory.class);
  }

  @Override public ContentLifecycleDelegateFactory get() {
    // Builds a new factory on each call; the factory holds no state.
    return new ContentLifecycleDelegateFactory();
  }
}
