/*
 * Declares a credential-based sign-in contract with a status check, logout and a signal reporting
 * authentication changes.
 */
package com.apple.fashion.auth;

import com.apple.fashion.signal.Signal;

public interface AuthenticationProvider {

    public boolean authenticate(String username, String password, String token) throws Exception;

    public boolean isAuthenticated();

    public void logout();

    public Signal<Boolean> getAuthenticationChangedSignal();
}
