/*
 * Builds AuthenticationHandler objects and supplies the injected LibraryModel, so callers pass
 * only the fragment and the sign-in handler.
 */
package com.apple.fashion.auth;

import com.apple.fashion.library.model.LibraryModel;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthenticationHandlerFactory {

    @Inject
    LibraryModel _libraryModel;

    @Inject
    public AuthenticationHandlerFactory() { }

    public AuthenticationHandler createAuthenticationHandler(AuthenticationFragment fragment,
                                                             ISignInHandler signInHandler) {
        // Returns a new handler on each call; the handler's constructor throws if fragment is
        // null.
        return new AuthenticationHandler(fragment, _libraryModel, signInHandler);
    }
}
