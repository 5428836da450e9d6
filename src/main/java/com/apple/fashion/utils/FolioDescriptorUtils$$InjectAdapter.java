/*
 * Dagger binding that creates FolioDescriptorUtils and sets its _libraryModel field from the
 * LibraryModel binding. attach resolves that binding through the linker, getDependencies reports
 * it, and get builds the object and then calls injectMembers; attach has to run first because
 * injectMembers dereferences the stored binding.
 */
package com.apple.fashion.utils;

import com.apple.fashion.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A java instrumented binding for field injection of FolioDescriptorUtils.
 *
 */
public final class FolioDescriptorUtils$$InjectAdapter extends Binding<FolioDescriptorUtils>
    implements Provider<FolioDescriptorUtils>, MembersInjector<FolioDescriptorUtils> {
  private Binding<LibraryModel> _libraryModel;

  public FolioDescriptorUtils$$InjectAdapter() {
    super("com.apple.fashion.utils.FolioDescriptorUtils",
        "members/com.apple.fashion.utils.FolioDescriptorUtils",
        true, FolioDescriptorUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding(
        "com.apple.fashion.library.model.LibraryModel",
        FolioDescriptorUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_libraryModel);
  }

  @Override
  public FolioDescriptorUtils get() {
    FolioDescriptorUtils objectFolioDescriptorUtils = new FolioDescriptorUtils();
    // The no-argument constructor sets nothing itself, so _libraryModel stays null until this
    // call.
    injectMembers(objectFolioDescriptorUtils);
    return objectFolioDescriptorUtils;
  }

  @Override
  public void injectMembers(FolioDescriptorUtils object) {
    object._libraryModel = _libraryModel.get();
  }

}
