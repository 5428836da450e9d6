/*
 * Dagger binding for ThreadUtils, registered under its provide key and members-injection key with
 * the singleton flag true; get() returns a new instance from the no-argument constructor.
 */
package com.apple.fashion.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils> implements Provider<ThreadUtils> {
  public ThreadUtils$$InjectAdapter() {
    super("com.apple.fashion.utils.concurrent.ThreadUtils", "members/com.apple.fashion.utils.concurrent.ThreadUtils", true, com.apple.fashion.utils.concurrent.ThreadUtils.class);
  }

  @Override public com.apple.fashion.utils.concurrent.ThreadUtils get() {
    return new com.apple.fashion.utils.concurrent.ThreadUtils();
  }

}
