/*
 * Hands out a new, unconfigured AuthProgressDialog on each call from one shared singleton factory.
 */
package com.apple.fashion.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthProgressDialogFactory {

    @Inject
    public AuthProgressDialogFactory() { }

    public AuthProgressDialog createAuthProgressDialog() {
        return new AuthProgressDialog();
    }
}
