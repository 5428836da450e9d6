package com.apple.fashion.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<BitmapUtils>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the annotated constructor {@link BitmapUtils#BitmapUtils()}.
 * </ul>
 *
 * @see BitmapUtils#BitmapUtils()
 * @generated
 */
public final class BitmapUtils$$InjectAdapter extends Binding<BitmapUtils>
    implements Provider<BitmapUtils> {

  public BitmapUtils$$InjectAdapter() {
    super("com.apple.fashion.utils.BitmapUtils", "members/com.apple.fashion.utils.BitmapUtils", true, BitmapUtils.class);
  }

  @Override
  public BitmapUtils get() {
    return new BitmapUtils();
  }

}
