/*
 * Runs the sign-in flow for one AuthenticationFragment: handleAuthentication checks the inputs
 * through the fragment, shows progress, subscribes to LibraryModel changes and asks the
 * ISignInHandler to sign in. When the model's current state-changing operation becomes a SignIn,
 * the change handler registers a one-shot completion handler, which moves to the UI thread and
 * calls respondToAuthentication to dismiss the dialog or show an error. attach and detach add and
 * remove these subscriptions, and respondToAuthentication always ends with detach.
 */
package com.apple.fashion.auth;

import com.apple.fashion.R;
import com.apple.fashion.ViewerException;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.library.operation.Operation;
import com.apple.fashion.library.operation.SignIn;
import com.apple.fashion.model.PropertyChange;
import com.apple.fashion.signal.Signal;

import java.util.List;

public class AuthenticationHandler {

    private final LibraryModel _libraryModel;
    private final AuthenticationFragment _authFragment;
    private final ISignInHandler _signInHandler;

    /**
     * Receives every model change but reacts only to "currentStateChangingOperation"; addOnce
     * means the done handler fires at most once for each SignIn it is added to.
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler =
            new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
                @Override
                public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
                    for (PropertyChange<LibraryModel> change : changes) {

                    /* Listen for the end of a newly started sign-in operation */

                        if (change.getPropertyName().equals("currentStateChangingOperation")) {

                            Operation operation = _libraryModel.getCurrentStateChangingOperation();

                            if (operation instanceof SignIn) {

                                SignIn signIn = (SignIn)operation;
                                signIn.getWorkDoneSignal().addOnce(_signInDoneHandler);
                            }
                        }
                    }
                }
            };

    /**
     * The throwable is read before posting so the runnable carries it, and getActivity() is called
     * at the moment the signal fires.
     */
    private final Signal.Handler<com.apple.fashion.library.operation.Operation<Void>> _signInDoneHandler =
            new Signal.Handler<Operation<Void>>() {

                @Override
                public void onDispatch(Operation<Void> voidOperation) {

                    // Reported errors must be handled on the UI thread.
                    final Throwable throwable = voidOperation.getThrowable();

                    _authFragment.getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            respondToAuthentication(throwable);
                        }
                    });
                }
    };

    protected AuthenticationHandler(AuthenticationFragment fragment,
                                    LibraryModel libraryModel, ISignInHandler signInHandler) {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating new handler.");

        // A null fragment is rejected at once because every method dereferences it; libraryModel
        // and signInHandler are not checked.
        if (fragment == null) {
            throw new IllegalArgumentException("AuthenticationHandler must be created with a non-null " +
                    "AuthenticationFragment");
        }

        _authFragment = fragment;

        _libraryModel = libraryModel;
        _signInHandler = signInHandler;
    }

    public void handleAuthentication()
    {
        // Clear out any previous error.
        _authFragment.clearError();

        // The && short-circuits, so checking stops at the first failure and only that error is
        // shown; for example, when offline the ID and password are not checked. Clearing first
        // lets showError write the new message.
        if (_authFragment.validateNetwork() && _authFragment.validateAuthIdInput()
                && _authFragment.validatePasswordInput()) {

            _authFragment.showProgressDialog();
            // attach comes before signIn so the model change that announces the new SignIn
            // operation is observed.
            attach();
            _signInHandler.signIn(_authFragment.getAuthId(), _authFragment.getPassword());
        }
    }

    public void attach() {
        _libraryModel.getChangedSignal().add(_changeHandler);
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "just attached handler");
    }

    public void detach() {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "now detaching handler");
        _libraryModel.getChangedSignal().remove(_changeHandler);

        // Removes the done handler from the SignIn that is current at this moment; an operation
        // that is no longer current is left untouched.
        Operation currentOperation = _libraryModel.getCurrentStateChangingOperation();

        if (currentOperation instanceof SignIn) {
            SignIn authOperation = (SignIn)currentOperation;
            authOperation.getWorkDoneSignal().remove(_signInDoneHandler);
        }
    }

    /**
     * The outcome depends on the model state, not on the throwable alone: signed in dismisses the
     * sign-in dialog, a temporary ViewerException shows the temporary-error message, and anything
     * else, including null, shows the wrong ID/password message. dismissDialog already detaches
     * through cleanupAfterDialog before the final detach.
     */
    public void respondToAuthentication(Throwable t) {
        _authFragment.dismissDialog();

        if (_libraryModel.isSignedIn()) {

            _authFragment.dismiss();
        }
        else if (t instanceof ViewerException && ((ViewerException)t).temporary) {
            _authFragment.showTransientError(_authFragment.getResources().getString(R.string.error_temp));
        }
        else {
            _authFragment.showTransientError(_authFragment.getResources().getString(R.string.error_wrong_id_pass));
        }

        detach();
    }
}
