/*
 * Dagger binding that both builds and injects FolioOpenController. attach asks the linker for the
 * SettingsService binding, and getDependencies reports it. get creates the controller through its
 * no-argument constructor and then fills _settingsService via injectMembers. The provider key and
 * the IS_SINGLETON flag passed to the super constructor mark the controller as one shared
 * instance.
 */
package com.apple.fashion.library;

import com.apple.fashion.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioOpenController$$InjectAdapter extends Binding<FolioOpenController> implements MembersInjector<FolioOpenController>, Provider<FolioOpenController> {
  private Binding<SettingsService> _settingsService;

  public FolioOpenController$$InjectAdapter() {
    super("com.apple.fashion.library.FolioOpenController", "members/com.apple.fashion.library.FolioOpenController", IS_SINGLETON, FolioOpenController.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.apple.fashion.configuration.SettingsService", FolioOpenController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_settingsService);
  }

  @Override
  public FolioOpenController get() {
    FolioOpenController result = new FolioOpenController();
    // Without this step the new controller would hold a null _settingsService.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioOpenController object) {
    object._settingsService = _settingsService.get();
  }
}
