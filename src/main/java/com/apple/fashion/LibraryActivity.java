/*
 * Main library screen: a purchasing activity that chooses between an HTML and a native library
 * fragment and shows the authentication dialog on request. It routes sign-in either to the library
 * fragment or to the library model. The fragment is always kept under the libraryFragmentTag tag,
 * which signIn uses to find it again. A sign-in that comes back null is retried once the model's
 * current state-changing operation is removed.
 */
package com.apple.fashion;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.apple.fashion.auth.AuthProgressDialogFactory;
import com.apple.fashion.auth.AuthenticationFragment;
import com.apple.fashion.auth.AuthenticationHandlerFactory;
import com.apple.fashion.auth.ISignInHandler;
import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.library.operation.SignIn;
import com.apple.fashion.purchasing.PurchasingActivity;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.utils.AssetUtils;
import com.apple.fashion.utils.DeviceUtils;
import com.apple.fashion.utils.ExternalIntentHandler;
import com.apple.fashion.utils.NetworkUtils;

import javax.inject.Inject;

public class LibraryActivity extends PurchasingActivity implements ISignInHandler {

	@Inject LibraryModel _libraryModel;
	@Inject DeviceUtils _deviceUtils;
	@Inject ExternalIntentHandler _externalIntentHandler;
	@Inject AuthenticationHandlerFactory _authenticationHandlerFactory;
	@Inject AuthProgressDialogFactory _authProgressDialogFactory;
	@Inject NetworkUtils _networkUtils;
	@Inject SettingsService _settingsService;
	@Inject AssetUtils _assetUtils;
	
	public LibraryActivity() {
		// Fields are injected from the application graph at construction, so they are ready before
		// onCreate.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An instance that was launched with FLAG_ACTIVITY_NEW_TASK into a task it does not root
		// finishes at once. The return skips layout and fragment setup for that instance.
		if (!isTaskRoot()
				&& (getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK) {
			// Not the root of its task, so this instance just finishes.
			DpsLog.w(DpsLogCategory.ACTIVITY, "FolioActivity should only launch as the root activity. Finishing.");
			finish();
			return;
		} else {
			// Apply the orientation lock declared in the manifest
			_deviceUtils.setOrientationFromManifestLock(this);
		}

		super.setContentView(R.layout.activity_library);

		final FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// A fragment still registered under the tag, for example after recreation, is reused
		// instead of being built again.
		Fragment fragment = getFragmentManager().findFragmentByTag("libraryFragmentTag");

		if (fragment == null) {
			// The choice depends on whether the HTML library assets are available, the same test
			// shouldDisableNativeAlert uses.
			if (isHTMLLibraryEnabled()) {
				fragment = new HtmlLibraryFragment();
			} else {
				fragment = new NativeLibraryFragment();
			}
		}
		transaction.replace(R.id.content_frame, fragment, "libraryFragmentTag");
		transaction.commit();
	}

	public void showAuthentication() {
		final Fragment dialog = getFragmentManager().findFragmentByTag("authDialog");
		// At most one dialog is added. Executing pending transactions right away makes the dialog
		// findable by its tag, so a quick second call finds it and adds nothing.
		if (dialog == null) {
			final AuthenticationFragment authDlg = new AuthenticationFragment();
			authDlg.show(getFragmentManager(), "authDialog");
			getFragmentManager().executePendingTransactions();
		}
	}

	public boolean shouldDisableNativeAlert() {
		return isHTMLLibraryEnabled();
	}

	private boolean isHTMLLibraryEnabled() {
		return _assetUtils.isHtmlLibraryAvailable();
	}

	/**
	 * Signs in through the library fragment if it handles sign-in, otherwise through the library model.
	 */
	@Override
	public SignIn signIn(final String username, final String password) { 

		final Fragment activeFragment = this.getFragmentManager().findFragmentByTag("libraryFragmentTag");

		SignIn signInOp;

		if (activeFragment instanceof ISignInHandler ) {
			// Fragment handles the signin, just pass along
			signInOp = ((ISignInHandler)activeFragment).signIn(username, password);
		} else {
			// Otherwise sign in through the model.
			signInOp = _libraryModel.signIn(username, password);	
		}

		// If signInOp returns null, operation is blocked and will be attempted again once blocked op is done with.
		if (signInOp == null) {
			// The handler fires once, when the blocking operation is removed, and calls signIn
			// again with the same credentials. The retry's result is not passed back to this
			// caller, who receives null.
			_libraryModel.getCurrentStateChangingOperation().getRemovedSignal().addOnce(new Signal.Handler() {
				@Override
				public void onDispatch(Object signalContext) {
					signIn(username, password);
				}
			});
		}
		return signInOp;
	}
}
