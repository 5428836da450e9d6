/*
 * Supplies NotificationHelper to the Dagger graph, building it through its no-argument constructor
 * with no dependencies to link.
 */
package com.apple.fashion.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binder} of some application's dependencies.
 */
public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper> implements Provider<NotificationHelper> {

  public NotificationHelper$$InjectAdapter() {
    super("com.apple.fashion.utils.NotificationHelper", "members/com.apple.fashion.utils.NotificationHelper", true, NotificationHelper.class);
  }

  @Override
  public NotificationHelper get() {
    return new NotificationHelper();
  }

}
