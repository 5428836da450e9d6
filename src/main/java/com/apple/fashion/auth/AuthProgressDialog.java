package com.apple.fashion.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.apple.fashion.R;

/**
 * Dialog used to denote loading state.  Displays an indeterminate progress bar.
 */
public class AuthProgressDialog extends DialogFragment {

    /**
     * The fragment that showed this dialog. onCancel calls back into it, so it has to be set
     * before the dialog can be cancelled.
     */
    private AuthenticationFragment _fragment = null;

    public AuthProgressDialog() {
        super();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ProgressDialog pd = new ProgressDialog(getActivity());

        pd.setMessage(getResources().getString(R.string.signing_in));
        pd.setIndeterminate(true);
        // Cancelling, for example with Back, reaches onCancel, which detaches the fragment's
        // sign-in handler and clears its progress flag.
        pd.setCancelable(true);

        return pd;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        _fragment.cleanupAfterDialog();
    }

    /**
     * Lets AuthProgressDialog figure out how to respond to onCancel()
     *
     * @param fragment the AuthFragment that launched this AuthProgressDialog
     */
    public void setAuthFragment(AuthenticationFragment fragment) {
        _fragment = fragment;
    }
}
