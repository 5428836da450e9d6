/*
 * Dagger adapter that creates HtmlLibraryFragment and fills its three injected fields. attach
 * looks up one binding per service by key, and getDependencies reports those bindings to the
 * graph. injectMembers copies each binding's value into the fragment's package-private fields, and
 * get builds a new fragment and then runs injectMembers. attach must run before get or
 * injectMembers, because the binding fields stay null until then.
 */
package com.apple.fashion;

import com.apple.fashion.analytics.TrackerServiceUtils;
import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class HtmlLibraryFragment$$InjectAdapter extends Binding<HtmlLibraryFragment> implements MembersInjector<HtmlLibraryFragment>, Provider<HtmlLibraryFragment> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;

  public HtmlLibraryFragment$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, and the fragment class is given as the
    // object that requires these bindings.
    super("com.apple.fashion.HtmlLibraryFragment", "members/com.apple.fashion.HtmlLibraryFragment", false, HtmlLibraryFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.apple.fashion.utils.PreferencesService", HtmlLibraryFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.apple.fashion.configuration.SettingsService", HtmlLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>) linker.requestBinding("com.apple.fashion.analytics.TrackerServiceUtils", HtmlLibraryFragment.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
    // Only members bindings are added, because the fragment is built with its no-argument
    // constructor and so has no constructor dependencies.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_trackerServiceUtils);
  }

  @Override
  public HtmlLibraryFragment get() {
    HtmlLibraryFragment result = new HtmlLibraryFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HtmlLibraryFragment object) {
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
  }
}
