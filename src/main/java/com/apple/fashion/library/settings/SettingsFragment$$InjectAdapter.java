/*
 * Dagger binding that creates and fills a SettingsFragment. attach looks up the three bindings by
 * key through the linker, and getDependencies reports them as member-injection dependencies. get
 * builds the fragment and hands it to injectMembers, which copies one value from each binding into
 * its package-private field. attach must run first, because the three binding fields stay null
 * until it does.
 */
package com.apple.fashion.library.settings;

import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.utils.FileUtils;
import com.apple.fashion.utils.StorageUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger InjectAdapter
 */
public final class SettingsFragment$$InjectAdapter  extends Binding<SettingsFragment> implements MembersInjector<SettingsFragment>, Provider<SettingsFragment> {
  private Binding<SettingsService> _settingsService;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;

  public SettingsFragment$$InjectAdapter() {
    // The first two arguments are the provide key and the members key. false marks the binding as
    // not a singleton, so each get() builds a new fragment.
    super("com.apple.fashion.library.settings.SettingsFragment", "members/com.apple.fashion.library.settings.SettingsFragment", false, SettingsFragment.class);
  }
  
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.apple.fashion.configuration.SettingsService", SettingsFragment.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.apple.fashion.utils.StorageUtils", SettingsFragment.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.apple.fashion.utils.FileUtils", SettingsFragment.class);
  }
  
  /**
   * Only injectMembersBindings is filled, because the fragment is built with a no-argument
   * constructor and so needs nothing for construction.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
  }
  
  @Override public SettingsFragment get() {
    SettingsFragment result = new SettingsFragment();
    injectMembers(result);
    return result;
  }
  
  @Override public void injectMembers(SettingsFragment object) {
    object._settingsService = _settingsService.get();
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
  }

}
