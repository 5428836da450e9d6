package com.apple.fashion.jsapi;

import com.apple.fashion.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<AuthenticationApi>} with Members/Supertype injection support.
 */
public final class AuthenticationApi$$InjectAdapter extends Binding<AuthenticationApi> implements MembersInjector<AuthenticationApi>, Provider<AuthenticationApi> {
  private  Binding<AuthenticationProvider> authenticationProvider;
  private  Binding<JsApiService> supertype;

  public AuthenticationApi$$InjectAdapter() {
    // true registers AuthenticationApi as a singleton, matching its @Singleton annotation.
    super("com.apple.fashion.jsapi.AuthenticationApi", "members/com.apple.fashion.jsapi.AuthenticationApi", true, AuthenticationApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.apple.fashion.auth.AuthenticationProvider", AuthenticationApi.class);
    // The JsApiService members binding lets fields declared on the supertype be injected into this
    // instance.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.apple.fashion.jsapi.JsApiService", AuthenticationApi.class, false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The provider is a constructor dependency and the supertype a members dependency. Both are
    // reported so the linker can detect cycles.
    getBindings.add(authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  @Override
  public AuthenticationApi get() {
    // The constructor runs first and supertype members are injected after it, so the constructor
    // cannot use them.
    AuthenticationApi result = new AuthenticationApi(authenticationProvider.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationApi object) {
    supertype.injectMembers(object);
  }

}
