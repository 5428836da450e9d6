/*
 * Dagger binding that supplies FolioViewUtils by calling its no-argument constructor. The key
 * strings name the class and its members binding, and the true flag marks it as a singleton.
 */
package com.apple.fashion.folioview.controller;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class FolioViewUtils$$InjectAdapter extends Binding<FolioViewUtils>
    implements Provider<FolioViewUtils> {

  public FolioViewUtils$$InjectAdapter() {
    super("com.apple.fashion.folioview.controller.FolioViewUtils", "members/com.apple.fashion.folioview.controller.FolioViewUtils", true, FolioViewUtils.class);
  }

  @Override
  public FolioViewUtils get() {
    FolioViewUtils result = new FolioViewUtils();
    return result;
  }
}
