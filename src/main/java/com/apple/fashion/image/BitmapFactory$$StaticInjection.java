/*
 * Fills BitmapFactory's static _deviceUtils field. attach looks up the DeviceUtils binding, and
 * inject, which needs attach to have run first, copies its value into the field that every
 * instance shares.
 */
package com.apple.fashion.image;

import com.apple.fashion.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code StaticInjection} of {@link com.apple.fashion.image.BitmapFactory}.
 */
public final class BitmapFactory$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;

  public BitmapFactory$$StaticInjection() {
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.apple.fashion.utils.DeviceUtils", BitmapFactory.class);
  }

  @Override
  public void inject() {
    BitmapFactory._deviceUtils = _deviceUtils.get();
  }
}
