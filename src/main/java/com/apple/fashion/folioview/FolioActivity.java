/*
 * Hosts the reading screen for one folio: it resolves the folio from the launching intent, locks
 * the screen to the folio's supported orientations, builds the folio view controller and HUD, and
 * starts a background lazy parse at the article the reader will see first. Signal handlers link it
 * to the navigation controller, which shows or hides the back menu item; to storage changes, which
 * finish the activity when the folio's volume becomes unwritable; and to the parse operation,
 * which finishes it on a parse error. When the device orientation stops matching the orientation
 * the view was built for, the activity recreates itself. The stored parse operation is shared
 * between lifecycle methods and the parse completion handler, and one lock guards it. On pause the
 * folio is persisted on the background executor; on finish or configuration change the parse is
 * cancelled, controllers and rendering resources are released, and handlers are removed.
 */
package com.apple.fashion.folioview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.content.ContentFactory;
import com.apple.fashion.content.MediaPlaybackManager;
import com.apple.fashion.content.RendererFactory;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.SupportedOrientations;
import com.apple.fashion.foliomodel.parser.FolioReaderException;
import com.apple.fashion.foliomodel.parser.FolioXmlReader;
import com.apple.fashion.folioview.controller.FolioViewController;
import com.apple.fashion.folioview.controller.HudViewController;
import com.apple.fashion.folioview.controller.NavigationController;
import com.apple.fashion.folioview.controller.ViewControllerFactory;
import com.apple.fashion.folioview.gesture.FolioViewGestureDetector;
import com.apple.fashion.folioview.gesture.FolioViewGestureListener;
import com.apple.fashion.folioview.model.FolioViewModel;
import com.apple.fashion.folioview.view.FolioDrawerLayout;
import com.apple.fashion.image.BitmapFactory;
import com.apple.fashion.image.BitmapPool;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.library.operation.FolioParse;
import com.apple.fashion.library.operation.Operation;
import com.apple.fashion.library.operation.OperationFactory;
import com.apple.fashion.model.ContentImpl;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.FolioPart;
import com.apple.fashion.model.Orientation;
import com.apple.fashion.model.ScrollPosition;
import com.apple.fashion.pdf.PdfManager;
import com.apple.fashion.persistence.PersistenceManager;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.utils.DeviceUtils;
import com.apple.fashion.utils.DpsActivity;
import com.apple.fashion.utils.ModificationKey;
import com.apple.fashion.utils.StorageLocation;
import com.apple.fashion.utils.StorageUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.apple.fashion.utils.concurrent.ThreadUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.SQLException;

import javax.inject.Inject;

public class FolioActivity extends DpsActivity {
    @Inject
    NavigationController _navigationController;
    @Inject
    ContentFactory _contentFactory;
    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    LibraryModel _libraryModel;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    FolioXmlReader _folioXmlReader;
    @Inject
    RendererFactory _rendererFactory;
    @Inject
    PdfManager _pdfManager;
    @Inject
    MediaPlaybackManager _mediaPlaybackManager;
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    BitmapPool _bitmapPool;
    @Inject
    PersistenceManager _persistenceManager;
    @Inject
    StorageUtils _storageUtils;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    FolioViewModel _viewModel;
    @Inject
    FolioViewGestureDetector _gestureDetector;
    @Inject
    FolioViewGestureListener _gestureListener;

    /**
     * Holds the in-flight parse so onCreate and onDestroy can cancel it; it is only read or
     * changed while holding _folioParseOperationLock, which the completion handler also takes.
     */
    private FolioParse _folioParseOperation;
    private final Object _folioParseOperationLock = new Object();
    /**
     * Registered with addOnce on each new parse, so it fires once per operation; it clears the
     * stored operation before doing anything else, then sends any failure to postParseError, which
     * finishes the activity on the UI thread.
     */
    private final Signal.Handler<Operation<FolioParse.Progress>> _folioParseHandler = new Signal.Handler<Operation<FolioParse.Progress>>() {
        public void onDispatch(Operation<FolioParse.Progress> operation) {
            String folioId = null;

            synchronized (_folioParseOperationLock) {
                if (_folioParseOperation != null) {
                    folioId = _folioParseOperation.getFolioId();
                }

                _folioParseOperation = null;
            }

            // folioId is read before the field is cleared so the log can name the folio; it falls
            // back to a placeholder if the field was already null, for example after onDestroy
            // cancelled it.
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Lazy parse of %s completed!", folioId == null ? "<unknown>" : folioId);
            Throwable t = operation.getThrowable();
            if (t != null) {
                postParseError(t);
            }
        }
    };
    private FolioViewController _folioViewController;
    private MenuItem _backButton = null;
    private HudViewController _hudController;
    /**
     * Set in onCreate when the folio allows only one orientation and the device is in the other;
     * while true, onCreate skips view setup and navigation handler registration, and onDestroy
     * skips removing those handlers to match.
     */
    private boolean _activityNeedsRotation = false;

    /**
     * Stays null when onCreate skips view setup, which is why toggleToc checks it before touching
     * the drawer.
     */
    private FolioDrawerLayout _contentView = null;

    /**
     * Shows the back item when the navigation controller saves a new position; the change is
     * posted to the UI thread, and _backButton is null until onCreateOptionsMenu has run, hence
     * the null check.
     */
    private final Signal.Handler<Void> _backStackSavedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void value) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ((_backButton != null) && (!_backButton.isVisible())) {
                        _backButton.setVisible(true);
                    }
                }
            });
        }
    };

    /**
     * After navigating back, hides the back item once no earlier reading position remains, then
     * restarts the HUD timer.
     */
    private final Signal.Handler<Void> _navigatedBackHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void value) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!_navigationController.canGoToPreviousReadingPosition()) {
                        _backButton.setVisible(false);
                    }

                    _hudController.startHudTimer();
                }
            });
        }
    };

    /**
     * Created in onCreate only after a viewable folio has been found.
     */
    private Signal.Handler<Void> _storageChangedHandler = null;

    public FolioActivity() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null result means the extras were missing or could not be resolved; a non-viewable
        // folio is treated the same way, and the activity finishes before any listener is
        // registered.
        Folio folio = getFolioFromExtras(getIntent().getExtras());

        if (folio == null || !folio.isViewable()) {
            DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Failed to load a folio from the Activity extras");
            finish();
            return;
        } else {
            _viewModel.setCurrentFolio(folio);
            _storageChangedHandler = new Signal.Handler<Void>() {
                @Override
                public void onDispatch(Void value) {
                    Folio folio = _viewModel.getCurrentFolio();

                    if (folio != null) {
                        // If we get a storage changed notification and it's related to the current folio...
                        StorageLocation loc = _storageUtils.getLocation(folio.getVolumeId());

                        // A null location means the volume holding the current folio is no longer
                        // known; either that or a read-only location ends the reading session.
                        if (loc == null || !loc.canWrite()) {
                            DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Storage location removed");
                            finish();
                        }
                    }
                }
            };

            _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);

            // Create the HUD controller and make sure it's hidden
            _hudController = _controllerFactory.createHudViewController(this, folio);
            _hudController.hideHud();

            // Check the folio orientation to see if it needs a rotation here.
            SupportedOrientations supportedOrientations = _viewModel.getOrientationToRequest();
            // NONE is treated as content that cannot be opened: the user gets a toast and the
            // activity finishes before the orientation lock or any view setup.
            if (supportedOrientations == SupportedOrientations.NONE) {
                DpsLog.toast(DpsLogCategory.FOLIO_VIEW, getString(R.string.failed_to_open_content_item));
                finish();
                return;
            }

            // save off current orientation
            Orientation currentOrientation = _deviceUtils.getCurrentOrientation();

            // Determine whether or not the activity will need to be rotated based on the folio's orientations and the current device orientation
            if (supportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {
                // Example: a PORTRAIT_ONLY folio opened while the device is LANDSCAPE sets the
                // flag to true; every other combination, including folios that allow both
                // orientations, leaves it false.
                _activityNeedsRotation = (currentOrientation == Orientation.LANDSCAPE);
            } else if (supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
                _activityNeedsRotation = (currentOrientation == Orientation.PORTRAIT);
            }

            // Lock orientation
            _deviceUtils.setRequestedOrientation(this, supportedOrientations, true);

            // If we're not going to be getting cleaned up and re-created again to get a certain orientation, then initialize a content view.
            if (_activityNeedsRotation == false) {
                // Makes the volume keys control the music stream while reading.
                setVolumeControlStream(AudioManager.STREAM_MUSIC);

                // Hook up the navigation controller for this folio
                _navigationController.setCurrentFolio(folio);
                _navigationController.getNewPositionSavedSignal().add(_backStackSavedHandler);
                _navigationController.getNavigatedBackSignal().add(_navigatedBackHandler);

                // Create a folio view controller and set the content view to its view
                _folioViewController = _controllerFactory.createFolioController(folio, this);
                // The controller's view is cast to FolioDrawerLayout; toggleToc relies on this
                // type to open and close the left drawer.
                _contentView = (FolioDrawerLayout)_folioViewController.getView();
                setContentView(_contentView);

                // now that this is created, save the current orientation, so we know we're in the correct state
                _viewModel.setCurrentOrientation(currentOrientation);

                // Set the root view for the gesture detector
                _gestureListener.setRoot(_contentView);

                // Set the unhandled on double tap listener
                _gestureListener.setUnhandledOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent ev) {
                        // Focused input is cleared and the soft keyboard hidden first, so a tap
                        // outside a text field dismisses the keyboard as well as toggling the HUD.
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (getCurrentFocus() != null) {
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                            getCurrentFocus().clearFocus();
                        }

                        // A confirmed single tap toggles the HUD and counts as handled whenever a
                        // HUD controller exists; both double-tap callbacks return false and leave
                        // those events unhandled.
                        boolean handled = false;

                        if (_hudController != null) {
                            if (_hudController.hudIsVisible()) {
                                _hudController.hideHud();
                            } else {
                                _hudController.showHud();
                            }

                            handled = true;
                        }

                        return handled;
                    }

                    @Override
                    public boolean onDoubleTapEvent(MotionEvent event) {
                        return false;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        return false;
                    }
                });

                // Start parsing the folio model
                String folioId = folio.getId();
                // The parse starts at the article the reader will see first: at the beginning this
                // is index 0, or the last index for a right-bound folio; otherwise it is the saved
                // focus index. Example: a right-bound folio of 12 articles opened at the beginning
                // starts parsing at index 11.
                int articleToParseFirst = 0;

                ScrollPosition scrollPos = folio.getScrollPosition();

                if (scrollPos.equals(ScrollPosition.BEGINNING)) {
                    if (folio.isRightBinding()) {
                        articleToParseFirst = folio.getArticles().size() - 1;
                    }
                }
                else {
                    articleToParseFirst = scrollPos.getFocusIndex();
                }

                // Save off the folio parse operation so that it can be killed if the user exits here
                // before it completes.
                synchronized (_folioParseOperationLock) {
                    // Any earlier parse still stored is cancelled first, so this activity tracks
                    // at most one parse operation.
                    if (_folioParseOperation != null) {
                        _folioParseOperation.cancel();
                        _folioParseOperation = null;
                    }

                    _folioParseOperation = _operationFactory.createFolioParse(folio, articleToParseFirst);
                    // The handler is added and the operation started inside the lock, so a quick
                    // completion on another thread has to wait for the lock and only then reads
                    // and clears the field.
                    _folioParseOperation.getWorkDoneSignal().addOnce(_folioParseHandler);
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Kicking off lazy parse of %s...", folioId);

                    try {
                        _folioParseOperation.start(_executor);
                    } catch (Operation.DoubleStartException e) {
                        DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume is called on screen orientation changes after everything is instantiated. HUD should start hidden.
        _hudController.hideHud();

        // recreate the activity if needed
        if (shouldRecreate()) {
            // shouldRecreate is false while the keyguard restricts input or the screen is off, so
            // recreation waits for a later resume or configuration change.
            recreateActivity();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches that reach the activity go to the injected gesture detector, and its result is
        // reported as whether the event was consumed.
        return _gestureDetector.onTouchEvent(ev);
    }

    /**
     * Resolves the folio in one of two ways: by the "folioId" extra from the library model, or,
     * when there is no id, by reading a manifest under the "folio_dir" extra. Returns null when
     * the extras are missing, no directory is given, the manifest cannot be opened or read, or the
     * viewing flags cannot be set.
     */
    private Folio getFolioFromExtras(Bundle extras) {
        Folio folio = null;

        if (extras == null) {
            DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER,
                    "Bundle extras are null. Arguments are required to start the folio activity");
        } else {
            String folioId = extras.getString("folioId");

            if (folioId != null) {
                // The lookup result is returned as is; onCreate finishes the activity if it is
                // null or not viewable.
                folio = _libraryModel.getFolios().get(folioId);
            } else {
                Object folioDir = extras.get("folio_dir");
                if (folioDir == null) {
                    DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER, "Folio root directory was null");
                } else {
                    Object scheme = extras.get("folio_scheme");

                    if (!(scheme instanceof String)) {
                        scheme = "file";
                    }

                    Object manifestName = extras.get("folio_manifest");

                    if (!(manifestName instanceof String)) {
                        manifestName = "Folio.xml";
                    }

                    Uri dirUri;

                    // A Uri extra is used directly, so the scheme extra only applies to
                    // directories given as strings.
                    if (folioDir instanceof Uri) {
                        dirUri = (Uri) folioDir;
                    } else {
                        dirUri = Uri.parse((String) scheme + "://" + folioDir.toString());
                    }

                    Uri manifestUri = Uri.withAppendedPath(dirUri, (String) manifestName);
                    ContentResolver resolver = getApplicationContext().getContentResolver();
                    try {
                        InputStream inputStream = resolver
                                .openInputStream(manifestUri);

                        // The folio is built from the top-level manifest, with dirUri passed along
                        // as its root directory.
                        folio = _folioXmlReader.readTopLevelFolioXml(inputStream,
                                dirUri);

                        // Setting the necessary flags for viewing in the FolioViewer

                        // Accessing a field we shouldn't. All secrets of the third dimension have been laid bare
                        Field mkField;

                        try {
                            // The folio's setters take its ModificationKey, which is kept in a
                            // private field of ContentImpl, so the key is read by reflection. The
                            // folio is then marked installed and viewable on the "internal"
                            // volume, and every part is marked installed, which lets the
                            // isViewable check in onCreate pass.
                            mkField = ContentImpl.class.getDeclaredField("modificationKey");
                            mkField.setAccessible(true);
                            ModificationKey mk = (ModificationKey) mkField.get(folio);

                            folio.setInstalled(mk, true);
                            folio.setViewable(mk, true);
                            folio.setVolumeId(mk, "internal");
                            for(String partId : folio.getPartsMap().keySet()) {
                                FolioPart part = folio.getPartsMap().get(partId);
                                part.setInstalled(mk, true);
                            }
                        } catch (Exception e) {
                            // If reflection or any setter throws, the folio read from the manifest
                            // is dropped and null is returned.
                            DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
                            folio = null;
                        }

                    } catch (FolioReaderException e) {
                    } catch (FileNotFoundException e) {
                        DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
                    }
                }
            }
        }

        return folio;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // When the window gets focus and the HUD is hidden, go fullscreen.
        if (hasFocus) {
            if (!_hudController.hudIsVisible()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The folio is captured in a final local, so the background task still persists it even if
        // onDestroy clears the view model's folio before the task runs.
        final Folio folio = _viewModel.getCurrentFolio();
        if (folio != null) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEWMODEL, "Persisting folio model for folio view: id = %s", folio.getId());
                    try {
                        // A failed persist is logged and dropped, so pausing never fails because
                        // of it.
                        folio.persist();
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e);
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // onDestroy gets called even for device orientation changes.
        // If we are finishing, we should clear out ALL the things
        if (isFinishing() || isChangingConfigurations()) {
            // Cancelling under the lock keeps this from racing the parse completion handler, which
            // also clears the field.
            synchronized (_folioParseOperationLock) {
                if (_folioParseOperation != null) {
                    _folioParseOperation.cancel();
                    _folioParseOperation = null;
                }
            }

            if (_folioViewController != null) {
                _folioViewController.onDestroy();
                _folioViewController = null;
            }

            // Renderer and bitmap resources are released and the view model's folio and
            // orientation are cleared; a new instance sets them again in onCreate.
            _rendererFactory.releaseResources();
            _bitmapFactory.releaseResources(false);
            _viewModel.setCurrentFolio(null);
            _viewModel.setCurrentOrientation(null);

            // The navigation handlers were only added when no rotation was needed, so removing
            // them follows the same flag.
            if (!_activityNeedsRotation) {
                _navigationController.getNewPositionSavedSignal().remove(_backStackSavedHandler);
                _navigationController.getNavigatedBackSignal().remove(_navigatedBackHandler);
            }

            _storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is built only once a folio view controller exists, yet true is still returned
        // when onCreate skipped setup. The back item starts visible only if an earlier reading
        // position exists, and the signal handlers update it after that.
        if (_folioViewController != null) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.folio_menu, menu);
            menu.removeItem(R.id.action_about);
            _backButton = menu.findItem(R.id.action_back);
            _backButton.setVisible(_navigationController.canGoToPreviousReadingPosition());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Back returns to the last saved reading position, home returns to the library, and
            // the table-of-contents item toggles the drawer; any other id goes to the superclass.
            case R.id.action_back:
                _navigationController.goToLastSavedPosition();
                break;
            case R.id.action_about:
                showAboutDialog();
                break;
            case android.R.id.home:
                _navigationController.gotoLibrary();
                break;
            case R.id.action_table_of_contents:
                toggleToc();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onNewIntent()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));

        // The activity is recreated only when the new intent resolves to a different folio object
        // or sets "isResetActivity"; setIntent runs first so the recreated onCreate reads the new
        // extras.
        Folio folio = getFolioFromExtras(intent.getExtras());
        boolean resetActivity = intent.getExtras() != null && intent.getExtras().getBoolean("isResetActivity");

        if ((folio != null && folio != _viewModel.getCurrentFolio()) || resetActivity) {
            setIntent(intent);
            recreate();
        }
    }

    private void postParseError(Throwable t) {
        // Posted to the UI thread because the parse handler that calls this may dispatch on
        // another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DpsLog.toast(DpsLogCategory.FOLIO_VIEW, getString(R.string.failed_to_open_content_item));
                finish();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));
        super.onConfigurationChanged(newConfig);

        // recreate the activity if needed
        if (shouldRecreate()) {
            // Uses the same checks as onResume, so a configuration change while the screen is off
            // or the keyguard restricts input does not recreate the activity.
            recreateActivity();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // Opens and closes the TOC drawer from the device menu button
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleToc();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * Leaves the drawer alone when the content view was never built, but hides the HUD in either
     * case.
     */
    private void toggleToc() {
        if (_contentView != null) {
            if (_contentView.isDrawerOpen(Gravity.LEFT)) {
                _contentView.closeDrawer(Gravity.LEFT);
            } else {
                _contentView.openDrawer(Gravity.LEFT);
            }
        }

        _hudController.hideHud();
    }

    /**
     * Shows the folio's local storage id and the focused article's local storage id in a dialog
     * built on MainApplication's current activity; nothing is shown when there is no current
     * folio.
     */
    private void showAboutDialog() {

        Folio folio = _viewModel.getCurrentFolio();

        if (folio != null) {
            // Build the dialog message
            String message = "Folio ID: " + folio.getLocalStorageId() + "\n";
            // The article is chosen by the focus index of the folio's saved scroll position.
            message += "Article ID: " + folio.getArticles().get(folio.getScrollPosition().getFocusIndex()).getLocalStorageId();

            // Create and show the dialog
            Activity activity = MainApplication.getCurrentActivity();

            if (activity != null) {
                new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(R.string.action_dismiss, null).show();
            }
            else {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show about dialog because the currentActivity is null");
            }
        }
    }

    /**
     * Compares the orientation the view was built for, saved in onCreate, with the device's
     * current one. When onCreate skipped setup, no orientation was saved, so this reports a
     * mismatch unless the device orientation is also null, and onResume then recreates the
     * activity.
     */
    private boolean isDisplayedFolioOrientationMatchDeviceOrientation() {
        Orientation folioOrientation = _viewModel.getCurrentOrientation();
        Orientation currentOrientation = _deviceUtils.getCurrentOrientation();

        return currentOrientation == folioOrientation;
    }

    /**
     * if this returns true, then the activity should be destroyed and recreated so it can be loaded with the correct orientation.
     */
    private boolean shouldRecreate() {
        // Recreation needs all three conditions: the keyguard is not restricting input, the screen
        // is on, and the orientations differ. Example: a view built in portrait, a device rotated
        // to landscape, and an unlocked device with the screen on give true.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        return (!isKeyguardRestrictingInput() && pm.isScreenOn() && !isDisplayedFolioOrientationMatchDeviceOrientation());
    }

    private void recreateActivity() {
        // Recreate the activity to choose the correct layout for the orientation
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                recreate();
            }
        }, 1, false);
    }

    private boolean isKeyguardRestrictingInput() {
        // True while the keyguard is in restricted input mode.
        return ((KeyguardManager)MainApplication.getAppContext().getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
    }
}
