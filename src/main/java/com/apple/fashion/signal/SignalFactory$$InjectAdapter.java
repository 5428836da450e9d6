/*
 * Dagger binding that supplies SignalFactory by calling its no-argument constructor; the true flag
 * marks it as singleton-scoped, and it has no dependencies to attach.
 */
package com.apple.fashion.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalFactory$$InjectAdapter extends Binding<SignalFactory> implements Provider<SignalFactory> {
    public SignalFactory$$InjectAdapter() {
        super("com.apple.fashion.signal.SignalFactory", "members/com.apple.fashion.signal.SignalFactory", true, SignalFactory.class);
    }
    @Override
    public SignalFactory get() {
        SignalFactory result = new SignalFactory();
        return result;
    }
}
