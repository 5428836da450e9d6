/*
 * Performs field injection for CoverGridView through Dagger. The null provide key means the graph
 * never constructs the view; it only fills the four service fields when the view's constructors
 * call inject on the application graph. attach looks up each binding by key, getDependencies
 * reports all four for member injection so the linker can validate them, and injectMembers assigns
 * them. No superclass binding is requested, so only the four fields declared on CoverGridView are
 * filled.
 */
package com.apple.fashion.library;

import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.utils.AssetUtils;
import com.apple.fashion.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binder for com.apple.fashion.library.CoverGridView
 */
public final class CoverGridView$$InjectAdapter extends Binding<CoverGridView> implements MembersInjector<CoverGridView> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<AssetUtils> _assetUtils;

  public CoverGridView$$InjectAdapter() {
    super(null, "members/com.apple.fashion.library.CoverGridView", false, CoverGridView.class);
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.apple.fashion.utils.DeviceUtils", CoverGridView.class);
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.apple.fashion.configuration.SettingsService", CoverGridView.class);
    _libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.apple.fashion.library.model.LibraryModel", CoverGridView.class);
    _assetUtils = (Binding<AssetUtils>)linker.requestBinding("com.apple.fashion.utils.AssetUtils", CoverGridView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_assetUtils);
  }

  /**
   * attach must have run first; each get() supplies the instance the graph binds for that key.
   */
  @Override
  public void injectMembers(CoverGridView object) {
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._libraryModel = _libraryModel.get();
    object._assetUtils = _assetUtils.get();
  }

}
