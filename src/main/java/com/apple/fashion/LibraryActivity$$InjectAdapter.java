/*
 * Dagger adapter that builds LibraryActivity and injects its eight service fields plus the fields
 * declared by its PurchasingActivity superclass. attach requests one binding per field by key,
 * plus a members-only binding for the superclass, and getDependencies reports all nine to the
 * graph. injectMembers copies each value into the activity's package-private fields and then hands
 * the object to the superclass binding. attach must be called before get or injectMembers, because
 * every binding field is null until then.
 */
package com.apple.fashion;

import com.apple.fashion.auth.AuthProgressDialogFactory;
import com.apple.fashion.auth.AuthenticationHandlerFactory;
import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.purchasing.PurchasingActivity;
import com.apple.fashion.utils.AssetUtils;
import com.apple.fashion.utils.DeviceUtils;
import com.apple.fashion.utils.ExternalIntentHandler;
import com.apple.fashion.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LibraryActivity$$InjectAdapter extends Binding<LibraryActivity> implements MembersInjector<LibraryActivity>, Provider<LibraryActivity> {
  private Binding<AssetUtils> _assetUtils;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<LibraryModel> _libraryModel;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  /**
   * This binding covers the superclass's own injected members, not a PurchasingActivity instance,
   * and is used only through injectMembers.
   */
  private Binding<PurchasingActivity> supertype;

  public LibraryActivity$$InjectAdapter() {
    // The provide key and the members/ key both name LibraryActivity. The false flag marks the
    // binding as not a singleton, so get returns a new activity on each call.
    super("com.apple.fashion.LibraryActivity", "members/com.apple.fashion.LibraryActivity", false, LibraryActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.apple.fashion.utils.DeviceUtils", LibraryActivity.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.apple.fashion.library.model.LibraryModel", LibraryActivity.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.apple.fashion.utils.ExternalIntentHandler", LibraryActivity.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("com.apple.fashion.auth.AuthenticationHandlerFactory", LibraryActivity.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("com.apple.fashion.auth.AuthProgressDialogFactory", LibraryActivity.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.apple.fashion.utils.NetworkUtils", LibraryActivity.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.apple.fashion.configuration.SettingsService", LibraryActivity.class);
    _assetUtils = (Binding<AssetUtils>) linker.requestBinding("com.apple.fashion.utils.AssetUtils", LibraryActivity.class);
    // The members/ prefix asks for field injection of PurchasingActivity rather than construction
    // of one. This lets the adapter chain injection up the class hierarchy.
    supertype = (Binding<PurchasingActivity>) linker.requestBinding("members/com.apple.fashion.purchasing.PurchasingActivity", LibraryActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members set, because LibraryActivity is built with its
    // no-argument constructor and so has no constructor dependencies.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_assetUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public LibraryActivity get() {
    // The LibraryActivity constructor also injects itself from the application graph, so the
    // fields are assigned during construction and again by injectMembers below.
    LibraryActivity result = new LibraryActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._libraryModel = _libraryModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._settingsService = _settingsService.get();
    object._assetUtils = _assetUtils.get();
    // Superclass fields are injected last, after this class's own fields.
    supertype.injectMembers(object);
  }
}
