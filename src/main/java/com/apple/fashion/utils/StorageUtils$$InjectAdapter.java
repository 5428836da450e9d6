/*
 * Dagger binding that builds StorageUtils and fills its injected fields. The linker calls attach
 * first, which looks up seven dependency bindings by key. getDependencies then reports them in two
 * sets: four feed the constructor and three feed fields. get calls the constructor with the first
 * four and then runs injectMembers for the other three.
 */
package com.apple.fashion.utils;

import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class StorageUtils$$InjectAdapter extends Binding<StorageUtils> implements MembersInjector<StorageUtils>, Provider<StorageUtils> {
  private Binding<SharedPreferencesFactory> sharedPreferencesFactory;
  private Binding<BackgroundExecutor> backgroundExecutor;
  private Binding<SignalFactory> signalFactory;
  private Binding<ActivityLifecycleService> activityLifecycleService;
  private Binding<DeviceUtils> deviceUtils;
  private Binding<FileUtils> fileUtils;
  private Binding<StorageLocationFactory> storageLocationFactory;

  public StorageUtils$$InjectAdapter() {
    // The first key provides the instance and the second injects its members; true marks the
    // binding as a singleton, which matches the @Singleton on StorageUtils.
    super("com.apple.fashion.utils.StorageUtils", "members/com.apple.fashion.utils.StorageUtils", true, StorageUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // attach must run before get or injectMembers, because each Binding field stays null until
    // this lookup assigns it.
    sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.apple.fashion.utils.SharedPreferencesFactory", StorageUtils.class);
    backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.apple.fashion.utils.concurrent.BackgroundExecutor", StorageUtils.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.apple.fashion.signal.SignalFactory", StorageUtils.class);
    activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.apple.fashion.utils.ActivityLifecycleService", StorageUtils.class);
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.apple.fashion.utils.DeviceUtils", StorageUtils.class);
    fileUtils = (Binding<FileUtils>) linker.requestBinding("com.apple.fashion.utils.FileUtils", StorageUtils.class);
    storageLocationFactory = (Binding<StorageLocationFactory>) linker.requestBinding("com.apple.fashion.utils.StorageLocationFactory", StorageUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The split here must match the code below: these four are read when get calls the
    // constructor, while the three added to injectMembersBindings are read only by injectMembers.
    getBindings.add(sharedPreferencesFactory);
    getBindings.add(backgroundExecutor);
    getBindings.add(signalFactory);
    getBindings.add(activityLifecycleService);
    injectMembersBindings.add(deviceUtils);
    injectMembersBindings.add(fileUtils);
    injectMembersBindings.add(storageLocationFactory);
  }

  @Override
  public StorageUtils get() {
    // Field injection happens after the constructor returns, so StorageUtils must not use
    // _deviceUtils, _fileUtils or _storageLocationFactory inside its constructor.
    StorageUtils result = new StorageUtils(sharedPreferencesFactory.get(), backgroundExecutor.get(), signalFactory.get(), activityLifecycleService.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(StorageUtils object) {
    object._deviceUtils = deviceUtils.get();
    object._fileUtils = fileUtils.get();
    object._storageLocationFactory = storageLocationFactory.get();
  }

}
