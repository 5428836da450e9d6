/*
 * Signs in by passing the stored username, password and token to the injected
 * AuthenticationProvider; it is cancelable, and postConstruct sets the injected LibraryModel as
 * its owner.
 */
package com.apple.fashion.library.operation;

import com.apple.fashion.auth.AuthenticationProvider;
import com.apple.fashion.library.model.LibraryModel;

import javax.inject.Inject;

public class SignIn extends Operation<Void> {

    @Inject
    AuthenticationProvider _authenticationProvider;
    @Inject
    LibraryModel _libraryModel;

    private String _username;
    private String _password;
    private String _token;


    protected SignIn(String username, String password, String token) {
        super(true);
        _username = username;
        _password = password;
        _token = token;
        _isCancelable = true;
    }


    @Override
    public void postConstruct()
    {
        super.postConstruct();
        // The owner is set after the superclass setup, using the library model that was injected
        // earlier.
        this.setOwner(_libraryModel);
    }

    @Override
    protected void doWork() throws Throwable {
        // Any exception from authenticate propagates out of doWork.
        _authenticationProvider.authenticate(_username, _password, _token);
    }
}
