package com.apple.fashion.utils;

import android.content.res.Resources;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<DeviceUtils>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the annotated constructor {@link DeviceUtils#DeviceUtils()}.
 * </ul>
 *
 * @see DeviceUtils#DeviceUtils()
 * @generated
 */
public final class DeviceUtils$$InjectAdapter extends Binding<DeviceUtils>
    implements Provider<DeviceUtils>, MembersInjector<DeviceUtils> {

  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<Resources> _resources;

  public DeviceUtils$$InjectAdapter() {
    super("com.apple.fashion.utils.DeviceUtils", "members/com.apple.fashion.utils.DeviceUtils", true, DeviceUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.apple.fashion.utils.SharedPreferencesFactory", DeviceUtils.class);
    _resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", DeviceUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_resources);
  }

  @Override
  public DeviceUtils get() {
    DeviceUtils result = new DeviceUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DeviceUtils object) {
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._resources = _resources.get();
  }

}
