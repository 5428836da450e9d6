/*
 * Connects BitmapFactory to the Dagger object graph. attach asks the linker for one binding per
 * injected field. getDependencies reports those bindings as members-injection dependencies, and
 * get and injectMembers use them to build or fill an instance. attach must run before the other
 * three methods, because they read the binding fields that attach sets.
 */
package com.apple.fashion.image;

import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.content.MemoryManager;
import com.apple.fashion.folioview.model.FolioViewModel;
import com.apple.fashion.utils.BitmapUtils;
import com.apple.fashion.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@link com.apple.fashion.image.BitmapFactory}.
 */
public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory> implements MembersInjector<BitmapFactory>, Provider<BitmapFactory> {
  /**
   * Each field holds the linker's binding for one dependency of BitmapFactory; all six stay null
   * until attach runs.
   */
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingService;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BitmapPool> _bitmapPool;
  private Binding<FolioViewModel> _model;
  private Binding<MemoryManager> _memoryManager;

  public BitmapFactory$$InjectAdapter() {
    // The first key names the provided type and the second its members-injection key; true marks
    // the binding as singleton, matching the @Singleton on BitmapFactory.
    super("com.apple.fashion.image.BitmapFactory", "members/com.apple.fashion.image.BitmapFactory", true, BitmapFactory.class);
  }

  /**
   * Used internally by Dagger to request the bindings from the linker.
   */
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified class names, and BitmapFactory.class is passed as the class
    // requesting each binding.
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.apple.fashion.utils.FileUtils", BitmapFactory.class);
    _settingService = (Binding<SettingsService>) linker.requestBinding("com.apple.fashion.configuration.SettingsService", BitmapFactory.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.apple.fashion.utils.BitmapUtils", BitmapFactory.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.apple.fashion.image.BitmapPool", BitmapFactory.class);
    _model = (Binding<FolioViewModel>) linker.requestBinding("com.apple.fashion.folioview.model.FolioViewModel", BitmapFactory.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.apple.fashion.content.MemoryManager", BitmapFactory.class);
  }

  /**
   * Used internally by Dagger to collect the members-injection dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six bindings go into the members-injection set and none into getBindings, because
    // BitmapFactory's constructor takes no parameters and every dependency is a field.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingService);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_bitmapPool);
    injectMembersBindings.add(_model);
    injectMembersBindings.add(_memoryManager);
  }

  /**
   * Returns a fully-initialized instance of {@code com.apple.fashion.image.BitmapFactory} as a JIT binding, by creating a new instance and injecting its dependencies.
   */
  @Override
  public BitmapFactory get() {
    // The BitmapFactory constructor already injects itself through the application graph;
    // injectMembers then assigns the same fields again from these bindings.
    BitmapFactory result = new BitmapFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the dependencies of {@code object}.
   */
  @Override
  public void injectMembers(BitmapFactory object) {
    // The fields are package-private in BitmapFactory, so direct assignment works only because
    // this adapter is in the same package.
    object._fileUtils = _fileUtils.get();
    object._settingService = _settingService.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._bitmapPool = _bitmapPool.get();
    object._model = _model.get();
    object._memoryManager = _memoryManager.get();
  }
}
