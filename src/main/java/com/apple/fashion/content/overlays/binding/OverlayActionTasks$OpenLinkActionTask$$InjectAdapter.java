/*
 * Supplies the six injected collaborators of OverlayActionTasks.OpenLinkActionTask through
 * Dagger's linking protocol: attach resolves each dependency's Binding by key, getDependencies
 * reports them for graph validation, and injectMembers copies each binding's instance into the
 * task's package-private fields. attach must run before the other two, since they read the fields
 * it fills.
 */
package com.apple.fashion.content.overlays.binding;

import com.apple.fashion.analytics.TrackerService;
import com.apple.fashion.folioview.controller.NavigationController;
import com.apple.fashion.folioview.model.FolioViewModel;
import com.apple.fashion.utils.ExternalIntentHandler;
import com.apple.fashion.utils.FileUtils;
import com.apple.fashion.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<OverlayActionTasks.OpenLinkActionTask>} implementation which injects the
 * dependencies of OverlayActionTasks.OpenLinkActionTask instances.
 *
 */
public final class OverlayActionTasks$OpenLinkActionTask$$InjectAdapter extends Binding<OverlayActionTasks.OpenLinkActionTask> implements MembersInjector<OverlayActionTasks.OpenLinkActionTask> {
  /**
   * Each field holds the linker's Binding for one dependency and stays null until attach runs.
   */
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<FileUtils> _fileUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<NavigationController> _navigationController;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<TrackerService> _trackerService;

  public OverlayActionTasks$OpenLinkActionTask$$InjectAdapter() {
    // A null provide key with a members key means this binding only injects fields of an existing
    // instance instead of constructing one; false marks it as not a singleton.
    super(null, "members/com.apple.fashion.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", false, OverlayActionTasks.OpenLinkActionTask.class);
  }

  /**
   * Requests the bindings of all injected fields from the linker.
   */
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified type names; the task class is passed as the requester so an
    // unsatisfied binding is reported against it.
    _navigationController = (Binding<NavigationController>) linker.requestBinding("com.apple.fashion.folioview.controller.NavigationController", OverlayActionTasks.OpenLinkActionTask.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.apple.fashion.analytics.TrackerService", OverlayActionTasks.OpenLinkActionTask.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.apple.fashion.utils.ExternalIntentHandler", OverlayActionTasks.OpenLinkActionTask.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.apple.fashion.utils.FileUtils", OverlayActionTasks.OpenLinkActionTask.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.apple.fashion.folioview.model.FolioViewModel", OverlayActionTasks.OpenLinkActionTask.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.apple.fashion.utils.concurrent.ThreadUtils", OverlayActionTasks.OpenLinkActionTask.class);
  }

  /**
   * Adds the bindings acquired in {@link #attach} to the set of dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectionBindings, Set<Binding<?>> dependencies) {
    // Listing all six lets the graph verify each can be satisfied before any injection happens.
    dependencies.add(_navigationController);
    dependencies.add(_trackerService);
    dependencies.add(_externalIntentHandler);
    dependencies.add(_fileUtils);
    dependencies.add(_folioViewModel);
    dependencies.add(_threadUtils);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(OverlayActionTasks.OpenLinkActionTask object) {
    // The task's constructor requests injection through the application graph before it reads
    // _fileUtils and _folioViewModel, so these assignments must all be in place by then.
    object._navigationController = _navigationController.get();
    object._trackerService = _trackerService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._fileUtils = _fileUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._threadUtils = _threadUtils.get();
  }
}
