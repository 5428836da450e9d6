/*
 * Dagger binding for BackgroundExecutor: the constructor registers its provide key, its
 * members-injection key, a singleton flag of true and the class, and get() calls the no-argument
 * constructor.
 */
package com.apple.fashion.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor> implements Provider<BackgroundExecutor> {
  public BackgroundExecutor$$InjectAdapter() {
    super("com.apple.fashion.utils.concurrent.BackgroundExecutor", "members/com.apple.fashion.utils.concurrent.BackgroundExecutor", true, com.apple.fashion.utils.concurrent.BackgroundExecutor.class);
  }

  @Override public com.apple.fashion.utils.concurrent.BackgroundExecutor get() {
    return new com.apple.fashion.utils.concurrent.BackgroundExecutor();
  }

}
