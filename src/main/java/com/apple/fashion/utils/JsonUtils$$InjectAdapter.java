/*
 * Dagger binding for JsonUtils; get simply calls the empty constructor because the class has no
 * injected fields, so nothing is resolved from the linker beforehand.
 */
package com.apple.fashion.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A java instrumented binding for field injection of JsonUtils.
 *
 */
public final class JsonUtils$$InjectAdapter extends Binding<JsonUtils>
    implements Provider<JsonUtils> {

  public JsonUtils$$InjectAdapter() {
    super("com.apple.fashion.utils.JsonUtils",
        "members/com.apple.fashion.utils.JsonUtils",
        true, JsonUtils.class);
  }

  @Override
  public JsonUtils get() {
    JsonUtils objectJsonUtils = new JsonUtils();
    return objectJsonUtils;
  }

}
