/*
 * Gives Dagger a singleton provider of StorageLocationFactory. get only calls the no-argument
 * constructor, since the factory has no injected fields.
 */
package com.apple.fashion.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class StorageLocationFactory$$InjectAdapter extends Binding<StorageLocationFactory>
 implements Provider<StorageLocationFactory> {

  public StorageLocationFactory$$InjectAdapter() {
    super("com.apple.fashion.utils.StorageLocationFactory", "members/com.apple.fashion.utils.StorageLocationFactory", true, StorageLocationFactory.class);
  }
  @Override
  public StorageLocationFactory get() {
    StorageLocationFactory result = new StorageLocationFactory();
    return result;
  }
}
