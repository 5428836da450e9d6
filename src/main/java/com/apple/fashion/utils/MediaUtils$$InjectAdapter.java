/*
 * Dagger binding that provides MediaUtils through its constructor alone, with no field injection.
 * Each constructor call reads the AudioManager from the application context, so that context must
 * already exist.
 */
package com.apple.fashion.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A java instrumented binding for field injection of MediaUtils.
 *
 */
public final class MediaUtils$$InjectAdapter extends Binding<MediaUtils>
    implements Provider<MediaUtils> {

  public MediaUtils$$InjectAdapter() {
    super("com.apple.fashion.utils.MediaUtils",
        "members/com.apple.fashion.utils.MediaUtils",
        true, MediaUtils.class);
  }

  @Override
  public MediaUtils get() {
    MediaUtils objectMediaUtils = new MediaUtils();
    return objectMediaUtils;
  }

}
