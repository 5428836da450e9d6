/*
 * Presents the sign-in dialog: it collects an ID and password, checks them and the network state,
 * and hands submission to an AuthenticationHandler created in each onCreateDialog call. Errors
 * appear in a single error TextView; transient errors register ErrorClearingTextWatchers on the
 * input fields, tracked by view ID so they can be saved in onSaveInstanceState and restored on
 * recreation. A separate AuthProgressDialog, found again by the tag "AuthProgressDialog", covers
 * an in-flight sign-in, and the saved progressDialogShowing flag lets onResume reattach to a
 * running sign-in or finish it. Injection happens in onAttach, which must precede onCreateDialog.
 */
package com.apple.fashion.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.parser.OverlayType;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.library.operation.Operation;
import com.apple.fashion.library.operation.OperationState;
import com.apple.fashion.library.operation.SignIn;
import com.apple.fashion.utils.ExternalIntentHandler;
import com.apple.fashion.utils.NetworkUtils;
import com.apple.fashion.utils.UriUtils;
import com.google.common.base.Strings;

import java.net.URISyntaxException;

import javax.inject.Inject;

/**
 * The injected fields are package-private so the injection adapter in this package can assign them
 * directly; all of them are null until onAttach runs.
 */
public class AuthenticationFragment extends DialogFragment {

    //Injected data
    @Inject
    LibraryModel _libraryModel;
    @Inject
    AuthenticationHandlerFactory _authenticationHandlerFactory;
    @Inject
    AuthProgressDialogFactory _authProgressDialogFactory;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    ExternalIntentHandler _externalIntentHandler;

    //This is the view of the whole dialog
    private View _view = null;

    /**
     * Maps an EditText view ID to the one watcher currently set to clear an error for it; the
     * initial capacity of 2 fits the two input fields, and the entries drive both state saving and
     * the bulk removal in clearError().
     */
    private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers = new SparseArray<ErrorClearingTextWatcher>(2);

    /**
     * Set by showProgressDialog and cleared by cleanupAfterDialog; it is written to the saved
     * state so a recreated fragment knows a sign-in may still be running.
     */
    private boolean progressDialogShowing = false;

    /**
     * Replaced on every onCreateDialog call; the click, editor and lifecycle callbacks all
     * dereference it, so they rely on onCreateDialog having run first.
     */
    private AuthenticationHandler _handler = null;


    private View.OnClickListener _forgotPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The URL is read again at click time; connectWebLink attaches this listener only when
            // the same key parses to a URI with a scheme.
            Uri uri = Uri.parse(_settingsService.getString("SignInUi/ForgotPasswordUrl"));
            _externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
        }
    };

    private View.OnClickListener _createAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Uri uri = Uri.parse(_settingsService.getString("SignInUi/CreateAccountUrl"));
            _externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
        }
    };

    private View.OnClickListener _signInButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            _handler.handleAuthentication();
        }
    };

    private TextView.OnEditorActionListener _doneButtonHandler = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            // A soft keyboard reports IME_ACTION_DONE with a null event, while a hardware Enter
            // key arrives as a KeyEvent with some other action ID, so both cases start sign-in.
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                _handler.handleAuthentication();
            }
            // Returning false leaves the action unconsumed, so the default editor handling still
            // runs after sign-in starts.
            return false;
        }
    };

    public AuthenticationFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context must be a MainApplication; injecting here fills the @Inject
        // fields before onCreateDialog uses the factories and settings.
        MainApplication app = (MainApplication)activity.getApplicationContext();
        app.getApplicationGraph().inject(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setTitle(getResources().getString(R.string.sign_in));
        dialogBuilder.setIcon(R.drawable.ic_lock_inset);

        // The current activity becomes the sign-in handler only if it implements ISignInHandler;
        // otherwise null is passed on to the handler.
        ISignInHandler signInHandler = MainApplication.getCurrentActivity() instanceof ISignInHandler
                ? (ISignInHandler) MainApplication.getCurrentActivity()
                : null;

        _handler = _authenticationHandlerFactory.createAuthenticationHandler(this, signInHandler);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A null parent is used because the AlertDialog supplies its own container through
        // setView.
        _view = inflater.inflate(R.layout.fragment_authentication, null);

        ///////////////////////////////////////////// Set Up Buttons /////////////////////////////////////////////

        Button submitButton = (Button)_view.findViewById(R.id.auth_button);
        submitButton.setOnClickListener(_signInButtonClickListener);
        EditText doneButtonEditText = (EditText)_view.findViewById(R.id.password_input);
        doneButtonEditText.setOnEditorActionListener(_doneButtonHandler);

        // Each link stays hidden unless its settings key yields a URL with a scheme.
        connectWebLink(R.id.textForgotCredentials, "SignInUi/ForgotPasswordUrl", _forgotPasswordListener);
        connectWebLink(R.id.textCreateAccount, "SignInUi/CreateAccountUrl", _createAccountListener);

        /*
          Restore input error messages and progress dialog if "savedInstanceState" exists.
         */
        if (savedInstanceState != null) {
            // This must follow inflation, since addClearingTextWatcher looks up the input views
            // inside _view; only the watchers are rebuilt here, from the error texts saved per
            // view ID.
            restoreTextWatchers(savedInstanceState);
            // Only the flag is restored here; reconnecting to the existing progress dialog and the
            // running operation happens in onResume.
            if (savedInstanceState.getBoolean("progressDialogShowing")) {
                progressDialogShowing = true;
            }
        }

        dialogBuilder.setView(_view);
        //Allow user to tap to the window to make the dialog go away
        AlertDialog createdDialog = dialogBuilder.create();
        // ADJUST_PAN pans the window to keep the focused field visible above the soft keyboard
        // instead of resizing the dialog.
        createdDialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);
        createdDialog.setCanceledOnTouchOutside(true);
        return createdDialog;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the no-connection message appears or clears whenever the dialog
        // returns to the foreground.
        validateNetwork();
        //Connect text field events to validator methods below
        EditText authIdEditText = (EditText)(_view.findViewById(R.id.id_input));
        // Validation runs only when focus leaves a field, so an empty-field error shows after the
        // user moves on rather than while typing.
        authIdEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validateAuthIdInput();
                }
            }
        });
        EditText passwordEditText = (EditText)(_view.findViewById(R.id.password_input));
        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validatePasswordInput();
                }
            }
        });

        /* Because this dialog could have been destroyed (and recreated) during sign-in, we need to see whether there
        was a sign-in operation that remains.
         */
        if (progressDialogShowing) {

            //Reconnect the existing progress dialog to this fragment.
            AuthProgressDialog pd = (AuthProgressDialog)this.getFragmentManager()
                    .findFragmentByTag("AuthProgressDialog");
            // The progress dialog outlives this fragment instance across recreation, so its cancel
            // callback has to be pointed at the new instance.
            pd.setAuthFragment(this);

            Operation currentOperation = _libraryModel.getCurrentStateChangingOperation();

            // A current SignIn that has not FAILED counts as still running, so the handler
            // subscribes again; anything else, such as another operation, none, or a failed
            // SignIn, counts as finished. For example, if the sign-in ended during recreation,
            // respondToAuthentication(null) dismisses the dialog when the model is signed in, and
            // otherwise shows the wrong ID/password message, because a null throwable is never a
            // temporary ViewerException.
            if (currentOperation instanceof SignIn && currentOperation.getState() != OperationState.FAILED) {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");
                _handler.attach();
            }
            else {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");
                dismissDialog();
                _handler.respondToAuthentication(null);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        /*
          If errors are present, pass them along as instance states so we can be restored with them when
          this fragment is re-instantiated.
         */
        for (int i = 0; i < _viewsWithTextWatchers.size(); i++) {
            // Each entry is saved under the EditText view ID as a decimal string with the
            // watcher's error text as its value, the same format restoreTextWatcher reads back for
            // the two input IDs.
            int key = _viewsWithTextWatchers.keyAt(i);
            // get the object by the key.
            outState.putString(Integer.toString(key), _viewsWithTextWatchers.get(key).getErrorText());
        }

        // Only true is written; a missing key reads back as false through getBoolean's default.
        if (progressDialogShowing)
            outState.putBoolean("progressDialogShowing", true);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching on pause stops model and sign-in signals from reaching this fragment while it
        // is not resumed; onResume subscribes again when progressDialogShowing shows a sign-in may
        // still be running.
        _handler.detach();
    }

    /**
     * Reads the live field text; _view exists only after onCreateDialog.
     */
    public String getAuthId() {

        EditText editText = (EditText) _view.findViewById(R.id.id_input);
        return editText.getText().toString();
    }

    public String getPassword() {

        EditText editText = (EditText) _view.findViewById(R.id.password_input);
        return editText.getText().toString();
    }

    /**
     * The message is written only when the error view is empty, so the first error shown wins, and
     * the return value tells callers whether to add clearing watchers. For example, while "no
     * connection" is showing, a later missing-password message is dropped and false is returned.
     */
    public boolean showError(String message) {
        TextView errorText = (TextView)_view.findViewById(R.id.textError);

        if (errorText.getText() == null || errorText.getText().length() < 1) {
            errorText.setText(message);
            return true;
        }

        return false;
    }

    /**
     * Clears only when the shown text equals message, so a watcher or the network check removes
     * only its own error and leaves a different one in place.
     */
    public boolean clearError(String message) {
        TextView errorText = (TextView)_view.findViewById(R.id.textError);

        if (errorText.getText() != null && errorText.getText().equals(message)) {
            errorText.setText("");
            return true;
        }

        return false;
    }

    /**
     * Clears whatever error is shown and queues removal of every tracked watcher; nothing happens,
     * and false is returned, when no error is shown.
     */
    public boolean clearError() {
        TextView errorText = (TextView)_view.findViewById(R.id.textError);

        if (errorText.getText() != null && errorText.getText().length() > 0) {
            errorText.setText("");

            for (int i = 0; i < _viewsWithTextWatchers.size(); i++)
            {
                int key = _viewsWithTextWatchers.keyAt(i);
                ErrorClearingTextWatcher textWatcher = _viewsWithTextWatchers.get(key);

                removeTextWatcher(key, textWatcher);
            }

            return true;
        }

        return false;
    }

    /**
     * The same message is tied to both input fields, so typing in either one clears it.
     */
    public void showTransientError(String message) {
        /* Clear error status of invalid EditText if this error message needs to be displayed.
         * Otherwise, this message will not be shown, and we want to give the user another chance
         * with these input field values.
         */
        if (showError(message)) {
            addClearingTextWatcher(R.id.id_input, message);
            addClearingTextWatcher(R.id.password_input, message);
        }
    }

    /**
     * Shows a transient error that will be cleared out after errorResId is focused and a key is typed
     * into the edit text.
     *
     * @param message The error message that will be displayed.
     * @param errorResId The id of the edit text where the error occurred.
     */
    public void showTransientError(String message, int errorResId) {
        /* Clear error status of invalid EditText if this error message needs to be displayed.
         * Otherwise, this message will not be shown, and we want to give the user another chance
         * with these input field values.
         */
        if (showError(message)) {
            addClearingTextWatcher(errorResId, message);
        }
    }

    /**
     * When the match succeeds, the map entry is deleted at once, while the listener itself is
     * removed later through a posted runnable.
     */
    public void clearTransientError(final int editTextId, final ErrorClearingTextWatcher textWatcher, String message) {
        //only clear the error message if it's currently associated with that text watcher
        if (clearError(message))
        {
            _viewsWithTextWatchers.delete(editTextId);
            removeTextWatcher(editTextId, textWatcher);
        }
    }

    public boolean validateAuthIdInput() {

        String testString = ((EditText)(_view.findViewById(R.id.id_input))).getText().toString();
        // Null or empty text is invalid; text made only of spaces passes.
        boolean isValid = !Strings.isNullOrEmpty(testString);

        if (!isValid) {
            String errorText = getResources().getString(R.string.no_login);
            showTransientError(errorText, R.id.id_input);
        }

        return isValid;
    }

    public boolean validatePasswordInput() {
        String testString = getPassword();
        // Applies the same rule as the ID check: only null or zero-length text fails.
        boolean isValid = (testString != null && testString.length() > 0);

        if (!isValid) {
            String errorText = getResources().getString(R.string.no_password);
            showTransientError(errorText, R.id.password_input);
        }

        return isValid;
    }

    /**
     * clearError(errorText) removes only this exact message, so an online check never erases a
     * different error.
     */
    public boolean validateNetwork() {
        String errorText = getResources().getString(R.string.no_connection);
        boolean isOnline = _networkUtils.isOnline();

        if (!isOnline)
            showError(errorText);
        else
            clearError(errorText);

        return isOnline;
    }

    /**
     * The fixed tag "AuthProgressDialog" is how dismissDialog and onResume find this dialog again,
     * and setAuthFragment comes before show so a cancel always reaches this fragment.
     */
    public void showProgressDialog() {

        AuthProgressDialog progressDialog = _authProgressDialogFactory.createAuthProgressDialog();
        progressDialog.setAuthFragment(this);
        progressDialog.show(this.getFragmentManager(), "AuthProgressDialog");

        progressDialogShowing = true;

        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]", progressDialog.toString());
    }

    public void dismissDialog() {

        // A missing dialog is only logged, and cleanupAfterDialog runs either way, so the handler
        // is always detached and the flag cleared.
        AuthProgressDialog pd = (AuthProgressDialog)this.getFragmentManager().findFragmentByTag("AuthProgressDialog");
        if (pd != null)
            pd.dismiss();
        else {
            DpsLog.i(DpsLogCategory.AUTH_VIEW,
                    "dismissDialog was requested, but no dialog was found to dismiss.");
        }

        cleanupAfterDialog();
    }

    /**
     * AuthProgressDialog.onCancel also calls this, so cancelling the progress dialog stops this
     * fragment from receiving the sign-in result.
     */
    public void cleanupAfterDialog() {
        _handler.detach();
        progressDialogShowing = false;
    }

    private void restoreTextWatchers(Bundle savedInstanceState) {
        // Only the two input IDs are read back, matching the fields that this fragment's own
        // validators and transient errors attach watchers to.
        restoreTextWatcher(savedInstanceState, R.id.id_input);
        restoreTextWatcher(savedInstanceState, R.id.password_input);
    }

    private void restoreTextWatcher(Bundle savedInstanceState, int editTextId) {
        String errorText = savedInstanceState.getString(Integer.toString(editTextId));
        if (errorText != null) {
           addClearingTextWatcher(editTextId, errorText);
        }
    }

    private void addClearingTextWatcher(int editTextId, String errorText) {
        // Needs _view to be inflated, so this can run no earlier than onCreateDialog.
        EditText foundView = (EditText)_view.findViewById(editTextId);
        addClearingTextWatcherToView(foundView, errorText);
    }

    private void addClearingTextWatcherToView(EditText foundView, String errorText) {
        // The new watcher is added before the old one is removed, and that removal is posted, so
        // both can stay registered until the posted runnable runs; the map then keeps only the new
        // one for this view.
        ErrorClearingTextWatcher textWatcher = new ErrorClearingTextWatcher(this, foundView.getId(), errorText);
        foundView.addTextChangedListener(textWatcher);
        //replace any previous text watcher registered for this view
        ErrorClearingTextWatcher oldTextWatcher = _viewsWithTextWatchers.get(foundView.getId());
        if (oldTextWatcher != null)
        {
            removeTextWatcher(foundView.getId(), oldTextWatcher);
            DpsLog.d(DpsLogCategory.AUTH_VIEW,
                    "Now actually removing TW for view ID [%d] with message [%s].",
                    foundView.getId(), errorText);
        }

        // Replacing the entry keeps at most one tracked watcher per view ID.
        _viewsWithTextWatchers.put(foundView.getId(), textWatcher);
    }

    /**
     * Removes the text watcher on the view's UI thread.
     */
    private void removeTextWatcher(final int editTextId, final ErrorClearingTextWatcher textWatcher) {
        final EditText foundView = (EditText)_view.findViewById(editTextId);
        // post runs the removal on the view's UI thread after the current work finishes instead of
        // during this call.
        foundView.post(new Runnable() {
            @Override
            public void run() {
                foundView.removeTextChangedListener(textWatcher);
                DpsLog.d(DpsLogCategory.AUTH_VIEW,
                        "Now actually removing TW for view ID [%d] with message [%s].",
                        editTextId, textWatcher.getErrorText());
            }
        });
    }

    private void connectWebLink(int viewId,
                                                       String settingsKey, View.OnClickListener clickListener) {
        final TextView textView = ((TextView)_view.findViewById(viewId));
        String linkUrl = _settingsService.getString(settingsKey);

        // A missing setting, a value that fails to parse, or one that parses without a scheme,
        // such as a bare host name, all hide the link; a parse failure is also logged.
        if (linkUrl != null) {
            // Set visible only if we have a link to display
            java.net.URI uri = null;
            try {
                uri = UriUtils.stringToJavaUri(linkUrl);
            } catch (URISyntaxException e) {
                DpsLog.w(DpsLogCategory.AUTHENTICATION, e, "unable to parse a valid URL from the text in the configuration file: %s", linkUrl);
            }

            if (uri != null && uri.getScheme() != null) {
                textView.setOnClickListener(clickListener);
            }
            else {
                textView.setVisibility(View.GONE);
            }
        }
        else
            textView.setVisibility(View.GONE);
    }
}
