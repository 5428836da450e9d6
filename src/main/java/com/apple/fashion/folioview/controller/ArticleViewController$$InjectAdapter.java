/*
 * Dagger binding that fills the injected fields of ArticleViewController. First attach looks up a
 * binding for each of the six dependency types through the linker. Then getDependencies reports
 * all six as members-injection dependencies. Finally injectMembers copies each binding's get()
 * into the controller's package-private fields. attach must run before the other two methods;
 * otherwise the binding fields are still null.
 */
package com.apple.fashion.folioview.controller;

import com.apple.fashion.content.MemoryManager;
import com.apple.fashion.utils.concurrent.ThreadUtils;
import com.apple.fashion.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController> implements MembersInjector<ArticleViewController> {
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<ViewFactory> _viewFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<NavigationController> _navController;

  /**
   * Passes no provide key, only the members key, so this binding only injects fields into an
   * existing instance; false marks it as not a singleton.
   */
  public ArticleViewController$$InjectAdapter() {
    super(null, "members/com.apple.fashion.folioview.controller.ArticleViewController", false, ArticleViewController.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name. ArticleViewController.class is passed as the
    // class that requires it, so the linker can name the requester when a binding is missing.
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.apple.fashion.folioview.controller.ViewControllerFactory", ArticleViewController.class);
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.apple.fashion.utils.factories.ViewFactory", ArticleViewController.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.apple.fashion.folioview.controller.FolioViewUtils", ArticleViewController.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.apple.fashion.utils.concurrent.ThreadUtils", ArticleViewController.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.apple.fashion.content.MemoryManager", ArticleViewController.class);
    _navController = (Binding<NavigationController>) linker.requestBinding("com.apple.fashion.folioview.controller.NavigationController", ArticleViewController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six go into injectMembersBindings and none into getBindings, because the controller gets
    // its dependencies through fields, not a constructor.
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_navController);
  }

  @Override
  public void injectMembers(ArticleViewController object) {
    // Assigns the fields directly, so they must stay non-private. If a field is renamed in the
    // controller, this adapter must change to match.
    object._controllerFactory = _controllerFactory.get();
    object._viewFactory = _viewFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._threadUtils = _threadUtils.get();
    object._memoryManager = _memoryManager.get();
    object._navController = _navController.get();
  }

}
