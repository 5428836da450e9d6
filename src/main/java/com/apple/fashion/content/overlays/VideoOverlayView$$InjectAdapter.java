/*
 * Supplies VideoOverlayView's five @Inject fields from the Dagger object graph. attach asks the
 * Linker for one binding per field type, getDependencies reports those bindings as
 * members-injection dependencies, and injectMembers copies each binding's value into the matching
 * package-visible field of a view. The calls need that order, since the binding fields stay null
 * until attach runs.
 */
package com.apple.fashion.content.overlays;

import com.apple.fashion.content.MediaPlaybackManager;
import com.apple.fashion.folioview.gesture.FolioViewGestureDetector;
import com.apple.fashion.folioview.model.FolioViewModel;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.apple.fashion.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<VideoOverlayView>} implementation which injects the members
 * of VideoOverlayView.
 */
public final class VideoOverlayView$$InjectAdapter extends Binding<VideoOverlayView> implements MembersInjector<VideoOverlayView> {
  private Binding<FolioViewGestureDetector> _gestureDetector;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<ThreadUtils> _threadUtils;

  public VideoOverlayView$$InjectAdapter() {
    // The provide key is null and the key starts with members/, so this binding fills the fields
    // of an existing VideoOverlayView and never constructs one.
    super(null, "members/com.apple.fashion.content.overlays.VideoOverlayView", NOT_SINGLETON, VideoOverlayView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each key is the fully qualified class name of the field's type, and VideoOverlayView is
    // passed as the class that asks for the binding.
    _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.apple.fashion.folioview.gesture.FolioViewGestureDetector", VideoOverlayView.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.apple.fashion.folioview.model.FolioViewModel", VideoOverlayView.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.apple.fashion.utils.concurrent.BackgroundExecutor", VideoOverlayView.class);
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.apple.fashion.content.MediaPlaybackManager", VideoOverlayView.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.apple.fashion.utils.concurrent.ThreadUtils", VideoOverlayView.class);
  }

  /**
   * Adds the direct dependencies of VideoOverlayView to the
   * members-injection set.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the members-injection set is filled, because every dependency is a field; getBindings
    // is left untouched.
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_threadUtils);
  }

  /**
   * Injects any members of {@code object} that this Binding is responsible
   * for injecting.
   */
  @Override public void injectMembers(VideoOverlayView object) {
    // Each field receives whatever its binding returns at this moment, in field order; attach must
    // have run first or these bindings are null.
    object._gestureDetector = _gestureDetector.get();
    object._folioViewModel = _folioViewModel.get();
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._threadUtils = _threadUtils.get();
  }

}
