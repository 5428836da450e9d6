/*
 * Injects the dependencies of FolioViewController into its fields for the Dagger object graph.
 * attach looks up one binding for each dependency by key and stores it. getDependencies reports
 * those bindings so the graph can link them. injectMembers then copies each binding's instance
 * into the matching field. attach must run before injectMembers, because the binding fields stay
 * null until then.
 */
package com.apple.fashion.folioview.controller;

import com.apple.fashion.analytics.AnalyticsFolioController;
import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.content.MediaPlaybackManager;
import com.apple.fashion.content.MemoryManager;
import com.apple.fashion.folioview.model.FolioViewModel;
import com.apple.fashion.utils.ActivityLifecycleService;
import com.apple.fashion.utils.concurrent.ThreadUtils;
import com.apple.fashion.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * {@link Binding} for dependency injection.
 */
public final class FolioViewController$$InjectAdapter extends Binding<FolioViewController> implements MembersInjector<FolioViewController> {
  /**
   * Each field holds the linked binding for the FolioViewController field of the same name.
   */
  private Binding<ViewFactory> _viewFactory;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<NavigationController> _navController;
  private Binding<AnalyticsFolioController> _analyticsFolioController;
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<MemoryManager> _memoryManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<MediaPlaybackManager> _mediaManager;
  public FolioViewController$$InjectAdapter() {
    // The first argument is a null provide key and the second is a "members/" key, so this binding
    // only fills the fields of an object that already exists. FolioViewController's constructor
    // requests this on itself through the application graph.
    super(null, "members/com.apple.fashion.folioview.controller.FolioViewController", NOT_SINGLETON, FolioViewController.class);
  }
  @Override public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name, and FolioViewController is passed
    // as the requesting class. The unchecked cast holds only while the key names the field's type,
    // so a renamed or moved class must be changed here too.
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.apple.fashion.utils.factories.ViewFactory", FolioViewController.class);
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.apple.fashion.folioview.controller.ViewControllerFactory", FolioViewController.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.apple.fashion.folioview.controller.FolioViewUtils", FolioViewController.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.apple.fashion.configuration.SettingsService", FolioViewController.class);
    _navController = (Binding<NavigationController>) linker.requestBinding("com.apple.fashion.folioview.controller.NavigationController", FolioViewController.class);
    _analyticsFolioController = (Binding<AnalyticsFolioController>) linker.requestBinding("com.apple.fashion.analytics.AnalyticsFolioController", FolioViewController.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.apple.fashion.utils.ActivityLifecycleService", FolioViewController.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.apple.fashion.content.MemoryManager", FolioViewController.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.apple.fashion.utils.concurrent.ThreadUtils", FolioViewController.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.apple.fashion.folioview.model.FolioViewModel", FolioViewController.class);
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.apple.fashion.content.MediaPlaybackManager", FolioViewController.class);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eleven bindings go into the members-injection set. getBindings stays empty because
    // nothing is passed to a constructor.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_navController);
    injectMembersBindings.add(_analyticsFolioController);
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_mediaManager);
  }
  @Override public void injectMembers(FolioViewController object) {
    // Whether get() returns a new or a shared instance depends on each dependency's own binding.
    // The FolioViewController constructor uses these fields right after injection; for example,
    // _viewFactory builds the drawer layout. So every field must be set here before that
    // constructor continues.
    object._viewFactory = _viewFactory.get();
    object._controllerFactory = _controllerFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._settingsService = _settingsService.get();
    object._navController = _navController.get();
    object._analyticsFolioController = _analyticsFolioController.get();
    object._activityLifecycleService = _activityLifecycleService.get();
    object._memoryManager = _memoryManager.get();
    object._threadUtils = _threadUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._mediaManager = _mediaManager.get();
  }
}
