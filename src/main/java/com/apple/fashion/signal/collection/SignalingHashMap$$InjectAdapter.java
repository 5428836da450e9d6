/*
 * Supplies SignalingHashMap instances to the injection graph. Each get() builds a new empty map
 * and needs no constructor dependencies.
 */
package com.apple.fashion.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding that provides new SignalingHashMap instances.
 */
public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap> implements Provider<SignalingHashMap> {
    public SignalingHashMap$$InjectAdapter() {
        // The false flag marks this binding as not a singleton, so each request receives its own
        // map.
        super("com.apple.fashion.signal.collection.SignalingHashMap<K, V>", "members/com.apple.fashion.signal.collection.SignalingHashMap", false, SignalingHashMap.class);
    }

    @Override
    public SignalingHashMap get() {
      return new SignalingHashMap();
    }
}
