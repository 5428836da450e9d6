/*
 * Dagger binding that constructs HttpUtils and injects its _httpFactory field with the
 * HttpUrlConnectionFactory binding that attach looks up through the linker; get and injectMembers
 * rely on attach having run first.
 */
package com.apple.fashion.utils;

import com.apple.fashion.net.HttpUrlConnectionFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A java instrumented binding for field injection of HttpUtils.
 *
 */
public final class HttpUtils$$InjectAdapter extends Binding<HttpUtils>
    implements Provider<HttpUtils>, MembersInjector<HttpUtils> {
  private Binding<HttpUrlConnectionFactory> _httpFactory;

  public HttpUtils$$InjectAdapter() {
    super("com.apple.fashion.utils.HttpUtils",
        "members/com.apple.fashion.utils.HttpUtils",
        true, HttpUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _httpFactory = (Binding<HttpUrlConnectionFactory>) linker.requestBinding(
        "com.apple.fashion.net.HttpUrlConnectionFactory",
        HttpUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the members set receives the factory binding; getBindings stays empty because the
    // constructor takes no arguments.
    injectMembersBindings.add(_httpFactory);
  }

  @Override
  public HttpUtils get() {
    HttpUtils objectHttpUtils = new HttpUtils();
    injectMembers(objectHttpUtils);
    return objectHttpUtils;
  }

  @Override
  public void injectMembers(HttpUtils object) {
    // Reads the factory from the stored binding at each injection.
    object._httpFactory = _httpFactory.get();
  }

}
