/*
 * Shows the library as a grid of covers and drives library refresh, sign-in, sign-out and
 * subscription from the options menu. The constructor fills the injected services from the
 * application graph. onCreate subscribes handlers to library-model, network and authentication
 * signals, and onDestroy removes them. Library operations report back through these handlers:
 * starting an update, sign-out or subscribe shows the progress bar, and the done handler hides it,
 * records whether a refresh is still needed, and signs out when an update fails with an invalid
 * ticket. Most refreshes go through updateLibrary, which asks the user first when the library is
 * empty and the network is metered. View work from handlers is posted to the UI thread through
 * runOnUiThread.
 */
package com.apple.fashion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.SearchView;

import com.adobe.widget.ProgressBar;
import com.apple.fashion.analytics.TrackerServiceUtils;
import com.apple.fashion.auth.AuthenticationProvider;
import com.apple.fashion.auth.ISignInHandler;
import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.parser.OverlayType;
import com.apple.fashion.image.BitmapFactory;
import com.apple.fashion.library.CoverAdapter;
import com.apple.fashion.library.CoverGridView;
import com.apple.fashion.library.LibraryInfoView;
import com.apple.fashion.library.PreviewCachingStrategy;
import com.apple.fashion.library.PreviewCachingStrategyFactory;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.library.model.LibraryViewModel;
import com.apple.fashion.library.operation.LibraryUpdate;
import com.apple.fashion.library.operation.Operation;
import com.apple.fashion.library.operation.OperationState;
import com.apple.fashion.library.operation.SignIn;
import com.apple.fashion.library.operation.SignOut;
import com.apple.fashion.library.operation.Subscribe;
import com.apple.fashion.library.operation.exceptions.DistributionException;
import com.apple.fashion.library.operation.exceptions.PurchasingException;
import com.apple.fashion.library.preview.FolioPreviewProvider;
import com.apple.fashion.library.settings.SettingsActivity;
import com.apple.fashion.model.PropertyChange;
import com.apple.fashion.placeholder.SdcardBrowserActivity;
import com.apple.fashion.purchasing.PurchasingService;
import com.apple.fashion.purchasing.PurchasingServiceFactory;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.utils.AlertUtils;
import com.apple.fashion.utils.DeviceUtils;
import com.apple.fashion.utils.ExternalIntentHandler;
import com.apple.fashion.utils.NetworkUtils;
import com.apple.fashion.utils.PdfUtils;
import com.apple.fashion.utils.PreferencesService;
import com.apple.fashion.utils.UriUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.apple.fashion.utils.concurrent.ThreadUtils;
import com.google.common.base.Strings;

import java.util.List;

import javax.inject.Inject;

/**
 * Fragment that shows and manages the library.
 */
public class NativeLibraryFragment extends Fragment implements ISignInHandler
{
	/**
	 * These fields are filled by the application graph in the constructor. Every handler and
	 * lifecycle method below reads them.
	 */
	@Inject PreviewCachingStrategyFactory _cachingStrategyFactory;
	@Inject LibraryModel _libraryModel;
	@Inject LibraryViewModel _libraryViewModel;
	@Inject ExternalIntentHandler _externalIntentHandler;
	@Inject DeviceUtils _deviceUtils;
	@Inject SettingsService _settingsService;
	@Inject PurchasingServiceFactory _purchasingServiceFactory;
	@Inject FolioPreviewProvider _previewProvider;
	@Inject AuthenticationProvider _authenticationProvider;
	@Inject BackgroundExecutor _executor;
	@Inject NetworkUtils _networkUtils;
	@Inject BitmapFactory _bitmapFactory;
	@Inject ThreadUtils _threadUtils;
	@Inject PreferencesService _preferencesService;
	@Inject TrackerServiceUtils _trackerServiceUtils;
	@Inject AlertUtils _alertUtils;

	/** Grid view to show library in */
	private CoverGridView _gridView;
	/**
	 * Created in onStart for the current grid and set back to null in onStop. While the fragment
	 * is started it serves as both the adapter's data-set observer and the grid's scroll listener.
	 */
	private PreviewCachingStrategy _cachingStrategy = null;
	
	/** Progress bar */
	private ProgressBar _progressBar;
	
	/** Whether library needs to be refreshed from network */
	private boolean _libraryUpdateNeeded = true;
	
	/** True if the options menu was already created */
	private boolean _optionsMenuCreated = false;
	
	/** Alert dialog asking how to handle a metered network connection. */
	private AlertDialog _meteredAlertDialog = null;
	
	/** Whether folio filtering is turned on or off */
	private final boolean _folioFilterOn;

	/** Search view for user to filter documents by search */
	private SearchView _searchView;
	
	/** Search menu item */
	private MenuItem _searchItem;
	
	/** Library information view in case there are no folios available */
	private LibraryInfoView _libraryInfoView;
	
	/** Handler for library changes */
	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
	{
		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> arg)
		{
			// One batch can hold several property changes, and each is checked by name. A single
			// batch can therefore both attach operation handlers and refresh the menu.
			for (PropertyChange<LibraryModel> propertyChange : arg)
			{
				if (propertyChange.getPropertyName().equals("currentStateChangingOperation"))
				{
					// The operation is read again from the model rather than from the change, so
					// it may be null once the operation has ended. A null value fails every
					// instanceof check below, so nothing is attached.
					final Operation mCurrentStateChanging = _libraryModel.getCurrentStateChangingOperation();
					
					if (mCurrentStateChanging instanceof LibraryUpdate || 
						mCurrentStateChanging instanceof SignOut || 
						mCurrentStateChanging instanceof Subscribe )
					{
						// addOnce fires the done handler for this operation's work-done signal
						// only once. A later operation gets its own registration from its own
						// property change.
						mCurrentStateChanging.getWorkDoneSignal().addOnce(_libraryOperationDoneHandler);
						
						// Visibility is set through runOnUiThread so the view changes on the UI
						// thread, whatever thread dispatched the signal.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								_progressBar.setVisibility(View.VISIBLE);
							}
						});
					}
					
					// Adding subscribe exceptionhandler so that the view can show the error 
					// thrown from purchasing service inside a pop up
					if (mCurrentStateChanging instanceof Subscribe)
					{
						((Subscribe) mCurrentStateChanging).getWorkDoneSignal().addOnce(
								_subscribeExceptionHandler);
						// Attached before the operation starts: a Subscribe that ends at once is
						// removed before subscribe() below gets to attach the same handler.
						mCurrentStateChanging.getRemovedSignal().addOnce(_subscribeFinishedHandler);
					}
				}
				
				if (propertyChange.getPropertyName().equals("isCurrentlySubscribed"))
				{
					// A subscription change can hide or show the subscribe item, so the menu is
					// rebuilt.
					workaroundMenuPrerendering();
				}
			}
		}
	};
	
	private final Signal.Handler<Operation<Void>> _subscribeExceptionHandler = new Signal.Handler<Operation<Void>>()
	{
		@Override
		public void onDispatch(Operation<Void> operation)
		{
			// Only a PurchasingException produces a dialog. Any other throwable, or a null one, is
			// ignored.
			Throwable throwable = operation.getThrowable();
			
			// Display the error thrown from purchasing service inside a pop up
			if (throwable instanceof PurchasingException)
			{
				// getAlertMessageId supplies a string resource id, and alert shows nothing when
				// that id is 0.
				alert(((PurchasingException) throwable).getAlertMessageId());
			}
		}
	};
	
	/** On change handler for network connectivity events */
	private final Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>()
	{
		@Override
		public void onDispatch(NetworkInfo networkInfo)
		{
			// Refreshes only while a refresh is pending, the network is connected and no
			// state-changing operation is running. A null NetworkInfo counts as disconnected.
			// Example: onStart sets the flag to true and a completed update clears it, so later
			// reconnects do nothing until the next onStart.
			if (_libraryUpdateNeeded && (networkInfo != null && networkInfo.isConnected()))
			{
				if (_libraryModel.getCurrentStateChangingOperation() == null)
				{
					updateLibrary();
				}
			}
		}
	};

	/** Handler for library operation done event */
	private final Signal.Handler<Operation<Void>> _libraryOperationDoneHandler = new Signal.Handler<Operation<Void>>()
	{
		@Override
		public void onDispatch(Operation<Void> operation)
		{
			// This handler runs for update, sign-out and subscribe operations alike, but only an
			// update changes the pending-refresh flag.
			if (operation instanceof LibraryUpdate)
			{
				// Only a completed update clears the flag. Any other end state leaves it true, so
				// the next connection event or resume tries again.
				if (operation.getState() == OperationState.COMPLETED)
				{
					_libraryUpdateNeeded = false;
				}
				else
				{
					Throwable t = operation.getThrowable();
					// An invalid-ticket distribution error signs the user out. Other failures just
					// leave the refresh pending.
					if (t instanceof DistributionException && ((DistributionException)t).getErrorCode() == ViewerExceptionCode.INVALID_TICKET)
					{
						_libraryModel.signOut();
					}
				}
			}
			
			// Runs for every operation type: it hides the progress bar and re-checks the info
			// view, since the folios or the sign-in state may have changed.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					_progressBar.setVisibility(View.INVISIBLE);
					setupLibraryInfoView();
				}
			});
		}
	};

	private LibraryInfoView.OnLinkClickListener _onLinkClickListener = new LibraryInfoView.OnLinkClickListener()
	{
		@Override
		public void onClick(String href)
		{
				// The sign-in link opens authentication through the host activity. Any other href
				// is parsed as a Uri and opened with an ACTION_VIEW intent.
				if (href.equals("acv:signIn"))
				{
					showAuthentication();
				}
				else
				{
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
					startActivity(i);
				}
		}
	};

	private Signal.Handler<Boolean> _authChangeHandler = new Signal.Handler<Boolean>()
	{
		@Override
		public void onDispatch(Boolean isLoggedIn)
		{
			// Signing in and signing out both change the sign-in item title and the info view, so
			// both are refreshed. The Boolean argument itself is not used.
			workaroundMenuPrerendering();
			
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					setupLibraryInfoView();
				}
			});
		}
	};
	
	/**
	 * This handler is added to the same library-model signal as _libraryChangeHandler, which also
	 * reacts to isCurrentlySubscribed. One such change therefore requests a menu invalidation from
	 * both handlers.
	 */
	private Signal.Handler<List<PropertyChange<LibraryModel>>> _subscribedChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
	{
		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> arg)
		{
			for (PropertyChange<LibraryModel> propertyChange : arg)
			{
				if (propertyChange.getPropertyName().equals("isCurrentlySubscribed"))
				{
					workaroundMenuPrerendering();
				}
			}
		}
	};

	private Signal.Handler<Operation<Void>> _signInFinishedHandler = new Signal.Handler<Operation<Void>>()
	{
		@Override
		public void onDispatch(Operation<Void> operation)
		{
			// Attached to a sign-in operation's removed signal. Only a completed sign-in refreshes
			// the library; a failed or cancelled one does nothing.
			if (OperationState.COMPLETED.equals(operation.getState()))
			{
				updateLibrary();
			}
		}
	};

	private Signal.Handler<Operation<Void>> _subscribeFinishedHandler = new Signal.Handler<Operation<Void>>()
	{
		@Override
		public void onDispatch(Operation<Void> operation)
		{
			// Applies the same rule to subscribe operations: only a completed subscription
			// triggers updateLibrary.
			if (OperationState.COMPLETED.equals(operation.getState()))
			{
				updateLibrary();
			}
		}
	};
	
	/**
	 * Default constructor
	 */
	public NativeLibraryFragment()
	{
		super();

		// Injection happens here, so every @Inject field is set before any lifecycle callback
		// reads it.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		// A retained fragment survives activity recreation, so onCreate and onDestroy run once for
		// its life, and its signal handlers and pending-refresh flag persist across configuration
		// changes.
		this.setRetainInstance(true);

		// folio filtering is disabled
	  _folioFilterOn = false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// setHasOptionsMenu makes the host call onCreateOptionsMenu. The handlers are stored in
		// fields so onDestroy can remove the same instances it added here.
		setHasOptionsMenu(true);
		_libraryModel.getChangedSignal().add(_libraryChangeHandler);
		_networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
		_authenticationProvider.getAuthenticationChangedSignal().add(_authChangeHandler);
		_libraryModel.getChangedSignal().add(_subscribedChangeHandler);	
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Removes the four handlers added in onCreate, so the model, network and authentication
		// services stop calling into this fragment.
		_libraryModel.getChangedSignal().remove(_libraryChangeHandler);
		_networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
		_authenticationProvider.getAuthenticationChangedSignal().remove(_authChangeHandler);
		_libraryModel.getChangedSignal().remove(_subscribedChangeHandler);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The progress bar, grid and info view are rebuilt on every onCreateView, while the
		// retained fragment keeps its other state.
		View v = inflater.inflate(R.layout.limitless_fragment_library, container, false);
		_progressBar = (ProgressBar) v.findViewById(R.id.adobe_library_progress_bar);
		_progressBar.setIndeterminate(true);

		_gridView = (CoverGridView) v.findViewById(R.id.adobe_library_grid_view);
	
		/* Adds the LibraryInfoView */
		if (_settingsService.isAdobeContentViewer())
		{
			// The info view is inflated only in content-viewer mode, so in other modes
			// _libraryInfoView stays null. setupLibraryInfoView checks the same setting before
			// using it.
			ViewGroup emptyViewContainer = (FrameLayout) v.findViewById(R.id.adobe_library_empty_view_container);
			inflater.inflate(R.layout.limitless_view_library_info, emptyViewContainer);
			_libraryInfoView = (LibraryInfoView)v.findViewById(R.id.adobe_library_info_view);
			_libraryInfoView.setOnLinkClickListener(_onLinkClickListener);
			setupLibraryInfoView();
		}

		// The adapter starts from the view model's current displayable folios.
		// updateDisplayableFoliosAsync then asks the view model to recompute them asynchronously.
		CoverAdapter adapter = new CoverAdapter(this.getActivity(), _libraryViewModel, _previewProvider, _libraryViewModel.getDisplayableFolios());			
		_libraryViewModel.updateDisplayableFoliosAsync();

		_gridView.setAdapter(adapter);
		return v;
	}

    @Override
    public void onStart()
    {
        super.onStart();
        // Each start marks a refresh as pending, so the next connected network event can still
        // update the library.
        _libraryUpdateNeeded = true;
        
        // A new caching strategy is made on each start and hooked in as both data-set observer and
        // scroll listener, and onStop undoes both. The grid must already have its adapter, which
        // onCreateView sets.
        _cachingStrategy = _cachingStrategyFactory.create(_gridView);
        _gridView.getAdapter().registerDataSetObserver(_cachingStrategy);
        _gridView.setOnScrollListener(_cachingStrategy);
    }
    
	@Override
	public void onResume()
	{
		super.onResume();

		Boolean shouldPrompt = _settingsService.getBoolean("Analytics/ShowOptInDialog");
		// The opt-in prompt appears only when the setting is explicitly true and the user has
		// never stored an analytics choice. A null setting, or any stored preference (true or
		// false), skips it.
		if (shouldPrompt != null && shouldPrompt.booleanValue() && _preferencesService.getBoolean(R.string.ANALYTICS_ENABLED_PREF) == null)
		{
			_trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
		}
		
	    // Each resume requests a refresh, which may show the metered-network dialog.
	    updateLibrary();
	}
	
	@Override
	public void onStop()
	{
	    super.onStop();
	    
	    // Unregisters the same strategy instance that onStart registered before dropping the
	    // reference, so it stops receiving adapter changes.
	    _gridView.getAdapter().unregisterDataSetObserver(_cachingStrategy);
	    _gridView.setOnScrollListener(null);
	    _cachingStrategy = null;
	    
	    // stop preview caching and clear the memory cache
	    _previewProvider.stopCachingAndClearMemoryCache();
	    
	    // release bitmap factory resources
	    _bitmapFactory.releaseResources(false);
	}
	
	@Override
	/* Prepares options menu */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.menu_library, menu);
		
		// Sign-in is removed only when there is no integrator id but there is an account id. With
		// both set, or neither, the item stays.
		if (Strings.isNullOrEmpty(_settingsService.getString("IntegratorId")) && !Strings.isNullOrEmpty(_settingsService.getString("AccountId")))
		{
			menu.removeItem(R.id.menu_sign_in);
		}

		// Subscribe is offered only when a default subscription product id is configured;
		// showSubscription reads the same setting.
		if (Strings.isNullOrEmpty(_settingsService.getString("Marketplace/Amazon/DefaultSubscription")))
		{
		    menu.removeItem(R.id.menu_subscribe);
		}

		String privacyPolicyUrl = _settingsService.getString("PrivacyPolicyUrl");
		// The privacy-policy item stays only for a valid Uri that is not a file Uri.
		if (!UriUtils.isUriValid(privacyPolicyUrl) || UriUtils.isFileUriValid(privacyPolicyUrl))
		{
		    menu.removeItem(R.id.menu_privacy_policy);
		}
		
		// all this are Debug menu Item
		// so we remove this for production
		menu.removeItem(R.id.menu_enable);
		// These debug items are always removed, so their branches in onOptionsItemSelected cannot
		// be reached from this menu.
		menu.removeItem(R.id.menu_refresh);
		menu.removeItem(R.id.menu_engraved_rendered_duration);
		menu.removeItem(R.id.menu_enable_mupdf);

		// _folioFilterOn is fixed to false in the constructor, so the search item is always
		// removed and setupSearchView is not called from here.
		if (_folioFilterOn)
		{
			// retrieve the search view from the search menu item
			_searchItem = menu.findItem(R.id.menu_search);
			
			setupSearchView();
		}
		else
		{
			menu.removeItem(R.id.menu_search);
		}

		// Marks the menu as built, so workaroundMenuPrerendering starts invalidating it from now
		// on.
		_optionsMenuCreated = true;
	}
	
	@Override
	/**
	 * This is called whenever the options menu is opened.
	 */
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		
		// findItem returns null for items removed in onCreateOptionsMenu, which is why each item
		// is null-checked. The sign-in item doubles as sign-out, and its title follows the current
		// sign-in state.
		MenuItem item = menu.findItem(R.id.menu_sign_in);
		if (item != null)
		{
			if (_libraryModel.isSignedIn())
				item.setTitle(getResources().getString(R.string.menu_sign_out));
			else
				item.setTitle(getResources().getString(R.string.menu_sign_in));
		}
		
		item = menu.findItem(R.id.menu_subscribe);
		if (item != null)
		{
		    // The subscribe item is hidden while subscribed and shown otherwise. The menu
		    // invalidations requested by the change handlers bring this method to run again.
		    if (_libraryModel.isCurrentlySubscribed())
		    {
		        item.setVisible(false);
		    }
		    else
		    {
		        item.setVisible(true);
		    }
		}
	}
	
	@Override
	/**
	 * Handler for options menu item selection
	 * @param item Menu item that was selected
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
	
		// The sign-in item toggles: if signed in it signs out, otherwise it shows authentication.
		// Every branch falls through to the superclass result.
		if (item.getItemId() == R.id.menu_sign_in)
		{
			if (_libraryModel.isSignedIn())
			{
				_libraryModel.signOut();
			}
			else
			{
				showAuthentication();
            }
		}
		else if (item.getItemId() == R.id.menu_subscribe)
		{
            showSubscription();
		}
		else if (item.getItemId() == R.id.menu_privacy_policy)
		{
		    // The URL is read again at selection time; onCreateOptionsMenu kept this item only for
		    // a valid, non-file Uri.
		    Uri uri = Uri.parse(_settingsService.getString("PrivacyPolicyUrl"));
		    _externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
		}
		else if (item.getItemId() == R.id.menu_about)
		{
			showAboutDialog();
		}
		else if (item.getItemId() == R.id.menu_enable)
		{
				startActivityForResult(new Intent(this.getActivity(), SdcardBrowserActivity.class), 0);
        }
		else if (item.getItemId() == R.id.menu_refresh)
		{
			updateLibrary();
		}
		else if(item.getItemId() == R.id.menu_engraved_rendered_duration)
		{
			// toggle engraving rendered duration
			PdfUtils.engraveRenderedDuration = !PdfUtils.engraveRenderedDuration;
		}
		else if (item.getItemId() == R.id.menu_enable_mupdf)
		{
			// toggle MuPDF use
			PdfUtils.enableMuPDF = !PdfUtils.enableMuPDF;
		}
		else if (item.getItemId() == R.id.menu_settings)
		{
            Intent intent = new Intent(this.getActivity(), SettingsActivity.class);
            // REORDER_TO_FRONT brings an existing settings activity forward instead of starting a
            // second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, 0);
		}

		// The base Fragment returns false here, so even the items handled above are reported as
		// not consumed.
		return super.onOptionsItemSelected(item);
	}

	public void showAuthentication() 
	{
		// Does nothing when the host is not a LibraryActivity, including when the fragment is
		// detached, because a null activity fails instanceof.
		if (getActivity() instanceof LibraryActivity)
		{
			((LibraryActivity) getActivity()).showAuthentication();
		}
	}
	
	public void showSubscription() 
	{
		// The activity is captured on the calling thread before the purchase work moves to the
		// background executor.
		final LibraryActivity activity = (LibraryActivity) this.getActivity();
		
	    _executor.execute(new Runnable()
	    {
		    @Override
		    public void run()
		    {
		    	try
		    	{
		    		String productId = _settingsService.getString("Marketplace/Amazon/DefaultSubscription");
		    		PurchasingService.PurchaseResponse purchaseResponse = _purchasingServiceFactory.getPurchasingService().purchase(activity, productId, "");

		    		// An ERROR response covers both cancellation and failure and is only logged.
		    		// Any other response starts the subscribe operation.
		    		if (purchaseResponse.response == PurchasingService.Response.ERROR)
		    		{
		    			DpsLog.i(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
		    		}
		    		else
		    		{
		    			subscribe(productId, purchaseResponse);
		    		}
		    	} catch (Exception e)
		    	{
		    	    // Any exception from the purchase is logged and swallowed, so no error reaches
		    	    // the user from this path.
		    	    DpsLog.i(DpsLogCategory.PURCHASING, e, "[%s] Something went wrong while purchasing a subscription %s",_settingsService.getString("Marketplace/Amazon/DefaultSubscription"));
		    	}
		    }
	    });
	}
	
	/**
	 * Shows viewer info dialog
	 */
	private void showAboutDialog()
	{
		// Builds the text as: description, blank line, marketing version if present, then the
		// client version in parentheses, or "(v" plus the compact viewer version when the client
		// version is empty. Example: marketing version 2.1 and an empty client version give the
		// description, a blank line, 2.1, then a new line with (v followed by the compact
		// version).
		String viewerInfoString = getResources().getString(R.string.about_desc) + "\n\n";
		
		String version = _deviceUtils.getMarketingVersion();

		if (!Strings.isNullOrEmpty(version))
		{
            viewerInfoString += version;
		}
		
		String clientVersion = _deviceUtils.getClientVersion();
		if (!clientVersion.isEmpty())
        {
			viewerInfoString += "\n(" + clientVersion + ")";
        }
        else
        {
        	viewerInfoString += "\n(v" + MainApplication.VIEWER_VERSION.toCompactString() + ")";
        }
		
		if (_settingsService.isAdobeContentViewer())
		{
			viewerInfoString += "\n\n";
			viewerInfoString += getResources().getString(R.string.acv_about);
		}

		// The dialog is attached to the application's current activity rather than this fragment's
		// host. If there is no current activity, only an error is logged.
		Activity currentActivity = MainApplication.getCurrentActivity();
		if (currentActivity != null)
		{
			new AlertDialog.Builder(currentActivity)
					.setMessage(viewerInfoString)
					.setPositiveButton(R.string.ok_button, null)
					.show();
		}
		else
		{
			DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show about dialog because the currentActivity is null");
		}
	}
	
	/**
	 * @param messageId String resource id in strings.xml
	 */
	private void alert(final int messageId)
	{
		// The activity is read on the calling thread before the dialog is posted. A message id of
		// 0 shows nothing.
		final Activity activity = getActivity();
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (messageId != 0)
				{
					new AlertDialog.Builder(activity)
							.setMessage(messageId)
							.setPositiveButton(R.string.ok_button, null)
							.show();
				}
			}
		});
	}

	/**
	 * Forces the options menu to be re-rendered once it has been created.
	 */
	private void workaroundMenuPrerendering()
	{
		// Calls are ignored until onCreateOptionsMenu has run. The null check covers a fragment
		// that has been detached by the time the posted runnable executes.
		if (_optionsMenuCreated)
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (getActivity() != null)
					{
						getActivity().invalidateOptionsMenu();
					}
				}
			});
		}
	}
	
	/**
	 * Sets up Library information view to show depending on authentication status and library change
	 */
	private void setupLibraryInfoView()
	{
		if (_settingsService.isAdobeContentViewer())
		{
			// The info view shows only when the user is not authenticated and the library has no
			// folios; either condition alone hides it.
			if (_authenticationProvider.isAuthenticated() || !_libraryModel.getFolios().isEmpty())
			{
				_libraryInfoView.setVisibility(View.INVISIBLE);
			}
			else
			{
				_libraryInfoView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void runOnUiThread(Runnable runnable)
	{
		// All UI-thread posting in this fragment goes through this one helper.
		_threadUtils.runOnUiThread(runnable);
	}
	
	/**
	 * Triggers the library to be refreshed.
	 */
	private void updateLibrary()
	{
        boolean allowMetered = false;

        // If the user has already chosen a metered setting then use it.
        Boolean meteredSetting = _preferencesService.getBoolean(R.string.ALLOW_METERED_NETWORK);
        // A stored preference wins. With none stored, metered updates stay disallowed.
        if (meteredSetting != null) // If we have a setting, use it.
        {
            allowMetered = meteredSetting;
        }

		// Asks only when the library is empty, the network is metered and metered use is not
		// allowed. Example: zero folios, a metered network and no stored preference show the
		// dialog, while one folio calls update() directly even on a metered network.
		if (_libraryModel.getFolios().size() == 0 && _networkUtils.isNetworkMetered() && !allowMetered)
		{
		    // The library has no folio, the user uses a metered network connection
		    // and they have not allowed it yet. Give them a choice.
		    if (_meteredAlertDialog == null)
		    {
    		    runOnUiThread(new Runnable()
    		    {
    		        @Override
    		        public void run()
    		        {
    		            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    		            builder.setTitle(R.string.METERED_CONNECTION_TITLE);
    		            builder.setMessage(R.string.METERED_CONNECTION_QUESTION);
    		            // The dialog cannot be cancelled, so it ends only through one of its three
    		            // buttons. Each button clears _meteredAlertDialog so later calls can ask
    		            // again.
    		            builder.setCancelable(false);
    		            builder.setPositiveButton(R.string.METERED_CONNECTION_NOW, new DialogInterface.OnClickListener()
    		            {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Perform update without saving a choice.
                                _libraryModel.update();
                                _meteredAlertDialog = null;
                                dialog.dismiss();
                            }
                        });
    		            builder.setNeutralButton(R.string.METERED_CONNECTION_ALWAYS, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Save their choice and perform update.
                                _preferencesService.setBoolean(R.string.ALLOW_METERED_NETWORK, true);
                                _libraryModel.update();
                                _meteredAlertDialog = null;
                                dialog.dismiss();
                            }
                        });
    		            builder.setNegativeButton(R.string.METERED_CONNECTION_NEVER, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Don't perform update and don't save choice.
                                _meteredAlertDialog = null;
                                dialog.dismiss();
                            }
                        });
    		            // Stores the shown dialog so the null check above sees it.
    		            _meteredAlertDialog = builder.show();
    		        }
    		    });
		    }
		}
		else
		{
	        _libraryModel.update();
		}
	}
	
	private void setupSearchView()
	{
		// getActionView may return null, in which case no listeners are attached.
		_searchView = (SearchView) _searchItem.getActionView();

		if (_searchView != null)
		{
			_searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					// if search bar is out of focus, collapse the view automatically
					if (!hasFocus && (_searchView.getQuery() == null || _searchView.getQuery().length() == 0))
					{
						_searchItem.collapseActionView();
						_searchView.setQuery("", false);
					}
				}
			});

			// filter the cover adapter when the query text changes
			_searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
			{
				@Override
				public boolean onQueryTextSubmit(String query)
				{
					// Submit filters the same way a text change does, and also hides the soft
					// keyboard.
					informAdapterToProcessFilter(query);

					InputMethodManager imm = (InputMethodManager) MainApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_searchView.getWindowToken(), 0);
					return true;
				}

				@Override
				public boolean onQueryTextChange(String query)
				{
					informAdapterToProcessFilter(query);
					return true;
				}
			});

		}
	}
	
	private void informAdapterToProcessFilter(String query)
	{
		// The constraint is stored on the view model and also passed to the adapter's filter. A
		// header-wrapped adapter is unwrapped first so the CoverAdapter is reached.
		_libraryViewModel.setFilterConstraint(query);
		
		ListAdapter adapter = _gridView.getAdapter();
		if (adapter instanceof HeaderViewListAdapter)
		{
			adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
		}
		if (adapter instanceof CoverAdapter)
		{
			((CoverAdapter)adapter).getFilter().filter(query);
		}
	}
	
	@Override
	public SignIn signIn(String username, String password)
	{
		SignIn signInOperation = _libraryModel.signIn(username, password);
		// A null operation from the model is passed back as null. Otherwise a refresh is queued
		// for when the sign-in operation is removed.
		if (signInOperation != null)
		{
			signInOperation.getRemovedSignal().addOnce(_signInFinishedHandler);
			return signInOperation;
		}
		return null;
	}
	
	private Subscribe subscribe(final String productId, final PurchasingService.PurchaseResponse response)
	{
	    // On success the finished handler is attached and the operation returned. On null, the
	    // retry waits for the current operation's removal and calls subscribe again with the same
	    // arguments; that path returns null.
	    Subscribe subscribe = _libraryModel.subscribe(productId, response);
	    if (subscribe != null )
	    {
	        subscribe.getRemovedSignal().addOnce(_subscribeFinishedHandler);
	        return subscribe;
	    }
	    else
	    {
	        // libraryModel was busy, add handler to currentStateChanging Operation Signal Removed.
	        // Once done it will call subscribe.
	        _libraryModel.getCurrentStateChangingOperation().getRemovedSignal().addOnce(new Signal.Handler()
            {
                @Override
                public void onDispatch(Object arg)
                {
                    subscribe(productId, response);
                }
            });
	    }

	    return null;
	}

}
