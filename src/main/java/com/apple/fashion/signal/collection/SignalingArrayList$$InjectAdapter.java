/*
 * Supplies SignalingArrayList instances to the injection graph. Each get() builds a new empty list
 * and needs no constructor dependencies.
 */
package com.apple.fashion.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding that provides new SignalingArrayList instances.
 */
public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList> implements Provider<SignalingArrayList> {
    public SignalingArrayList$$InjectAdapter() {
        // The false flag marks this binding as not a singleton, so every request receives a
        // separate list.
        super("com.apple.fashion.signal.collection.SignalingArrayList<E>", "members/com.apple.fashion.signal.collection.SignalingArrayList", false, SignalingArrayList.class);
    }

    @Override
    public SignalingArrayList get() {
      return new SignalingArrayList();
    }
}
