/*
 * Dagger binding that provides FileUtils by calling its no-argument constructor; with no injected
 * fields it needs no attach step or members injector, and the true flag requests singleton scope.
 */
package com.apple.fashion.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A java instrumented binding for field injection of FileUtils.
 *
 */
public final class FileUtils$$InjectAdapter extends Binding<FileUtils>
    implements Provider<FileUtils> {

  public FileUtils$$InjectAdapter() {
    super("com.apple.fashion.utils.FileUtils",
        "members/com.apple.fashion.utils.FileUtils",
        true, FileUtils.class);
  }

  @Override
  public FileUtils get() {
    FileUtils objectFileUtils = new FileUtils();
    return objectFileUtils;
  }

}
