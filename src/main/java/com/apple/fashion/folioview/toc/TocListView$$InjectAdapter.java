/*
 * Supplies a TocListView's three injected fields, FolioViewModel, NavigationController and
 * FolioViewUtils, through Dagger's binding protocol. attach asks the linker for each binding by
 * its fully qualified class-name key. getDependencies reports all three so the graph links them
 * before use, and injectMembers copies each resolved instance into the matching field. The view's
 * constructor starts this through the application graph before it reads the current folio.
 */
package com.apple.fashion.folioview.toc;

import com.apple.fashion.folioview.controller.FolioViewUtils;
import com.apple.fashion.folioview.controller.NavigationController;
import com.apple.fashion.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the members of {@link TocListView}.
 */
public final class TocListView$$InjectAdapter extends Binding<TocListView> implements MembersInjector<TocListView> {
  private Binding<FolioViewModel> _viewModel;
  private Binding<NavigationController> _navController;
  private Binding<FolioViewUtils> _folioViewUtils;

  public TocListView$$InjectAdapter() {
    // The null provide key means this binding only injects fields into existing views and never
    // creates one.
    super(null, "members/com.apple.fashion.folioview.toc.TocListView", false, TocListView.class);
  }

  @Override
  public void attach(Linker linker) {
    _viewModel = (Binding<FolioViewModel>) linker.requestBinding(
        "com.apple.fashion.folioview.model.FolioViewModel", TocListView.class);
    _navController = (Binding<NavigationController>) linker.requestBinding(
        "com.apple.fashion.folioview.controller.NavigationController", TocListView.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding(
        "com.apple.fashion.folioview.controller.FolioViewUtils", TocListView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
    // Only members-injection dependencies are reported; the get set stays empty because nothing is
    // passed to a constructor.
    injectMembers.add(_viewModel);
    injectMembers.add(_navController);
    injectMembers.add(_folioViewUtils);
  }

  @Override
  public void injectMembers(TocListView object) {
    object._viewModel = _viewModel.get();
    object._navController = _navController.get();
    object._folioViewUtils = _folioViewUtils.get();
  }
}
