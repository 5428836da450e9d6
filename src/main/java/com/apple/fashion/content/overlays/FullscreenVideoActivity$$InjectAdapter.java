/*
 * Supplies FullscreenVideoActivity instances to the Dagger object graph and fills their injected
 * fields. attach looks up bindings for the two injected fields and for the members of the
 * DpsActivity supertype. getDependencies reports those bindings to the graph, and get and
 * injectMembers read them, so attach must run before either of those is called.
 */
package com.apple.fashion.content.overlays;

import com.apple.fashion.folioview.model.FolioViewModel;
import com.apple.fashion.utils.DeviceUtils;
import com.apple.fashion.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<FullscreenVideoActivity>} implementation which satisfies dependencies of instances of
 * {@link FullscreenVideoActivity} and sets their fields.
 *
 */
public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity>
    implements MembersInjector<FullscreenVideoActivity>, Provider<FullscreenVideoActivity> {
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<DeviceUtils> _deviceUtils;

  /**
   * Injects the fields declared on DpsActivity. It is requested by its members/ key, so it only
   * sets fields on an existing object and never constructs one.
   */
  private Binding<DpsActivity> _dpsActivityMembers;

  public FullscreenVideoActivity$$InjectAdapter() {
    // Registers both the provide key and the members key for the activity. The false flag marks
    // the binding as not a singleton, so each call to get builds a new activity.
    super(
        "com.apple.fashion.content.overlays.FullscreenVideoActivity",
        "members/com.apple.fashion.content.overlays.FullscreenVideoActivity",
        false,
        FullscreenVideoActivity.class);
  }

  @Override
  public void attach(final Linker linker) {
    _folioViewModel =
      (Binding<FolioViewModel>)
          linker.requestBinding("com.apple.fashion.folioview.model.FolioViewModel", FullscreenVideoActivity.class);
    _deviceUtils =
      (Binding<DeviceUtils>)
          linker.requestBinding("com.apple.fashion.utils.DeviceUtils", FullscreenVideoActivity.class);
    _dpsActivityMembers =
      (Binding<DpsActivity>)
          linker.requestBinding(
            "members/com.apple.fashion.utils.DpsActivity", FullscreenVideoActivity.class, false, true);
  }

  @Override
  public void getDependencies(
      final Set<Binding<?>> getBindings,
      final Set<Binding<?>> injectMembersBindings) {
    // All three bindings go into the members set and none into the get set, because get only calls
    // the no-argument constructor, which takes nothing from the graph.
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_dpsActivityMembers);
  }

  @Override
  public FullscreenVideoActivity get() {
    FullscreenVideoActivity object = new FullscreenVideoActivity();
    injectMembers(object);
    return object;
  }

  @Override
  public void injectMembers(final FullscreenVideoActivity object) {
    object._folioViewModel = _folioViewModel.get();
    object._deviceUtils = _deviceUtils.get();

    // The supertype's fields are injected after this class's own fields, by delegating to the
    // DpsActivity members binding.
    _dpsActivityMembers.injectMembers(object);
  }
}
