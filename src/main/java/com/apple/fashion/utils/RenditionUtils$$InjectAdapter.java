/*
 * Lets Dagger build and fill a singleton RenditionUtils. attach asks the linker for the
 * DeviceUtils, LibraryModel and FolioDescriptorUtils bindings, and getDependencies reports them as
 * member-injection needs. get creates the object with its no-argument constructor and then assigns
 * each field from its binding. attach must run before get or injectMembers, because the binding
 * fields stay null until then.
 */
package com.apple.fashion.utils;

import com.apple.fashion.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class RenditionUtils$$InjectAdapter extends Binding<RenditionUtils>
 implements MembersInjector<RenditionUtils>, Provider<RenditionUtils> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<LibraryModel> _libraryModel;
  private Binding<FolioDescriptorUtils> _folioDescriptorUtils;

  public RenditionUtils$$InjectAdapter() {
    // The true flag makes this a singleton binding, so the graph keeps one shared RenditionUtils.
    // The members key also lets this adapter inject an object that already exists.
    super("com.apple.fashion.utils.RenditionUtils", "members/com.apple.fashion.utils.RenditionUtils", true, RenditionUtils.class);
  }
  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.apple.fashion.utils.DeviceUtils", RenditionUtils.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.apple.fashion.library.model.LibraryModel", RenditionUtils.class);
    _folioDescriptorUtils = (Binding<FolioDescriptorUtils>) linker.requestBinding("com.apple.fashion.utils.FolioDescriptorUtils", RenditionUtils.class);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_folioDescriptorUtils);
  }
  @Override
  public RenditionUtils get() {
    RenditionUtils result = new RenditionUtils();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(RenditionUtils object) {
    object._deviceUtils = _deviceUtils.get();
    object._libraryModel = _libraryModel.get();
    object._folioDescriptorUtils = _folioDescriptorUtils.get();
  }
}
