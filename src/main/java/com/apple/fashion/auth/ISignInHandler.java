package com.apple.fashion.auth;

import com.apple.fashion.library.operation.SignIn;

/**
 * Interface for sign-in handlers.
 *
 */
public interface ISignInHandler {
   
   /**
    * Called to perform sign-in.
    * 
    * @param username Username to utilize.
    * @param password Password.
    * @return SignIn operation.
    */
   public SignIn signIn(String username, String password);
}
