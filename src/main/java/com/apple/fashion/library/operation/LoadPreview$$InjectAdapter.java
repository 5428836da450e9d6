/*
 * Lets Dagger fill the injected fields of a LoadPreview that was built elsewhere. attach looks up
 * one binding per field, plus the members binding of Operation. getDependencies reports them for
 * graph validation. injectMembers copies each bound value into the instance, then lets the
 * Operation binding fill the inherited fields. Injection must finish before
 * LoadPreview.postConstruct runs, because Operation.postConstruct uses the injected signal factory
 * and operation manager.
 */
package com.apple.fashion.library.operation;

import com.apple.fashion.distribution.DistributionService;
import com.apple.fashion.folioview.controller.FolioViewUtils;
import com.apple.fashion.library.model.LibraryModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding} for {@code LoadPreview} instances.
 */
public final class LoadPreview$$InjectAdapter extends Binding<LoadPreview> implements MembersInjector<LoadPreview> {
  private Binding<DistributionService> _distributionService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<ImageLoader> _imageloader;
  private Binding<Operation> supertype;

  public LoadPreview$$InjectAdapter() {
    // The null provide key means this binding only injects members and never constructs a
    // LoadPreview, so the caller builds the instance and passes it in.
    super(null, "members/com.apple.fashion.library.operation.LoadPreview", NOT_SINGLETON, LoadPreview.class);
  }

  @Override public void attach(Linker linker) {
    _imageloader = (Binding<ImageLoader>) linker.requestBinding("com.nostra13.universalimageloader.core.ImageLoader", LoadPreview.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.apple.fashion.distribution.DistributionService", LoadPreview.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.apple.fashion.library.model.LibraryModel", LoadPreview.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.apple.fashion.folioview.controller.FolioViewUtils", LoadPreview.class);
    // Requested by the members key of Operation, so only its injectable fields are filled and no
    // Operation is created.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.apple.fashion.library.operation.Operation", LoadPreview.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_imageloader);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(LoadPreview object) {
    // This overwrites the ImageLoader singleton that the constructor stored with whatever the
    // graph binds.
    object._imageloader = _imageloader.get();
    object._distributionService = _distributionService.get();
    object._libraryModel = _libraryModel.get();
    object._folioViewUtils = _folioViewUtils.get();
    supertype.injectMembers(object);
  }

}
