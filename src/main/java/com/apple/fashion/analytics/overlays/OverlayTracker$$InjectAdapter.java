/*
 * Dagger binding that fills the two injected fields of OverlayTracker. In attach the linker
 * resolves each dependency by its fully qualified class-name key. getDependencies reports both as
 * members-injection dependencies. injectMembers then copies each resolved instance into the
 * tracker, so attach has to run before injectMembers.
 */
package com.apple.fashion.analytics.overlays;

import com.apple.fashion.analytics.TrackerService;
import com.apple.fashion.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding<OverlayTracker>} implementation which satisfies
 * Dagger's required API contract.
 */
public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker> implements MembersInjector<OverlayTracker> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<TrackerService> _trackerService;

  public OverlayTracker$$InjectAdapter() {
    // A null provide key together with a members key registers this binding for field injection
    // only, not for constructing OverlayTracker.
    super(null, "members/com.apple.fashion.analytics.overlays.OverlayTracker", NOT_SINGLETON, OverlayTracker.class);
  }

  @Override public void attach(Linker linker) {
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.apple.fashion.folioview.controller.FolioViewUtils", OverlayTracker.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.apple.fashion.analytics.TrackerService", OverlayTracker.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_trackerService);
  }

  /**
   * Both bindings are null until attach has run, so calling this first throws
   * NullPointerException.
   */
  @Override public void injectMembers(OverlayTracker object) {
    object._folioViewUtils = _folioViewUtils.get();
    object._trackerService = _trackerService.get();
  }
}
