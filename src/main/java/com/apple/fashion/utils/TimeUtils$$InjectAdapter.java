/*
 * Dagger binding that provides the singleton TimeUtils through its no-argument constructor; it has
 * no dependencies.
 */
package com.apple.fashion.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class TimeUtils$$InjectAdapter extends Binding<TimeUtils> implements Provider<TimeUtils> {
  public TimeUtils$$InjectAdapter() {
    super("com.apple.fashion.utils.TimeUtils", "members/com.apple.fashion.utils.TimeUtils", true, TimeUtils.class);
  }

  @Override
  public TimeUtils get() {
    return new TimeUtils();
  }

}
