package com.apple.fashion.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.apple.fashion.LibraryActivity;
import com.apple.fashion.R;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.library.operation.SignIn;
import com.apple.fashion.model.Folio;
import com.apple.fashion.testing.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Signing in and out from the library through the sign-in form and the entitlement servers. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationFragmentTest {

    private LibraryActivity _activity;
    private LibraryModel _libraryModel;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServers();
        AppTestSupport.useWifi();
        AppTestSupport.forgetDaos();
        // The library's first update is a state-changing operation that a sign-in would wait for.
        _activity = AppTestSupport.startLibrary();
        _libraryModel = AppTestSupport.get(LibraryModel.class);
    }

    /** Opens the sign-in form from the library menu and returns it. */
    private AuthenticationFragment openSignInForm() throws Exception {
        // The fragment handles the item but returns false, as the activity's own handler does.
        shadowOf(_activity).clickMenuItem(R.id.menu_sign_in);
        AuthenticationFragment form = (AuthenticationFragment) _activity.getFragmentManager().findFragmentByTag("authDialog");
        assertNotNull(form);
        assertTrue(form.getDialog().isShowing());
        return form;
    }

    private static void submit(AuthenticationFragment form, String id, String password) {
        Dialog dialog = form.getDialog();
        ((EditText) dialog.findViewById(R.id.id_input)).setText(id);
        ((EditText) dialog.findViewById(R.id.password_input)).setText(password);
        dialog.findViewById(R.id.auth_button).performClick();
    }

    private static String errorOf(AuthenticationFragment form) {
        return ((TextView) form.getDialog().findViewById(R.id.textError)).getText().toString();
    }

    /**
     * A listed account signs in through the form, and the library then shows the account's
     * issues as entitled; the menu's sign-out item ends it and takes them back.
     */
    @Test
    public void listedAccountSignsInAndMenuSignsOut() throws Exception {
        AppTestSupport.entitlement.addEntitlement("reader@example.com", "com.apple.fashion.issue.2015_06");
        final Folio paid = _libraryModel.getFolios().get("paid-folio");
        assertTrue(paid.canPurchase());

        final AuthenticationFragment form = openSignInForm();
        submit(form, "reader@example.com", "summer2015");

        assertTrue(AppTestSupport.waitFor(() -> _libraryModel.isSignedIn() && form.getDialog() == null));
        assertTrue(AppTestSupport.waitFor(() -> "integrator".equals(paid.getEntitlementType())));

        shadowOf(_activity).clickMenuItem(R.id.menu_sign_in);
        assertTrue(AppTestSupport.waitFor(() -> !_libraryModel.isSignedIn()
                && _libraryModel.getCurrentStateChangingOperation() == null));
        assertTrue(paid.canPurchase());
    }

    /** An empty id or password is refused on the form, before anything is sent. */
    @Test
    public void emptyIdOrPasswordIsRefusedWithItsMessage() throws Exception {
        AuthenticationFragment form = openSignInForm();

        submit(form, "", "summer2015");
        assertEquals(_activity.getString(R.string.no_login), errorOf(form));

        submit(form, "reader@example.com", "");
        assertEquals(_activity.getString(R.string.no_password), errorOf(form));

        // Nothing was sent: no sign-in operation started.
        assertFalse(_libraryModel.getCurrentStateChangingOperation() instanceof SignIn);
        assertFalse(_libraryModel.isSignedIn());
        assertTrue(form.getDialog().isShowing());
    }

    /** A wrong password is refused by the sign-in server, and the form says so. */
    @Test
    public void wrongPasswordIsRefusedAsInvalidCredentials() throws Exception {
        final AuthenticationFragment form = openSignInForm();
        submit(form, "reader@example.com", "winter2015");

        assertTrue(AppTestSupport.waitFor(() -> errorOf(form).equals(_activity.getString(R.string.error_wrong_id_pass))));
        assertFalse(_libraryModel.isSignedIn());
        assertTrue(form.getDialog().isShowing());
    }
}
