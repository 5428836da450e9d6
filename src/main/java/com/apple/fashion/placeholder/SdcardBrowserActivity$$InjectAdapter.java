package com.apple.fashion.placeholder;

import com.apple.fashion.analytics.TrackerService;
import com.apple.fashion.library.FolioOpenController;
import com.apple.fashion.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code SdcardBrowserActivity}'s members.  This includes both fields with the
 * {@code @Inject} annotation as well as any inherited members that were injected in the super
 * classes.
 */
public final class SdcardBrowserActivity$$InjectAdapter extends Binding<SdcardBrowserActivity>
    implements MembersInjector<SdcardBrowserActivity>, Provider<SdcardBrowserActivity> {
  private Binding<TrackerService> _trackerService;
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<DpsActivity> supertype;

  public SdcardBrowserActivity$$InjectAdapter() {
    // Provide key is the class name and the members key carries the "members/" prefix; false means
    // the binding isn't a singleton.
    super("com.apple.fashion.placeholder.SdcardBrowserActivity", "members/com.apple.fashion.placeholder.SdcardBrowserActivity", false, SdcardBrowserActivity.class);
  }

  /**
   * Used internally by Dagger to fill in the bindings used by this adapter.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.apple.fashion.analytics.TrackerService", SdcardBrowserActivity.class);
    _folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("com.apple.fashion.library.FolioOpenController", SdcardBrowserActivity.class);
    // Asks for DpsActivity's members binding so the superclass's own @Inject fields get filled
    // too. The false flag means DpsActivity need not have injectable members of its own.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.apple.fashion.utils.DpsActivity", SdcardBrowserActivity.class, false, true);
  }

  /**
   * Used internally by Dagger to collect the list of dependencies of this binding.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    // All three are member-injection dependencies; none is needed to construct the activity.
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_folioOpenController);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns an instance of {@code SdcardBrowserActivity} with its {@code @Inject}-annotated members
   * initialized according to this binding's rules.
   */
  @Override public SdcardBrowserActivity get() {
    // The constructor already injects itself through the application graph; injectMembers then
    // sets the same fields again.
    SdcardBrowserActivity result = new SdcardBrowserActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Initializes the {@code @Inject}-annotated members on {@code object} according to this binding's
   * rules.
   */
  @Override public void injectMembers(SdcardBrowserActivity object) {
    object._trackerService = _trackerService.get();
    object._folioOpenController = _folioOpenController.get();
    // Superclass members are injected after this class's own fields.
    supertype.injectMembers(object);
  }
}
