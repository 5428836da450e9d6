/*
 * Manages the view for one article in a folio. The constructor injects its dependencies from the
 * application graph and creates an ArticleView container. It then fills the container with either
 * an ArticleContentViewController's view or a placeholder ArticleInfoView. The placeholder is used
 * when the article manifest has not loaded yet. A handler on the article's changed signal waits
 * for "isArticleManifestLoaded" and then, on the UI thread, replaces the placeholder with content.
 * Visibility, lifecycle, window-size and memory calls go to the content controller once it exists.
 * removeContentAndDisableController and enableController detach and reattach the signal handler.
 */
package com.apple.fashion.folioview.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.content.MemoryManager;
import com.apple.fashion.content.delegates.IContentLifecycle;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.Dimension;
import com.apple.fashion.foliomodel.LayoutType;
import com.apple.fashion.folioview.view.ArticleInfoView;
import com.apple.fashion.folioview.view.ArticleView;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.PropertyChange;
import com.apple.fashion.model.ScrollPosition;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.utils.concurrent.ThreadUtils;
import com.apple.fashion.utils.factories.ViewFactory;

import java.util.List;

import javax.inject.Inject;

public class ArticleViewController {
    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    ViewFactory _viewFactory;

    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    MemoryManager _memoryManager;

    @Inject
    NavigationController _navController;

    /**
     * Placeholder that is shown only until content is created. It is set and cleared inside
     * synchronized(this) blocks, and it is null while content is displayed.
     */
    private ArticleInfoView _articleInfoView;
    private final ArticleView _articleView;

    private Article _article = null;
    private int _index = -1;
    private Context _context = null;
    private ArticleContentViewController _contentController = null;
    /**
     * Starts at Integer.MAX_VALUE but is always overwritten by the constructor. The stored value
     * is passed on when the content controller is created later.
     */
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;
    private boolean _visibleToUser = false;
    private Dimension _scaleHtmlArticlesToFillDimension = null;

    private WindowSize _windowSize = new WindowSize();
    private float _scale = 1.0f;

    /**
     * Posted to the UI thread when the manifest loads. It shows the content, then tells the memory
     * manager that lifecycle windows are invalid, so they are worked out again with the new
     * controller.
     */
    private final Runnable _updateArticleContentRunnable = new Runnable() {
        public void run() {
            displayArticleContent();
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    };

    /**
     * Ignores every property change except "isArticleManifestLoaded". The break handles at most
     * one such change per dispatch, so the runnable is posted at most once for each batch.
     */
    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Article>> changes) {
            for (PropertyChange<Article> change : changes) {
                if (!change.getPropertyName().equals("isArticleManifestLoaded")) {
                    continue;
                }

                DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Article (%s) manifest is loaded", change.getChangedObject());

                // RTL support:
                // reset position when the article manifest is loaded
                if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) && _article.getFolio().isRightBinding()) {
                    resetRightBindingPositionToBeginning();
                }

                // The manifest finished loading. Now attempt to display the article content
                _threadUtils.runOnUiThread(_updateArticleContentRunnable);
                break;
            }
        }
    };

    /**
     * Throws on a null article or context. Injection must come first because _viewFactory is
     * needed to build _articleView, and initContentViews needs _articleView to exist.
     */
    ArticleViewController(
            Article article, int articleIndex, Context context, int distanceFromFocusArticle, boolean visibleToUser,
            float scale, Dimension scaleHtmlArticlesToFillDimension)
    {
        if (article == null || context == null)
        {
            throw new IllegalArgumentException("Article and Context must not be null");
        }

        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _index = articleIndex;
        _context = context;
        _scale = scale;
        _scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;
        _articleView = _viewFactory.createArticleView(_context);

        this.initContentViews();
    }

    private void initContentViews() {
        // The manifest may finish loading while the signal handlers are being added, so check again afterwards
        boolean isArticleManifestLoaded = _article.isArticleManifestLoaded();

        if (isArticleManifestLoaded) {
            displayArticleContent();
        }

        // For a right-bound folio whose scroll position is BEGINNING, this moves the article to
        // its right-to-left starting boundary.
        if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) && _article.getFolio().isRightBinding()) {
            resetRightBindingPositionToBeginning();
        }

        this.addSignalHandlers();

        // If the manifest was not loaded at first but is now, it finished while the handler was
        // being added, so that event may have been missed. This call displays the content instead.
        // A repeated call is harmless because it only updates an existing controller.
        if (!isArticleManifestLoaded && _article.isArticleManifestLoaded()) {
            this.displayArticleContent();
        }

        // ... otherwise show info until manifest loaded
        synchronized (this) {
            if (!_article.isArticleManifestLoaded() && _contentController == null) {
                LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflates with a null parent, then adds the view to _articleView by hand.
                _articleInfoView = (ArticleInfoView) inflater.inflate(R.layout.article_info_view, null);
                _articleInfoView.setArticle(_article);
                _articleView.addView(_articleInfoView);
            }
        }
    }

    private void addSignalHandlers() {
        _article.getChangedSignal().add(_changeHandler);
    }

    private void removeSignalHandlers() {
        _article.getChangedSignal().remove(_changeHandler);
    }

    // RTL
    private void resetRightBindingPositionToBeginning() {
        _navController.setArticlePosition(_article, (_article.getFolio().isRightBinding() && _folioViewUtils.getCurrentArticleLayoutPolicy(_article) == LayoutType.HORIZONTAL)
                ? NavigationController.ArticleBoundary.LAST : NavigationController.ArticleBoundary.FIRST);
    }
	
    /**
     * If a content controller exists, asks it to refresh. Otherwise it creates one only when
     * getCurrentArticleTiles returns non-null. If the tiles are null, nothing changes and any
     * placeholder stays.
     */
    void displayArticleContent() {
        if (_contentController != null) {
            _contentController.updateContent();
        }
        else {
            if (_folioViewUtils.getCurrentArticleTiles(_article) != null) {
                // Display the content now ...
                synchronized (this) {
                    if (_articleInfoView != null) {
                        // Clears the container and releases the placeholder's content before the
                        // content view is added, so the placeholder is never left next to the
                        // content.
                        _articleView.removeAllViews();
                        _articleInfoView.removeContent();
                        _articleInfoView = null;
                    }

                    _contentController = _controllerFactory.createArticleContentController(
                            _article, _context, _distanceFromFocusArticle, _visibleToUser, _scale, _scaleHtmlArticlesToFillDimension);
                    View articleContentView = _contentController.getView();

                    _articleView.addView(articleContentView);
                }
            }
        }
    }
	
    public Article getArticle() {
        return _article;
    }
	
    /**
     * Removes the handler first, so a manifest-load event cannot display content again after
     * disabling. The content controller is kept, not cleared, so enableController reuses it.
     */
    public void removeContentAndDisableController() {
        this.removeSignalHandlers();

        if (_contentController != null) {
            _contentController.removeContentAndDisableController();
        }
    }

    /**
     * Reattaches the handler, then displays content, which either refreshes the existing
     * controller or creates one. enableController is then called on whichever controller now
     * exists.
     */
    public void enableController() {
        this.addSignalHandlers();
        this.displayArticleContent();

        if (_contentController != null) {
            _contentController.enableController();
        }
    }
	
    /**
     * Stores the values so that a controller created later gets them. The values go to the content
     * controller if there is one, otherwise to the placeholder.
     */
    void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser) {
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;

        if (_contentController != null) {
            _contentController.setDistanceFromFocusArticle(_distanceFromFocusArticle, _visibleToUser);
        } else if (_articleInfoView != null) {
            _articleInfoView.setDistanceFromFocusArticle(_distanceFromFocusArticle);
        }
    }

    /**
     * Does nothing unless visibility actually changes, so repeated calls with the same value are
     * not forwarded.
     */
    void setImmediateVisibility(boolean visibleToUser) {
        if (_visibleToUser != visibleToUser) {
            _visibleToUser = visibleToUser;

            if (_contentController != null) {
                _contentController.setImmediateVisibility(_visibleToUser);
            }
        }
    }

    int getIndex() {
        return _index;
    }

    void onLifecycleUpdateStarting() {
        if (_contentController != null) {
            _contentController.onLifecycleUpdateStarting();
        }
    }
	
    /**
     * With no content controller, this article still takes one vertical slice of the shared
     * WindowSize. Otherwise the controller decides how much it uses.
     */
    void updateWindowSize(WindowSize windowSize) {
        if (_contentController == null) {
            windowSize.consumeVerticalSlice();
        }
        else {
            _contentController.updateWindowSize(windowSize);
        }
    }
	
    WindowSize getWindowSize() {
        return _windowSize;
    }

    /**
     * Returns true when there is no content controller, adding no estimate of its own. Otherwise
     * it returns the controller's result.
     */
    boolean addMemoryEstimate(WindowLocation windowLocation) {
        return (_contentController == null) || _contentController.addMemoryEstimate(windowLocation);
    }

    /**
     * Ignored until a content controller exists; the requested lifecycle state is not stored for
     * later.
     */
    void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState nextState) {
        if (_contentController != null) {
            _contentController.setContentLifecycle(windowLocation, nextState);
        }
    }

    public void setArticleScaleToDefault() {
        if (_contentController != null) {
            _contentController.setContentScaleToDefault();
        }
    }

    /**
     * Always returns the same container, even when its child changes from the placeholder to the
     * content view, so callers can keep the reference.
     */
    public View getView() {
        return _articleView;
    }

}
