/*
 * Dagger static injection for FolioViewUtils. attach asks the linker for the DeviceUtils binding,
 * and inject, which must follow attach, stores the provided instance in the static _deviceUtils
 * field that orientation lookups read.
 */
package com.apple.fashion.folioview.controller;

import com.apple.fashion.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class FolioViewUtils$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.apple.fashion.utils.DeviceUtils", FolioViewUtils.class);
  }

  @Override
  public void inject() {
    FolioViewUtils._deviceUtils = _deviceUtils.get();
  }
}
