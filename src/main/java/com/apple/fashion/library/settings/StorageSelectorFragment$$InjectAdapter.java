package com.apple.fashion.library.settings;

import com.apple.fashion.utils.FileUtils;
import com.apple.fashion.utils.PreferencesService;
import com.apple.fashion.utils.StorageUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A JIT Binding Adapter for {@link com.apple.fashion.library.settings.StorageSelectorFragment}.
 *
 * Injects its parent and gets Provider bindings for its dependencies.
 */
public final class StorageSelectorFragment$$InjectAdapter extends Binding<StorageSelectorFragment> implements MembersInjector<StorageSelectorFragment>, Provider<StorageSelectorFragment> {
  /**
   * The fragment's injected fields are package-private, which lets this adapter in the same
   * package assign them directly.
   */
  private Binding<BackgroundExecutor> _executor;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<PreferencesService> _preferencesService;

  public StorageSelectorFragment$$InjectAdapter() {
    // Arguments are the provider key, the members-injection key, false for not a singleton, and
    // the requiring class. Each get() therefore builds a new fragment.
    super("com.apple.fashion.library.settings.StorageSelectorFragment", "members/com.apple.fashion.library.settings.StorageSelectorFragment", false, StorageSelectorFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    // Keys are fully qualified class names and must match the keys under which the graph provides
    // these types.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.apple.fashion.utils.concurrent.BackgroundExecutor", StorageSelectorFragment.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.apple.fashion.utils.StorageUtils", StorageSelectorFragment.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.apple.fashion.utils.FileUtils", StorageSelectorFragment.class);
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.apple.fashion.utils.PreferencesService", StorageSelectorFragment.class);
  }

  /**
   * Used internally to collect dependencies. Returned set contain the
   * dependencies this adapter needs, for either creating new instances
   * or injecting the fields/methods of existing instances.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four dependencies are field injections, so they go into injectMembersBindings.
    // getBindings is left empty because the constructor takes no arguments.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_preferencesService);
  }

  /**
   * The no-arg constructor already injects through the application graph. injectMembers then
   * assigns every field a second time from these bindings.
   */
  @Override public StorageSelectorFragment get() {
    StorageSelectorFragment result = new StorageSelectorFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Uses the bindings created from attach/getDependencies to set the
   * fields and methods of an existing or new instance of the class this
   * is an adapter for.
   */
  @Override public void injectMembers(StorageSelectorFragment object) {
    object._executor = _executor.get();
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
    object._preferencesService = _preferencesService.get();
  }
}
