/*
 * Supplies AuthProgressDialogFactory instances to the Dagger graph without member injection, since
 * the factory has no injected fields.
 */
package com.apple.fashion.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A per-type injection binding used by the dagger object graph.
 */
public final class AuthProgressDialogFactory$$InjectAdapter extends Binding<AuthProgressDialogFactory> implements Provider<AuthProgressDialogFactory> {

    public AuthProgressDialogFactory$$InjectAdapter() {
        // The true flag marks this binding as a singleton, matching the @Singleton annotation on
        // the factory class.
        super("com.apple.fashion.auth.AuthProgressDialogFactory", "members/com.apple.fashion.auth.AuthProgressDialogFactory", true, AuthProgressDialogFactory.class);
    }

    @Override
    public AuthProgressDialogFactory get() {
        return new AuthProgressDialogFactory();
    }
}
