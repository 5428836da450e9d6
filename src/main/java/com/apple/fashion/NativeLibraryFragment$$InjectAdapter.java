/*
 * Builds NativeLibraryFragment instances for the Dagger 1 object graph and fills their sixteen
 * @Inject fields. The linker first calls attach, which looks up one binding per field using the
 * field type's fully qualified class name as the key. getDependencies then reports those bindings
 * as members-injection dependencies so the graph can link and validate them. After linking, get
 * constructs a fragment with its no-argument constructor and hands it to injectMembers, which
 * copies each binding's value into the matching field. attach writes the binding fields and the
 * other three methods read them, so attach must run first.
 */
package com.apple.fashion;

import com.apple.fashion.analytics.TrackerServiceUtils;
import com.apple.fashion.auth.AuthenticationProvider;
import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.image.BitmapFactory;
import com.apple.fashion.library.PreviewCachingStrategyFactory;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.library.model.LibraryViewModel;
import com.apple.fashion.library.preview.FolioPreviewProvider;
import com.apple.fashion.purchasing.PurchasingServiceFactory;
import com.apple.fashion.utils.AlertUtils;
import com.apple.fashion.utils.DeviceUtils;
import com.apple.fashion.utils.ExternalIntentHandler;
import com.apple.fashion.utils.NetworkUtils;
import com.apple.fashion.utils.PreferencesService;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.apple.fashion.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public  final class NativeLibraryFragment$$InjectAdapter extends Binding<NativeLibraryFragment>  implements MembersInjector<NativeLibraryFragment>, Provider<NativeLibraryFragment> {
  /**
   * Each of these sixteen fields holds the binding for the same-named field of the fragment. They
   * stay null until attach runs, so calling get or injectMembers before linking would throw
   * NullPointerException.
   */
  private Binding<PreviewCachingStrategyFactory> _cachingStrategyFactory;
  private Binding<LibraryModel> _libraryModel;
  private Binding<LibraryViewModel> _libraryViewModel;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<FolioPreviewProvider> _previewProvider;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<PreferencesService> _preferencesService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;
  private Binding<AlertUtils> _alertUtils;

  public NativeLibraryFragment$$InjectAdapter() {
    // The first key is the provide key and the second, with the members/ prefix, is the
    // members-injection key. false marks the binding as not a singleton, so every get call makes a
    // new fragment.
    super("com.apple.fashion.NativeLibraryFragment", "members/com.apple.fashion.NativeLibraryFragment", false, NativeLibraryFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // NativeLibraryFragment.class is passed as the requiring type so a missing binding is reported
    // against this fragment. Each string key must match the bound type's class name exactly, so a
    // renamed or moved type needs its key changed here too.
    _cachingStrategyFactory = (Binding<PreviewCachingStrategyFactory>) linker.requestBinding("com.apple.fashion.library.PreviewCachingStrategyFactory", NativeLibraryFragment.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.apple.fashion.library.model.LibraryModel", NativeLibraryFragment.class);
    _libraryViewModel = (Binding<LibraryViewModel>) linker.requestBinding("com.apple.fashion.library.model.LibraryViewModel", NativeLibraryFragment.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.apple.fashion.utils.ExternalIntentHandler", NativeLibraryFragment.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.apple.fashion.utils.DeviceUtils", NativeLibraryFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.apple.fashion.configuration.SettingsService", NativeLibraryFragment.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.apple.fashion.purchasing.PurchasingServiceFactory", NativeLibraryFragment.class);
    _previewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.apple.fashion.library.preview.FolioPreviewProvider", NativeLibraryFragment.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.apple.fashion.auth.AuthenticationProvider", NativeLibraryFragment.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.apple.fashion.utils.concurrent.BackgroundExecutor", NativeLibraryFragment.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.apple.fashion.utils.NetworkUtils", NativeLibraryFragment.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.apple.fashion.image.BitmapFactory", NativeLibraryFragment.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.apple.fashion.utils.concurrent.ThreadUtils", NativeLibraryFragment.class);
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.apple.fashion.utils.PreferencesService", NativeLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>) linker.requestBinding("com.apple.fashion.analytics.TrackerServiceUtils", NativeLibraryFragment.class);
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.apple.fashion.utils.AlertUtils", NativeLibraryFragment.class);
  }

  /**
   * Only the members-injection set is filled, because the fragment is built with a no-argument
   * constructor and has no constructor parameters to resolve. getBindings is left untouched.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_cachingStrategyFactory);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_libraryViewModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_previewProvider);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_trackerServiceUtils);
    injectMembersBindings.add(_alertUtils);
  }

  @Override public NativeLibraryFragment get() {
    // A new fragment is made on each call. injectMembers then assigns all sixteen fields,
    // replacing any values the constructor may already have set.
    NativeLibraryFragment result = new NativeLibraryFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Each field receives whatever its binding yields at this moment. Whether two fragments share an
   * instance depends on how the graph scopes that type, not on this adapter.
   */
  @Override public void injectMembers(NativeLibraryFragment object) {
    object._cachingStrategyFactory = _cachingStrategyFactory.get();
    object._libraryModel = _libraryModel.get();
    object._libraryViewModel = _libraryViewModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._previewProvider = _previewProvider.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._threadUtils = _threadUtils.get();
    object._preferencesService = _preferencesService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
    object._alertUtils = _alertUtils.get();
  }
}
