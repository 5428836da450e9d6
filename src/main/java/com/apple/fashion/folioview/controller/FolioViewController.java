package com.apple.fashion.folioview.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.analytics.AnalyticsFolioController;
import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.content.MediaPlaybackManager;
import com.apple.fashion.content.MemoryManager;
import com.apple.fashion.content.delegates.IContentLifecycle;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.Dimension;
import com.apple.fashion.foliomodel.LayoutType;
import com.apple.fashion.folioview.FolioActivity;
import com.apple.fashion.folioview.model.FolioViewModel;
import com.apple.fashion.folioview.toc.TocListView;
import com.apple.fashion.folioview.view.FolioDrawerLayout;
import com.apple.fashion.folioview.view.FolioView;
import com.apple.fashion.folioview.view.ScrollView2D;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.ScrollPosition;
import com.apple.fashion.signal.ChangeSignalMessage;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.collection.SignalingArrayList;
import com.apple.fashion.utils.ActivityLifecycleService;
import com.apple.fashion.utils.CollectionUtils;
import com.apple.fashion.utils.DpsIterator;
import com.apple.fashion.utils.concurrent.CalledFromWrongThreadException;
import com.apple.fashion.utils.concurrent.ThreadUtils;
import com.apple.fashion.utils.factories.ViewFactory;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

/**
 * This is the primary controller class for displaying a Folio's articles. FolioViewController is
 * responsible for keeping ArticleViewControllers up-to-date and in sync.
 */
public class FolioViewController implements ScrollView2D.ScrollListener {

    /**
     * One slot per WindowLocation constant, indexed by ordinal. The enum's declaration order is
     * therefore also the order in which memory estimates are granted during a lifecycle update.
     */
    private static final int WINDOW_LOCATION_LENGTH = WindowLocation.values().length;

    @Inject ViewFactory _viewFactory;
    @Inject ViewControllerFactory _controllerFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject SettingsService _settingsService;
    @Inject NavigationController _navController;
    @Inject AnalyticsFolioController _analyticsFolioController;
    @Inject ActivityLifecycleService _activityLifecycleService;
    @Inject MemoryManager _memoryManager;
    @Inject ThreadUtils _threadUtils;
    @Inject FolioViewModel _folioViewModel;
    @Inject MediaPlaybackManager _mediaManager;

    private Folio _folio = null;
    private Dimension _scaleHtmlArticlesToFillDimension;
    /**
     * Article indices that were marked immediately visible by the last visibility change. The next
     * change hides whichever of these fall outside its new range.
     */
    private HashSet<Integer> _lastVisibleWindowSet = new HashSet<Integer>();
    private Context _context = null;
    /**
     * Read once in the constructor, so later changes to the setting do not reach an existing
     * controller.
     */
    private final boolean _scaleHtmlArticlesToFill;

    private ScrollView2D _scrollView = null;
    /**
     * Keyed by article index. An index is held by at most one of the two maps at a time;
     * disableArticleController throws if either map breaks this.
     */
    private final SparseArray<ArticleViewController> _loadedArticleControllers;
    /**
     * Disabled controllers kept for reuse. Their views were added to the scroll view when they
     * were created and are not added again.
     */
    private final SparseArray<ArticleViewController> _unloadedArticleControllers;
    private float _folioScale = 1.0f;

    /**
     * Set when an update is requested while a memory pass is active. The running pass then repeats
     * the update once it has ended.
     */
    private boolean _needsLifecycleWindowUpdate = false;

    private boolean _activityPaused = false;
    /**
     * Only the latest change received while paused is kept; earlier ones are overwritten.
     */
    private ChangeSignalMessage<ScrollPosition> _scrollChangeWhilePaused = null;

    private final WindowSize _remainingWindowSize = new WindowSize();
    /**
     * The controller owning each window location in the current pass, indexed by ordinal. Cleared
     * at the start of every pass.
     */
    private final ArticleViewController[] _controllerAtWindowLocation = new ArticleViewController[WINDOW_LOCATION_LENGTH];

    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
            handleScrollPositionChange(message);
        }
    };

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            // Only FolioActivity pauses count. A null _folio means onDestroy has run, so later
            // signals are ignored.
            if (activity instanceof FolioActivity && _folio != null) {
                _activityPaused = true;
            }
        }
    };

    private final Signal.Handler<Activity> _activityPostResumeHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity && _folio != null) {
                // Cleared before replaying, otherwise handleScrollPositionChange would store the
                // message again instead of handling it.
                _activityPaused = false;
                if (_scrollChangeWhilePaused != null) {
                    handleScrollPositionChange(_scrollChangeWhilePaused);
                    _scrollChangeWhilePaused = null;
                }
            }
        }
    };

    private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {
                // Removes every handler added in initializeViews, including this one. The folio's
                // scroll position handler is removed in onDestroy instead.
                _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
                _activityLifecycleService.getActivityDestroyedSignal().remove(_activityDestroyedHandler);
                _activityLifecycleService.getActivityPostResumedSignal().remove(_activityPostResumeHandler);
                _memoryManager.getInvalidateReservedMemorySignal().remove(_updateContentLifecycleHandler);
            }
        };
    };

    private final Signal.Handler<Void> _updateContentLifecycleHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void ignored) {
            // Uses the folio's current position, not a stored one.
            updateContentLifecycleWindows(_folio.getScrollPosition());
        }
    };

    private final FolioView _folioView;
    private final FolioDrawerLayout _drawerLayout;
    private final TocListView _tocView;

    /**
     * Constructs a FolioViewController with a given Folio Model object and a context. Do not
     * construct this class directly. Instead request an instance from {@link ViewControllerFactory}
     * @param folio             The Folio model this controller will control.
     * @param context           The Context this Folio View will use as a context for displaying
     *                          views
     */
    FolioViewController(Folio folio, Context context) {
        if (folio == null) {
            throw new IllegalArgumentException("Folio must not be null.");
        }
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }

        // Must run before any injected factory or service below is used;
        // getScaleHtmlArticlesToFill already needs _settingsService.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _context = context;
        _folio = folio;
        _scaleHtmlArticlesToFill = getScaleHtmlArticlesToFill();

        _loadedArticleControllers = new SparseArray<ArticleViewController>();
        _unloadedArticleControllers = new SparseArray<ArticleViewController>();

        // The drawer layout is the root view. The table of contents list and the folio view are
        // looked up inside it by id.
        _drawerLayout = _viewFactory.createFolioView(_context);
        _tocView = (TocListView) _drawerLayout.findViewById(R.id.main_toc_list);
        _folioView = (FolioView) _drawerLayout.findViewById(R.id.folio_view);
        // Views are built only once the folio view has a size, since the scale and layout are
        // derived from it.
        _folioView.setOnSizeChangedListener(new FolioView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                initializeViews(width, height);
            }
        });

        _folio.getScrollPositionChangedSignal().add(_positionChangedHandler);
    }

    /******************************* Initialization *******************************************/
    /**
     * Called when the folio view's size changes. The first call creates and lays out the scroll
     * view; later calls are only logged.
     * @param viewWidth  The width of the folio view
     * @param viewHeight The height of the folio view
     */
    private void initializeViews(int viewWidth, int viewHeight) {
        // Only the first size change builds the scroll view. Later ones only log, so the layout
        // keeps the first size.
        if (_scrollView == null) {
            _scrollView = _viewFactory.createScrollView(_context);
            _scrollView.addScrollListener(this);
            _scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
            _scrollView.setScalingEnabled(false);
            _scrollView.setDoubletapEnabled(false);
            // Index 0 places the scroll view beneath any other children of the folio view.
            _folioView.addView(_scrollView, 0);

            layoutFolioScrollView(viewWidth, viewHeight);

            // If we're starting from the very beginning, set the folio position so that it knows
            // what the first article is in any case.
            if (_folio.getScrollPosition().equals(ScrollPosition.BEGINNING)) {
                // A right-binding folio starts at its last article. Either branch needs at least
                // one article, otherwise get throws.
                if (_folio.isRightBinding()) {
                    Article lastArticle = _folio.getArticles().get(_folio.getArticles().size() - 1);
                    _navController.setFolioPosition(lastArticle);
                } else {
                    Article firstArticle = _folio.getArticles().get(0);
                    _navController.setFolioPosition(firstArticle);
                }
            } else {
                scrollToCurrentPosition();
            }

            // These handlers are added once, together with the scroll view, and are removed when
            // the FolioActivity is destroyed.
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
            _activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
            _activityLifecycleService.getActivityPostResumedSignal().add(_activityPostResumeHandler);
            _memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);
            // Called after the invalidate handler is added, so any invalidate signal it raises
            // already reaches this controller.
            _memoryManager.onLifecycleWindowsInvalidated();
        } else {
            DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER,
                    "Rotation yuck: Reinitializing FolioViewController. " +
                    "This isn't officially supported and may cause problems.");
        }
    }

    /**
     * Handles a change of the folio's scroll position. Updates the immediate visibility window
     * when the visible range changes, notifies the media and memory managers when the focus
     * article changes, and scrolls the view when the change did not come from this controller.
     * Changes received while the activity is paused are handled once it resumes.
     *
     * @param signal The scroll position change message
     */
    private void handleScrollPositionChange(ChangeSignalMessage<ScrollPosition> signal) {
        // Wait to handle scroll position changes while paused.
        if (_activityPaused) {
            // The stored message's old value is the position before that last change, not before
            // the pause. After resume, the range and focus comparisons therefore only see the
            // final step.
            _scrollChangeWhilePaused = signal;
        } else {
            ScrollPosition oldScrollPosition = signal.getOldValue();
            ScrollPosition newScrollPosition = signal.getNewValue();

            // A scroll that keeps the same first and last visible indices skips the visibility
            // update.
            if (oldScrollPosition.getFirstIndex() != newScrollPosition.getFirstIndex() ||
                    oldScrollPosition.getLastIndex() != newScrollPosition.getLastIndex()) {
                handleImmediateVisibilityChange(newScrollPosition);
            }

            if (oldScrollPosition.getFocusIndex() != newScrollPosition.getFocusIndex()) {
                _mediaManager.onFocusArticleChanged();
                _memoryManager.onLifecycleWindowsInvalidated();
            }

            // Changes sent by onScrollChanged carry this controller as sender and are skipped
            // here, so the view is not scrolled to where it already is. Any running animation is
            // finished before jumping.
            if (signal.getSender() != this) {
                // If the update came from somewhere else, we need to update our scroll
                // position.
                _scrollView.finishAnimation();
                scrollToCurrentPosition();
            }
        }
    }

    /**
     * Calculates the required width, height, and maximum scale allowed by {@link
     * #getScaleUpFoliosMaximum()} and sets the folio scroll view attributes accordingly.
     *
     * @param viewWidth  The width of the folio view
     * @param viewHeight The height of the folio view
     */
    private void layoutFolioScrollView(int viewWidth, int viewHeight) {
        Dimension folioAnchorDimensions;
        // In fill mode the anchor is the view size itself; otherwise it is the folio's own
        // dimensions.
        if (_scaleHtmlArticlesToFill) {
            _scaleHtmlArticlesToFillDimension = new Dimension(viewWidth, viewHeight);
            folioAnchorDimensions = _scaleHtmlArticlesToFillDimension;
            _folio.setScaleHtmlArticlesToFillDimension(_scaleHtmlArticlesToFillDimension);
        } else {
            folioAnchorDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);
        }

        // Maximum allowed scaling of the folio anchor
        float maximumScaleValue = getScaleUpFoliosMaximum();

        // Total scaling as dictated by the scrollable anchor and any policy settings
        float horizontalScale = viewWidth / (float) folioAnchorDimensions.width;
        float verticalScale = viewHeight / (float) folioAnchorDimensions.height;

        // Example: view 1536x2048, anchor 768x1024, maximum 1.5. Both fit scales are 2.0, so the
        // result is capped to 1.5. In fill mode the anchor equals the view, so the scale is fixed
        // at 1.
        _folioScale = _scaleHtmlArticlesToFill
                               ? 1f
                               : Math.min(Math.min(horizontalScale, verticalScale),
                                          maximumScaleValue);

        _folioViewModel.setCurrentFolioAnchorScale(_folioScale);

        // Rounded to whole pixels, for example 1.5 * 768 = 1152.
        int scaledWidth = Math.round(_folioScale * folioAnchorDimensions.width);
        int scaledHeight = Math.round(_folioScale * folioAnchorDimensions.height);

        _scrollView.setScalingFactor(_folioScale,
                                     _folioScale,
                                     new Rect(0, 0, scaledWidth, scaledHeight),
                                     true);

        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(scaledWidth, scaledHeight, Gravity.CENTER);
        // Centered, so any spare space is split evenly on both sides.
        _scrollView.setLayoutParams(params);

        int numArticles = _folio.getArticles().size();

        // One horizontal chunk per article, each one anchor width wide and one anchor height tall.
        // Chunk indices therefore equal article indices, which onScrollChanged relies on.
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY,
                                                     folioAnchorDimensions.width,
                                                     numArticles,
                                                     folioAnchorDimensions.height,
                                                     1f);
    }

    /**
     * Whether or not HTML articles content should just be scaled to fill the Folio View
     * @return Whether HTML articles content should just be scaled to fill the Folio View
     */
    private boolean getScaleHtmlArticlesToFill() {
        Boolean scaleToFill = _settingsService.getBoolean("ScaleHtmlArticlesToFill");
        // A missing setting counts as false.
        return scaleToFill != null ? scaleToFill : false;
    }

    /**
     * The maximum factor by which the folio may be scaled to fit within the bounds of the
     * Scroll View. This setting is only used if the ScaleHtmlArticlesToFill setting is false.
     *
     * @return The configured maximum, or 1.0 if it is missing; values below 1.0 are treated as 1.0.
     */
    private float getScaleUpFoliosMaximum() {
        Float scaleMax = _settingsService.getFloat("ScaleUpFoliosMaximum");

        float scaleMaxFinal = scaleMax == null ? 1f : scaleMax;
        // Examples: missing gives 1, 0.5 gives 1, 2.5 gives 2.5. The scale can still go below 1
        // when the folio has to shrink to fit, because layoutFolioScrollView takes the minimum
        // with the fit scale.
        return Math.max(scaleMaxFinal, 1f); // don't scale less than 1.0
    }

    /********************************* Content Lifecycle Logic *****************************************
     * The loading and unloading of content is managed here. We determine which article controllers
     * are necessary based on the arrangement of windows around the focused article. The window
     * locations are listed in the enum {@link WindowLocation}.
     *
     * Windows are handed out starting at the focused article and moving outward, higher indices
     * first. Afterwards each window location adds its memory estimate in order; once the
     * MemoryManager cannot fit any more, that window and all following ones are set to FAR.
     */

    /**
     * Updates the content lifecycle for every loaded article. Uses the available memory and windows
     * around the focused article to determine appropriate lifecycle for each.
     *
     * Each update is one memory pass of the {@link MemoryManager}. If an update is requested while
     * a pass is still active, the request is remembered and the update runs again once the
     * current pass has ended.
     *
     * @param scrollPosition The scroll position whose focus index is used
     */
    private void updateContentLifecycleWindows(ScrollPosition scrollPosition) {

        // This must always be run on the UI thread.
        if (!_threadUtils.isMainThread()) {
            // The fields used below have no synchronization and include views, so only the main
            // thread may run a pass.
            throw new CalledFromWrongThreadException("Must update content windows on the ui thread");
        }

        // If there is a call to update lifecycle windows while we are still updating lifecycle windows,
        // just set _needsLifecycleWindowUpdate = true and return. This method will be called again
        // when the previous update is complete
        if (!_memoryManager.isMemoryPassActive()) {
            // A request arriving while a pass is active, including one raised from within this
            // pass, only sets _needsLifecycleWindowUpdate and does not start a second pass.
            _memoryManager.startMemoryPass();

            // Now update all the visible controllers.
            _remainingWindowSize.setLocationsToInitialValues();

            // Reset the _controllerAtWindowLocation array
            for (int i = 0; i < _controllerAtWindowLocation.length; i++) {
                _controllerAtWindowLocation[i] = null;
            }

            // Starts as every loaded controller. Each controller reached in the loop is removed,
            // and whatever remains is disabled afterwards.
            Set<ArticleViewController> disableList = CollectionUtils.sparseArrayToSet(_loadedArticleControllers);
            Set<ArticleViewController> activeControllers = new HashSet<ArticleViewController>();
            SignalingArrayList<Article> articles = _folio.getArticles();
            int focusIndex = scrollPosition.getFocusIndex();
            DpsIterator<Article> articleIterator = new DpsIterator(articles,
                    focusIndex,
                    DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST,
                    false);

            // The furthest index reached on each side. The stop conditions use these to tell
            // whether one side has run out of articles.
            int maxIndexCalculated = focusIndex;
            int minIndexCalculated = focusIndex;

            while (articleIterator.hasNext()) {
                int index = articleIterator.getIndexOfNextItem();
                if (index > focusIndex) {
                    maxIndexCalculated = index;
                } else if (index < focusIndex) {
                    minIndexCalculated = index;
                }
                Article article = articleIterator.next();

                boolean checkForRightZones = index > focusIndex;
                boolean checkForLeftZones = index < focusIndex;

                // Do NOT use this logic to short circuit right and left windows. Just because there
                // are no available RIGHT windows does not mean there are no LEFT windows.
                if (checkForRightZones && !_remainingWindowSize.containsEnabledRightSideWindowLocation()) {
                    continue;
                }

                if (checkForLeftZones && !_remainingWindowSize.containsEnabledLeftSideWindowLocation()) {
                    continue;
                }

                int distanceFromFocusArticle;
                // Example with 10 articles, focus 2 and article 5: right binding gives 10 - 5 - 1
                // - 2 = 2, left binding gives 3. This value only reaches new or reused
                // controllers; later in the pass every active controller gets getIndex() -
                // focusIndex.
                if (_folio.isRightBinding()) {
                    distanceFromFocusArticle = articles.size() - article.getIndex() - 1 - focusIndex;
                } else {
                    distanceFromFocusArticle = article.getIndex() - focusIndex;
                }

                // immediate is true only for the focus article here.
                ArticleViewController controller = getArticleController(article, index, distanceFromFocusArticle, distanceFromFocusArticle == 0);
                disableList.remove(controller);

                WindowSize windowSize = controller.getWindowSize();
                // The focus article may claim any free location, with the center set to IN_VIEW.
                // Higher indices claim only right-side locations and lower indices only left-side
                // ones. Whatever is claimed is removed from the remaining set, so articles further
                // out get what is left.
                if (index == focusIndex) {
                    windowSize.copyEnabledWindowLocations(_remainingWindowSize);
                    windowSize.setCenterLocation(WindowLocation.IN_VIEW);
                } else if (index > focusIndex) {
                    windowSize.copyEnabledRightWindowLocations(_remainingWindowSize);
                } else {
                    windowSize.copyEnabledLeftWindowLocations(_remainingWindowSize);
                }
                controller.updateWindowSize(windowSize);
                _remainingWindowSize.disableFrom(windowSize);

                // Populate _controllerAtWindowLocation
                for (WindowLocation location : WindowLocation.values()) {
                    if (windowSize.get(location)) {
                        int ordinal = location.ordinal();
                        // Each location has at most one owner per pass; a second claim throws.
                        if (_controllerAtWindowLocation[ordinal] != null) {
                            throw new IllegalStateException("Article controller was not null at location " + location);
                        }

                        _controllerAtWindowLocation[ordinal] = controller;
                        activeControllers.add(controller);
                    }
                }

                // Stop once no windows remain on the side being filled, unless the other side
                // still has both articles and windows left.
                if (index == focusIndex && !_remainingWindowSize.containsEnabledWindowLocation()) {
                    // Example: focus 0, and the right windows run out after article 1.
                    // minIndexCalculated is already 0, so the loop stops without visiting more
                    // right-side articles.
                    break;
                } else if (index > focusIndex &&
                           !_remainingWindowSize.containsEnabledRightSideWindowLocation() &&
                           (minIndexCalculated <= 0 ||
                            !_remainingWindowSize.containsEnabledLeftSideWindowLocation())) {
                    break;
                } else if (index < focusIndex &&
                           !_remainingWindowSize.containsEnabledLeftSideWindowLocation() &&
                           (maxIndexCalculated >= articles.size() - 1 ||
                            !_remainingWindowSize.containsEnabledRightSideWindowLocation())) {
                    break;
                }
            }

            // Done after the loop, so only controllers no article reached lose their content.
            for (ArticleViewController controller : disableList) {
                disableArticleController(controller);
            }

            // After calculating all windows completely, update lifecycle for every active
            // controller
            for (ArticleViewController controller : activeControllers) {
                // Every window is assigned before any active controller is told that an update is
                // starting.
                controller.onLifecycleUpdateStarting();
            }

            // Determine the distance from the focused index so that the controller knows how to
            // set up itself
            for (ArticleViewController controller : activeControllers) {
                // Plain index difference, for either binding direction.
                int distance = controller.getIndex() - focusIndex;

                // The next method call needs to be done once per memory pass and it needs to be
                // done before setting lifecycle windows
                controller.setDistanceFromFocusArticle(distance, distance == 0);

                // Articles other than the focused one are reset to their default scale.
                if (distance != 0) {
                    controller.setArticleScaleToDefault();
                }
            }

            // Add the memory estimate of each window location in order until the content no
            // longer fits.
            int windowLocationsGrantedLifecycle = 0;
            // Locations are granted in ordinal order. Empty locations add nothing and never stop
            // the loop. Example: if the estimate fails at ordinal 3, ordinals 0 to 2 are granted
            // and 3 onward become FAR, including 3 itself.
            for(; windowLocationsGrantedLifecycle < WINDOW_LOCATION_LENGTH; windowLocationsGrantedLifecycle++) {
                ArticleViewController controller = _controllerAtWindowLocation[windowLocationsGrantedLifecycle];
                if (controller != null) {
                    boolean needsMoreMemory = !controller.addMemoryEstimate(WindowLocation.values()[windowLocationsGrantedLifecycle]);
                    if (needsMoreMemory) {
                        DpsLog.w(DpsLogCategory.MEMORY, "Unable to fit all content within the memory estimates. Setting FAR on all remaining content starting with window location %s", WindowLocation.values()[windowLocationsGrantedLifecycle]);
                        break;
                    }
                }
            }

            // Windows that did not fit are set to FAR
            for(int i = windowLocationsGrantedLifecycle; i < WINDOW_LOCATION_LENGTH; i++) {
                ArticleViewController controller = _controllerAtWindowLocation[i];
                if (controller != null) {
                    controller.setContentLifecycle(WindowLocation.values()[i], IContentLifecycle.LifecycleState.FAR);
                }
            }

            for(int i = 0; i < windowLocationsGrantedLifecycle; i++) {
                ArticleViewController controller = _controllerAtWindowLocation[i];
                if (controller != null) {
                    WindowLocation windowLocation = WindowLocation.values()[i];
                    controller.setContentLifecycle(windowLocation, windowLocation.getLifecycleState());
                }
            }

            // Must end before the repeat below, otherwise the repeated call would find a pass
            // active and only set the flag again.
            _memoryManager.endMemoryPass();

            // An update was requested while this pass was running; run it now.
            if (_needsLifecycleWindowUpdate) {
                _needsLifecycleWindowUpdate = false;
                DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Lifecycle windows changed during current lifecycle window update. Changing windows again.");
                // Uses the folio's current position rather than the argument, since a newer
                // position may have arrived during the pass.
                updateContentLifecycleWindows(_folio.getScrollPosition());
            }
        } else {
            // There is a lifecycle pass running. Let it finish and pick up this change
            // afterwards.
            _needsLifecycleWindowUpdate = true;
        }
    }

    /**
     * Determine what content needs to be instantly visible or hidden. All loaded articles
     * that are visible should be set to visible. All that are not should be set to hidden.
     *
     * @param scrollPosition The current scroll position
     */
    private void handleImmediateVisibilityChange(ScrollPosition scrollPosition) {
        // The previous visible set becomes the set of candidates to hide, and a fresh set collects
        // the new range.
        Set<Integer> hiddenArticles = _lastVisibleWindowSet;
        _lastVisibleWindowSet = new HashSet<Integer>();

        int firstIndex = scrollPosition.getFirstIndex();
        int lastIndex = scrollPosition.getLastIndex();

        ArticleViewController controller;
        // Inclusive range. Every article in it gets a controller, created if needed, and both
        // indices must be valid article indices.
        for (int i = firstIndex; i <= lastIndex; i++) {
            int distance = i - scrollPosition.getFocusIndex();
            controller = getArticleController(_folio.getArticles().get(i), i, distance, true);
            controller.setImmediateVisibility(true);
            hiddenArticles.remove(i);
            _lastVisibleWindowSet.add(i);
        }

        // Only previously visible articles that are still loaded are hidden.
        for (Integer index : hiddenArticles) {
            controller = _loadedArticleControllers.get(index);
            if (controller != null) {
                controller.setImmediateVisibility(false);
            }
        }
    }

    @Override
    public void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt) {
        // Chunks are one article wide, so these are the article indices at the left and right
        // edges of the viewport.
        int leftChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        int rightChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);

        int focusArticle = _folio.getScrollPosition().getFocusIndex();

        // The focus moves only when the viewport lies wholly to one side of it. Example with focus
        // 3: chunks 4 to 5 give 4, chunks 1 to 2 give 2, and chunks 2 to 3 or 3 to 4 keep 3.
        if (leftChunkIndex >= focusArticle && rightChunkIndex > focusArticle) {
            focusArticle = leftChunkIndex;
        } else if (leftChunkIndex < focusArticle && rightChunkIndex <= focusArticle) {
            focusArticle = rightChunkIndex;
        }

        ScrollPosition scrollPosition = new ScrollPosition(l, leftChunkIndex, rightChunkIndex, focusArticle);

        // This controller is passed as the sender so the resulting change does not scroll the
        // view again.
        _folio.setScrollPosition(scrollPosition, this, false);
    }

    /**
     * Gets the lowest common ancestor element that can be added to a container view.
     * @return The View root
     */
    public View getView() {
        // The root view, which contains the folio view and the table of contents list.
        return _drawerLayout;
    }

    /**
     * Disposes the current Folio view controller.
     */
    public void onDestroy() {
        // A null _folio also makes the pause and resume handlers ignore later signals.
        if (_folio != null) {
            _folio.getScrollPositionChangedSignal().remove(_positionChangedHandler);
            _folio = null;
        }

        if (_tocView != null) {
            _tocView.onDestroy();
        }

        // Manually instruct the ArticleViewControllers to remove their content and disable
        // themselves
        SparseArray<ArticleViewController> loadedControllersCopy = _loadedArticleControllers.clone();
        for (int i = 0; i < loadedControllersCopy.size(); i++) {
            disableArticleController(loadedControllersCopy.valueAt(i));
        }
        loadedControllersCopy.clear();

        _analyticsFolioController.notifyOfRemovingFolio();
    }

    /**
     * Removes the content from the given article controller and marks it for reuse by
     * removing it from _loadedArticleControllers and adding it to
     * _unloadedArticleControllers
     *
     * @param controller The controller to remove content and mark as unloaded
     */
    private void disableArticleController(ArticleViewController controller) {
        // Content is removed before the map checks. The checks throw if the index is not loaded or
        // is already in the unloaded map.
        controller.removeContentAndDisableController();
        int index = controller.getIndex();
        if (_loadedArticleControllers.get(index) == null) {
            throw new IllegalStateException("Cannot remove article at index " + index + ". Controller not found.");
        }
        _loadedArticleControllers.remove(index);
        if (_unloadedArticleControllers.get(index) != null) {
            throw new IllegalStateException("We already created a controller for article with index " + index);
        }

        _unloadedArticleControllers.put(index, controller);
    }

    /**
     * Get an ArticleViewController, creating it if necessary.
     *
     * @param article      The article the controller represents
     * @param articleIndex the index of the article in the folio this controller represents
     * @param distance     The distance from the current focused article
     * @param immediate    Whether the specified article represents the article in the center of
     *                     current scroll position
     * @return The controller for the article
     */
    private ArticleViewController getArticleController(Article article, int articleIndex, int distance, boolean immediate) {
        // Lookup order is loaded controllers, then unloaded ones for reuse, then creating a new
        // one.
        ArticleViewController controller = _loadedArticleControllers.get(articleIndex);

        if (controller == null) { // No controller exists yet, get one from the unloaded map or create a new one
            controller = _unloadedArticleControllers.get(articleIndex);
            if (controller == null) {
                DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Creating article controller (%d): %s", articleIndex, article.getId());

                // A new controller gets its distance and immediate flag from the factory; a reused
                // one gets them through setDistanceFromFocusArticle below.
                controller = _controllerFactory.createArticleController(article,
                                                                        articleIndex,
                                                                        _context,
                                                                        distance,
                                                                        immediate,
                                                                        _folioScale,
                                                                        _scaleHtmlArticlesToFill ? _scaleHtmlArticlesToFillDimension : null);
                RelativeLayout.LayoutParams params;
                Dimension folioSize = _folioViewUtils.getCurrentFolioDimensions(_folio);

                if (_scaleHtmlArticlesToFill) {
                    params = new RelativeLayout.LayoutParams(
                            _scaleHtmlArticlesToFillDimension.width,
                            _scaleHtmlArticlesToFillDimension.height);
                    // Articles sit side by side in unscaled anchor units, for example width 768
                    // and index 3 give a left margin of 2304. In fill mode this needs the
                    // dimension set by layoutFolioScrollView.
                    params.leftMargin = _scaleHtmlArticlesToFillDimension.width * articleIndex;
                } else {
                    params = new RelativeLayout.LayoutParams(
                            folioSize.width,
                            folioSize.height);
                    params.leftMargin = folioSize.width * articleIndex;
                }

                // The view id is the article index.
                controller.getView().setId(articleIndex);
                _scrollView.addView(controller.getView(), params);

                updateFlattenedArticlePosition(controller, distance);
            } else {
                _unloadedArticleControllers.remove(articleIndex);
                controller.enableController();
                updateFlattenedArticlePosition(controller, distance);
                controller.setDistanceFromFocusArticle(distance, immediate);
            }

            _loadedArticleControllers.put(articleIndex, controller);
        } else {
            // If there already exists a controller, we want to still know when it switches from
            // horizontal to vertical and back
            updateFlattenedArticlePosition(controller, distance);
        }

        return controller;
    }

    /**
     * Updates the current article position for nav controller based on distance from the focus
     * article. Only horizontal articles are updated: those before the focus article are set to
     * their last position, those after it to their first.
     *
     * @param controller Controller for updated article
     * @param distance   Distance of the article from the focus article
     */
    private void updateFlattenedArticlePosition(ArticleViewController controller, int distance) {
        // The focus article and non-horizontal articles are left unchanged.
        if (distance != 0) {
            Article article = controller.getArticle();
            if (distance < 0 &&
                _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
                _navController.setArticlePosition(article, NavigationController.ArticleBoundary.LAST);
            } else if (distance > 0 &&
                       _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
                _navController.setArticlePosition(article, NavigationController.ArticleBoundary.FIRST);
            }
        }
    }

    /**
     * Scrolls so the focus article's left edge is at the viewport's left, in unscaled units.
     * Example: width 768 and focus 4 give 3072.
     */
    private void scrollToCurrentPosition() {

        Dimension folioSize = _folioViewUtils.getCurrentFolioDimensions(_folio);
        int leftScrollPosition = folioSize.width * _folio.getScrollPosition().getFocusIndex();

        _scrollView.scrollToScaledPosition(leftScrollPosition, 0);
    }
}
