package com.apple.fashion.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.image.RefCountedBitmap;
import com.apple.fashion.library.operation.BaseFolioDownload;
import com.apple.fashion.library.operation.FolioDownloadProgress;
import com.apple.fashion.library.operation.Operation;
import com.apple.fashion.library.operation.OperationFactory;
import com.apple.fashion.library.preview.FolioPreviewProvider;
import com.apple.fashion.library.preview.PreviewDescriptor;
import com.apple.fashion.library.preview.PreviewLoadPriority;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.Orientation;
import com.apple.fashion.model.PropertyChange;
import com.apple.fashion.purchasing.PurchasingActivity;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.utils.AlertUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.apple.fashion.utils.concurrent.ThreadUtils;
import com.google.common.base.Strings;

import java.util.List;

import javax.inject.Inject;

/**
 * The cover of one folio in the library grid: its portrait preview, title, price and state, the
 * download progress, and a tap that views, buys or downloads the folio, whichever applies.
 */
public class CoverView extends LinearLayout
{
    @Inject FolioPreviewProvider _previewProvider;
    @Inject OperationFactory _operationFactory;
    @Inject BackgroundExecutor _executor;
    @Inject FolioOpenController _folioOpenController;
    @Inject AlertUtils _alertUtils;
    @Inject ThreadUtils _threadUtils;

    private Folio _folio = null;
    private int _coverWidth = 0;
    private PreviewDescriptor _previewDescriptor = null;
    private PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;

    /** The preview request in flight; touched on the UI thread only. */
    private FolioPreviewProvider.RequestFuture _previewFuture = null;
    /** The preview shown, held (retained) until it is replaced. */
    private RefCountedBitmap _coverBitmap = null;

    /** The folio's state-changing operation whose progress is shown. */
    private Operation<?> _watchedOperation = null;

    /** Drawn over the cover image in the view's state (pressed, focused). */
    private Drawable _selector;

    private ImageView _coverImageView;
    private TextView _titleTextView;
    private TextView _folioNumberTextView;
    private TextView _priceTextView;
    private TextView _stateTextView;
    private ProgressBar _progressBar;

    public CoverView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public CoverView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CoverView);
        _selector = array.getDrawable(R.styleable.CoverView_selector);
        array.recycle();

        if (_selector != null)
        {
            _selector.setCallback(this);
        }
        // Draws the selector over the children.
        setWillNotDraw(false);

        setOnClickListener(_clickListener);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        _coverImageView = (ImageView) findViewById(R.id.cover_image);
        _titleTextView = (TextView) findViewById(R.id.cover_title);
        _folioNumberTextView = (TextView) findViewById(R.id.cover_folio_number);
        _priceTextView = (TextView) findViewById(R.id.cover_price);
        _stateTextView = (TextView) findViewById(R.id.cover_state);
        _progressBar = (ProgressBar) findViewById(R.id.cover_progress);
    }

    public void setLoadPriorityGenerator(PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator)
    {
        _loadPriorityGenerator = loadPriorityGenerator;
    }

    /**
     * Shows the folio, or nothing (an invisible slot) for null. Setting the folio shown already
     * only refreshes the texts.
     */
    public void setFolio(Folio folio)
    {
        if (folio != _folio)
        {
            if (_folio != null)
            {
                _folio.getChangedSignal().remove(_folioChangedHandler);
            }
            watchOperation(null);
            cancelPreviewRequest();
            setCoverBitmap(null);

            _folio = folio;

            if (_folio != null)
            {
                _folio.getChangedSignal().add(_folioChangedHandler);
            }
            updatePreviewDescriptor();
            requestLayout();
        }

        if (_folio != null)
        {
            watchOperation(_folio.getCurrentStateChangingOperation());
        }
        syncWithFolio();
    }

    /**
     * Called by the cover group on each measure pass, with the same width until the grid changes.
     */
    public void setCoverWidth(int coverWidth)
    {
        if (coverWidth != _coverWidth)
        {
            _coverWidth = coverWidth;
            updatePreviewDescriptor();
        }
    }

    /**
     * The folio's signals hold this view only while it is in a window, so a grid that is gone
     * leaves nothing subscribed. Adding a handler twice keeps one subscription.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if (_folio != null)
        {
            _folio.getChangedSignal().add(_folioChangedHandler);
            watchOperation(_folio.getCurrentStateChangingOperation());
            syncWithFolio();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        if (_folio != null)
        {
            _folio.getChangedSignal().remove(_folioChangedHandler);
        }
        watchOperation(null);

        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The cover keeps the preview's aspect ratio before the preview arrives, so rows don't
        // jump when it does.
        _coverImageView.getLayoutParams().height =
            _previewDescriptor != null ? _previewDescriptor.dimensions.height : 0;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void dispatchDraw(android.graphics.Canvas canvas)
    {
        super.dispatchDraw(canvas);

        if (_selector != null)
        {
            _selector.setBounds(_coverImageView.getLeft(), _coverImageView.getTop(),
                                _coverImageView.getRight(), _coverImageView.getBottom());
            _selector.draw(canvas);
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        if (_selector != null && _selector.isStateful())
        {
            _selector.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who)
    {
        return who == _selector || super.verifyDrawable(who);
    }

    /**
     * A new descriptor (new folio or width) asks for its preview. Without a folio or a width there
     * is nothing to ask for.
     */
    private void updatePreviewDescriptor()
    {
        cancelPreviewRequest();

        if (_folio == null || _coverWidth <= 0)
        {
            _previewDescriptor = null;
            return;
        }

        _previewDescriptor = new PreviewDescriptor(_folio, Orientation.PORTRAIT, _coverWidth);

        final FolioPreviewProvider.RequestFuture future =
            _previewProvider.getPreviewFuture(_previewDescriptor, _loadPriorityGenerator.getNext());
        future.getDoneSignal().add(_previewDoneHandler);
        // Set before submit, since the result may come back on this thread.
        _previewFuture = future;
        _previewProvider.submit(future);
    }

    private void cancelPreviewRequest()
    {
        if (_previewFuture != null)
        {
            FolioPreviewProvider.RequestFuture future = _previewFuture;
            _previewFuture = null;
            future.cancel(false);
        }
    }

    /**
     * Takes over a retained bitmap (or null) and lets go of the one shown before.
     */
    private void setCoverBitmap(RefCountedBitmap bitmap)
    {
        RefCountedBitmap previous = _coverBitmap;
        _coverBitmap = bitmap;
        _coverImageView.setImageBitmap(bitmap != null ? bitmap.getBitmap() : null);

        if (previous != null)
        {
            previous.release();
        }
    }

    /**
     * Runs on the thread that fulfils the request, while the provider still holds the bitmap, so
     * it is retained here before going to the UI thread.
     */
    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _previewDoneHandler =
        new Signal.Handler<FolioPreviewProvider.RequestFuture>()
    {
        @Override
        public void onDispatch(final FolioPreviewProvider.RequestFuture future)
        {
            future.getDoneSignal().remove(this);

            if (future.isCancelled())
            {
                return;
            }

            RefCountedBitmap result = null;
            try
            {
                // Does not block: the future is done.
                result = future.get();
            }
            catch (Exception e)
            {
                DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "Cover preview for [%s] failed.", future.getDescriptor());
            }

            if (result != null)
            {
                result.retain();
            }

            final RefCountedBitmap bitmap = result;
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (future == _previewFuture)
                    {
                        _previewFuture = null;
                        if (bitmap != null)
                        {
                            setCoverBitmap(bitmap);
                        }
                    }
                    else if (bitmap != null)
                    {
                        // The cover moved on to another folio or width meanwhile.
                        bitmap.release();
                    }
                }
            });
        }
    };

    private final Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler =
        new Signal.Handler<List<PropertyChange<Folio>>>()
    {
        @Override
        public void onDispatch(final List<PropertyChange<Folio>> changes)
        {
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Folio folio = _folio;
                    // The cover may show another folio by now.
                    if (folio == null || changes.isEmpty() || changes.get(0).getChangedObject() != folio)
                    {
                        return;
                    }

                    for (PropertyChange<Folio> change : changes)
                    {
                        // A folio that turns viewable while it downloads may open by itself.
                        if (change.getPropertyName().equals("isViewable") && Boolean.TRUE.equals(change.getNewValue())
                            && folio.isDownloading() && _folioOpenController.canAutoOpenFolio(folio))
                        {
                            viewFolio(folio);
                        }
                    }

                    watchOperation(folio.getCurrentStateChangingOperation());
                    syncWithFolio();
                }
            });
        }
    };

    private final Signal.Handler<Operation<FolioDownloadProgress>> _downloadProgressHandler =
        new Signal.Handler<Operation<FolioDownloadProgress>>()
    {
        @Override
        public void onDispatch(final Operation<FolioDownloadProgress> operation)
        {
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (operation == _watchedOperation)
                    {
                        syncProgress();
                    }
                }
            });
        }
    };

    private void watchOperation(Operation<?> operation)
    {
        if (operation == _watchedOperation)
        {
            return;
        }

        if (_watchedOperation instanceof BaseFolioDownload)
        {
            ((BaseFolioDownload<?>) _watchedOperation).getProgressSignal().remove(_downloadProgressHandler);
        }

        _watchedOperation = operation;

        if (_watchedOperation instanceof BaseFolioDownload)
        {
            ((BaseFolioDownload<?>) _watchedOperation).getProgressSignal().add(_downloadProgressHandler);
        }
    }

    /**
     * Texts follow FolioApiService's folio states: a running operation shows progress, then
     * viewable, downloadable and purchasable folios show their action.
     */
    private void syncWithFolio()
    {
        final Folio folio = _folio;

        if (folio == null)
        {
            setVisibility(View.INVISIBLE);
            _titleTextView.setText("");
            _folioNumberTextView.setText("");
            _priceTextView.setText("");
            _stateTextView.setText("");
            _progressBar.setVisibility(View.GONE);
            return;
        }

        setVisibility(View.VISIBLE);
        _titleTextView.setText(Strings.nullToEmpty(folio.getMagazineTitle()));
        _folioNumberTextView.setText(Strings.nullToEmpty(folio.getFolioNumber()));

        String price = "";
        String state = "";
        if (folio.getCurrentStateChangingOperation() == null)
        {
            if (folio.isViewable())
            {
                state = getResources().getString(R.string.cover_action_view);
            }
            else if (folio.canDownload())
            {
                price = folio.isFree() ? getResources().getString(R.string.price_free) : "";
                state = getResources().getString(R.string.cover_action_download);
            }
            else if (folio.canPurchase())
            {
                price = Strings.nullToEmpty(folio.getPrice());
            }
        }
        else if (folio.isViewable())
        {
            // Viewable while the rest still downloads.
            state = getResources().getString(R.string.cover_action_view);
        }

        _priceTextView.setText(price);
        _stateTextView.setText(state);
        setContentDescription(Strings.nullToEmpty(folio.getMagazineTitle()) + " " + Strings.nullToEmpty(folio.getFolioNumber()));

        syncProgress();
    }

    /**
     * Determinate for a download once its size is known; indeterminate for any other running
     * operation (purchase, archive, update).
     */
    private void syncProgress()
    {
        Operation<?> operation = _folio != null ? _folio.getCurrentStateChangingOperation() : null;

        if (operation == null)
        {
            _progressBar.setVisibility(View.GONE);
            return;
        }

        _progressBar.setVisibility(View.VISIBLE);

        if (operation instanceof BaseFolioDownload)
        {
            FolioDownloadProgress progress = ((BaseFolioDownload<?>) operation).getProgress();
            if (progress != null && progress.getTotalBytes() > 0)
            {
                _progressBar.setIndeterminate(false);
                _progressBar.setMax(100);
                _progressBar.setProgress((int) Math.min(100, progress.getBytesDownloaded() * 100 / progress.getTotalBytes()));
                return;
            }
        }

        _progressBar.setIndeterminate(true);
    }

    private final View.OnClickListener _clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            final Folio folio = _folio;
            if (folio == null)
            {
                return;
            }

            Operation<?> operation = folio.getCurrentStateChangingOperation();

            if (folio.isViewable())
            {
                viewFolio(folio);
            }
            else if (operation instanceof BaseFolioDownload)
            {
                // A paused download goes on; a running one is left alone.
                if (operation.isPaused())
                {
                    operation.resume();
                }
            }
            else if (folio.canPurchase())
            {
                purchaseFolio(folio);
            }
            else if (folio.canDownload())
            {
                _alertUtils.warnUserIfMeteredConnectionBeforeDownload(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        downloadFolio(folio);
                    }
                }, null);
            }
        }
    };

    private void viewFolio(Folio folio)
    {
        startOperation(_operationFactory.createViewFolio(null, folio));
    }

    private void purchaseFolio(Folio folio)
    {
        // The store's purchase screen answers through the activity that started it.
        if (getContext() instanceof PurchasingActivity)
        {
            startOperation(_operationFactory.createFolioPurchase(folio, (PurchasingActivity) getContext()));
        }
        else
        {
            DpsLog.e(DpsLogCategory.LIBRARY_VIEW, "Cannot purchase [%s] outside a purchasing activity", folio);
        }
    }

    private void downloadFolio(Folio folio)
    {
        // The metered-network answer may come after another operation started on the folio.
        if (folio.canDownload())
        {
            startOperation(_operationFactory.createFolioDownload(folio));
        }
    }

    private void startOperation(Operation<?> operation)
    {
        try
        {
            operation.start(_executor);
        }
        catch (Operation.DoubleStartException e)
        {
            DpsLog.w(DpsLogCategory.LIBRARY_VIEW, e, "Unexpected double start");
        }
    }
}
