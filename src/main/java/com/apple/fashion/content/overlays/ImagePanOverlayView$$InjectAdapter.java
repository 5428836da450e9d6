/*
 * Injects three dependencies into an existing ImagePanOverlayView through a Dagger binding. attach
 * asks the linker for a binding for each dependency, keyed by its class name. getDependencies
 * reports those bindings as member-injection dependencies. injectMembers copies each resolved
 * instance into the view's fields, so attach must run first, because the binding fields stay null
 * until it does.
 */
package com.apple.fashion.content.overlays;

import com.apple.fashion.content.RendererFactory;
import com.apple.fashion.folioview.controller.FolioViewUtils;
import com.apple.fashion.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ImagePanOverlayView$$InjectAdapter extends Binding<ImagePanOverlayView> implements MembersInjector<ImagePanOverlayView> {
  private Binding<ViewFactory> _viewFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<RendererFactory> _rendererFactory;

  public ImagePanOverlayView$$InjectAdapter() {
    // The null provide key and the "members/" key make this binding inject the fields of an
    // instance it is given, without constructing one.
    super(null, "members/com.apple.fashion.content.overlays.ImagePanOverlayView", NOT_SINGLETON, ImagePanOverlayView.class);
  }

  @Override
  public void attach(Linker linker) {
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.apple.fashion.utils.factories.ViewFactory", ImagePanOverlayView.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.apple.fashion.folioview.controller.FolioViewUtils", ImagePanOverlayView.class);
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.apple.fashion.content.RendererFactory", ImagePanOverlayView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_rendererFactory);
  }

  @Override
  public void injectMembers(ImagePanOverlayView object) {
    object._viewFactory = _viewFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._rendererFactory = _rendererFactory.get();
  }
}
