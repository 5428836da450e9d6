/*
 * Renders one page of a PDF asset into a ref-counted bitmap on a background thread. render()
 * copies the renderer's current settings (scale, viewport, window size, justification, scaling
 * behavior, overlay flag) into a PdfPageBitmapRequest. It sends the request through one of two
 * paths, chosen by PdfUtils.enableMuPDF, and turns the response status into either a bitmap or an
 * exception. The PdfDocument is opened lazily, kept across renders, and dropped by unload(). The
 * asynchronous path also calls unload() after a timeout so the next render starts with a new
 * document, and it waits on a monitor that the nested sink notifies from its callback.
 */
package com.apple.fashion.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.Dimension;
import com.apple.fashion.foliomodel.HorizontalJustification;
import com.apple.fashion.foliomodel.PdfAsset;
import com.apple.fashion.foliomodel.ScalingBehavior;
import com.apple.fashion.foliomodel.VerticalJustification;
import com.apple.fashion.folioview.controller.FolioViewUtils;
import com.apple.fashion.image.BitmapFactory;
import com.apple.fashion.image.RefCountedBitmap;
import com.apple.fashion.image.RefCountedPdfBitmap;
import com.apple.fashion.model.Article;
import com.apple.fashion.pdf.PdfDocument;
import com.apple.fashion.pdf.PdfManager;
import com.apple.fashion.pdf.PdfPageBitmapRequest;
import com.apple.fashion.pdf.PdfPageBitmapResponse;
import com.apple.fashion.utils.FileUtils;
import com.apple.fashion.utils.PdfUtils;
import com.apple.fashion.utils.concurrent.PrioritizedTaskScheduler;
import com.apple.fashion.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class PdfAssetRenderer extends AbstractRenderer {

    /**
     * Upper bound in milliseconds for one asynchronous page request; it is both the wait() timeout
     * and the elapsed-time limit checked after each wake-up.
     */
    private static final int GET_BITMAP_TIMEOUT = 15000;

    private final PdfAsset _asset;
    /**
     * Set only by setScalingBehavior and never cleared; once true, calculateSrcRect uses the
     * overlay clipping routine instead of intersecting with the viewport.
     */
    private boolean _isOverlay = false;
    private boolean _isViewportScalable = false;
    /**
     * _scalingFactor sizes the source rect and is stored on the result bitmap;
     * _anchorScalingFactor is passed along as the anchor zoom. For a non-scalable renderer
     * setScalingFactor makes the two equal.
     */
    private float _scalingFactor = 1.0f;
    private float _anchorScalingFactor = 1.0f;
    /**
     * Viewport used by the last render; it is empty until the first render, and it lets render()
     * reject a changed viewport on a non-scalable renderer.
     */
    private Rect _prevViewportRect = new Rect();
    private Rect _viewportRect = new Rect();
    private Dimension _contentDeclaredSize = null;
    private Dimension _windowSize = null;
    private HorizontalJustification _horizontalJustification = HorizontalJustification.LEFT;
    private VerticalJustification _verticalJustification = VerticalJustification.TOP;
    private ScalingBehavior _scalingBehavior = null;
    /**
     * Computed once from the asset in the constructor; caps the anchor factor for non-scalable
     * renderers.
     */
    private final float _maxAnchorScalingFactor;
    private PdfManager _pdfManager;
    /**
     * Sink of the request in flight on the asynchronous path; it is null between requests, and
     * unload() detaches it.
     */
    private PdfDocumentAdviseSink _sink = null;
    /**
     * Created on first use by either render path and reused until unload() releases it and sets it
     * back to null.
     */
    private PdfDocument _pdfDoc = null;

    ThreadUtils _threadUtils;
    BitmapFactory _bitmapFactory;
    final FileUtils _fileUtils;

    public PdfAssetRenderer(
            Article article,
            PdfAsset asset,
            PrioritizedTaskScheduler<LoadPriority> taskScheduler,
            PdfManager manager,
            boolean isViewportScalable,
            FolioViewUtils folioViewUtils,
            ThreadUtils threadUtils,
            BitmapFactory bitmapFactory,
            FileUtils fileUtils) {

        super(taskScheduler);

        // Only a null article or folio is rejected; the article itself is not kept by this
        // renderer.
        if (article == null || article.getFolio() == null) {
            throw new IllegalArgumentException("Article/Folio is NULL.");
        }

        _isViewportScalable = isViewportScalable;
        _asset = asset;
        _pdfManager = manager;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _fileUtils = fileUtils;

        _maxAnchorScalingFactor = PdfUtils.calculateMaxAnchorScalingFactor(_asset);
    }

    /**
     * @return RefCountedBitmap that is the rendered pdf
     */
    @Override
    public RefCountedBitmap render() throws InterruptedException, ExecutionException {

        // Both render paths block: the synchronous call returns only once the page is drawn, and
        // the asynchronous one waits up to GET_BITMAP_TIMEOUT, so render must run on a worker
        // thread.
        if (_threadUtils.isMainThread()) {
            throw new IllegalStateException("Should never render a PDF on the main thread!");
        }

        // A non-scalable renderer must keep one viewport for its whole life: the first render only
        // records it (the previous rect is empty), and a later render with a different rect fails
        // here.
        if (!_prevViewportRect.isEmpty() && !_prevViewportRect.equals(_viewportRect) &&
                !_isViewportScalable) {
            throw new IllegalStateException("Should not render with a diff viewport on a " +
                    "non-Scalable render.");
        }

        _prevViewportRect.set(_viewportRect);

        final String filePath = _fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath());
        // Converts the asset's page index by subtracting one and clamping at zero: pageIndex 3
        // gives page 2, and pageIndex 0 or 1 both give page 0.
        final int pageNum = Math.max(_asset.pageIndex - 1, 0);

        PdfPageBitmapRequest request = new PdfPageBitmapRequest();
        request.filePath = filePath;
        request.pageNum = pageNum;
        request.zoomLevel = _scalingFactor;
        request.anchorZoomLevel = _anchorScalingFactor;
        request.scalingBehavior = _scalingBehavior;
        // Uses the scaling factor already stored by setScalingFactor, since the source rect is the
        // asset size multiplied by _scalingFactor.
        request.srcRect = calculateSrcRect();
        request.declaredSize = _contentDeclaredSize;
        request.viewportRect = _viewportRect;
        request.windowSize = _windowSize;
        request.horizontalJustification = _horizontalJustification;
        request.verticalJustification = _verticalJustification;
        request.isOverlay = _isOverlay;

        PdfPageBitmapResponse response = null;
        // Both helpers open the shared document on demand and return a response whose status is
        // interpreted below.
        if (PdfUtils.enableMuPDF) {
            response = getPageBitmapViaMuPDF(request);
        } else {
            response = getPageBitmapViaTetra(request);
        }

        RefCountedPdfBitmap refBitmap = null;
        if (response != null) {
            //
            // Deal with exceptional cases.
            //
            if (response.status == 7) {
                // if there is out of memory exception, throws an exception.
                throw new OutOfMemoryError("getPageBitmap failed due to out of memory");
            } else if (response.status == 6 ||
                    response.status == 5) {
                // If it is canceled, throws an exception so callers can also abort executing.
                throw new CancellationException("getPageBitmap is canceled.");
            } else if (response.status != 0 || response.refPdfBitmap == null) {
                // All other exceptional cases.
                throw new IllegalStateException("getPageBitmap failed");
            }

            //
            // Populate other fields when it is not null.
            //
            if (response.refPdfBitmap != null) {
                // The bitmap records the source rect, scale and crop box it was rendered with; the
                // crop box is null on the synchronous path.
                response.refPdfBitmap.setViewport(request.srcRect);
                response.refPdfBitmap.setScalingFactor(_scalingFactor);
                response.refPdfBitmap.setCropBox(response.cropBox);
                refBitmap = response.refPdfBitmap;
            }
        }

        // When there is a response, only status 0 with a bitmap reaches this line; every other
        // status throws above.
        return refBitmap;
    }

    /**
     * Asynchronous path: registers a fresh sink, starts getPageBitmapAsync, then waits on a
     * private monitor until the sink reports a status, the thread is interrupted, or
     * GET_BITMAP_TIMEOUT passes. The response status is the sink's, or 1 for a page mismatch, or 7
     * when copying the bitmap runs out of memory.
     */
    private PdfPageBitmapResponse getPageBitmapViaTetra(final PdfPageBitmapRequest request) {
        if (_pdfDoc == null) {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }

        // A new monitor per request, shared only with this request's sink, so a notify from an
        // earlier request's sink cannot wake this wait.
        final Object responseReadySignal = new Object();
        _sink = new PdfDocumentAdviseSink(responseReadySignal);
        // The sink is attached before the document is opened and before the request is sent, so it
        // is in place for the callback; if opening fails, it is detached before throwing.
        _pdfDoc.attachSink(_sink);

        if (!(_pdfDoc.isOpened() || _pdfDoc.open())) {
            DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", request.filePath, request.pageNum);
            _pdfDoc.detachSink(_sink);
            throw new IllegalStateException("Failed to open PDF file.");
        }

        PdfPageBitmapResponse response = new PdfPageBitmapResponse();

        //
        // Send the request and wait for response.
        //
        long startTime = System.currentTimeMillis();
        _pdfDoc.getPageBitmapAsync(request);
        synchronized(responseReadySignal) {
            // The sink changes _status from -1 in onPageBitmapReady. wait() can also return on
            // timeout or spuriously, so the loop rechecks the status and the elapsed time after
            // every wake-up.
            while (_sink._status == -1) {
                // Note that the wait method, like the notify and notifyAll methods,
                // can be called only by a thread that owns the monitor of the object.
                try {
                    responseReadySignal.wait(GET_BITMAP_TIMEOUT);
                } catch (InterruptedException e) {
                    DpsLog.d(DpsLogCategory.PDF, "getPageBitmap is interrupted: %s, page %d, time %d",
                            request.filePath, request.pageNum, System.currentTimeMillis() - startTime);

                    // An interrupt cancels the library request and records status 6, which
                    // render() turns into a CancellationException.
                    _pdfDoc.cancelGetPageBitmap();
                    _sink._status = 6;

                    // updates status as cancelled, so we will not go through the rest of code.
                    break;
                }
                long elapsedTime = System.currentTimeMillis() - startTime;
                // Example: a request started at t=0 and woken at t=15000 or later is marked status
                // 5 even if no callback has arrived.
                if (elapsedTime >= GET_BITMAP_TIMEOUT) {
                    DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is timed out: %s, page %d, time %d",
                            request.filePath, request.pageNum, elapsedTime);
                    _sink._status = 5;
                }

                // For certain cases, we cancel our way of the pdf request.
                if (_sink._status == 5 ||
                        _sink._status == 7) {
                    // On timeout (5) or a reported out-of-memory (7) the document is closed and
                    // released, so _pdfDoc is null after this and the next render creates a new
                    // one.
                    _pdfDoc.close();
                    // this will cause a new pdf document to be created for the next pdf rendering call.
                    unload();

                    // updates status as time out, so we will not go through the rest of code.
                    break;
                }
            }
        }

        //
        // Process response.
        //
        if (_pdfDoc != null)
            _pdfDoc.detachSink(_sink);

        // The callback wrote the sink's fields while holding the same monitor before notify, so
        // the values are visible here after the synchronized block.
        response.status = _sink._status;
        if (response.status == 0) {
            // A callback for a different page than the one requested is treated as failure: status
            // 1, which render() reports as IllegalStateException.
            if (request.pageNum == _sink._pageNum) {
                response.pageNum = _sink._pageNum;

                // A status-0 callback with a null bitmap leaves refPdfBitmap null, and render()
                // then throws IllegalStateException.
                if (_sink._bitmap != null) {

                    // catches out of memory exception.
                    try {
                        // copies the returned bitmap.
                        response.refPdfBitmap = _bitmapFactory.copyAndCreateRefCountedPdfBitmap(_sink._bitmap);
                        response.cropBox = _sink._cropBox;

                    } catch (OutOfMemoryError e) {
                        // if there is out of memory exception, logs the exception
                        DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
                        response.refPdfBitmap = null;
                        // updates the status
                        response.status = 7;
                    }
                }
            } else {
                DpsLog.e(DpsLogCategory.PDF, "getPageBitmap returns invalid pageNum: %s, page %d, time %d",
                        request.filePath, request.pageNum, System.currentTimeMillis() - startTime);
                response.status = 1;
            }
        }

        // Drops the finished request's sink; the next request attaches a new one.
        _sink = null;

        return response;
    }

    /**
     * Synchronous path: no sink or wait, because getPageBitmapSync returns only once the page is
     * drawn. A null bitmap is reported as status 6 (cancelled) and an out-of-memory error as
     * status 7; other exceptions propagate to render().
     */
    private PdfPageBitmapResponse getPageBitmapViaMuPDF(final PdfPageBitmapRequest request) {
        if (_pdfDoc == null) {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }

        if (!(_pdfDoc.isOpened() || _pdfDoc.open())) {
            DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", request.filePath, request.pageNum);
            throw new IllegalStateException("Failed to open PDF file.");
        }

        PdfPageBitmapResponse response = null;
        RefCountedBitmap bitmap = null;
        try {
            bitmap = _pdfDoc.getPageBitmapSync(request);
            response = new PdfPageBitmapResponse();
            if (bitmap != null) {
                response.status = 0;
                // toPdf() supplies the reference handed to render(); the finally block then
                // releases the reference returned by getPageBitmapSync, on every branch.
                response.refPdfBitmap = bitmap.toPdf();
                response.cropBox = null;
            } else {
                response.refPdfBitmap = null;
                response.status = 6;
            }
        } catch (OutOfMemoryError e) {
            DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
            // response is still null when the error came from getPageBitmapSync itself, so it is
            // created here.
            if (response == null) {
                response = new PdfPageBitmapResponse();
            }
            response.refPdfBitmap = null;
            response.status = 7;
        } finally {
            if (bitmap != null)
                bitmap.release();
        }

        return response;
    }

    @Override
    public boolean isViewportScalable() {
        return _isViewportScalable;
    }

    @Override
    public void setScalingFactor(float anchorFactor, float scalingFactor) {
        // Non-scalable renderers ignore scalingFactor: with a cap of 2.0, anchorFactor 3.0 gives
        // both factors 2.0, and anchorFactor 1.5 gives both 1.5.
        if (!_isViewportScalable) {
            // special case for PDF: clamp the anchor factor and
            // use it as the factor for content rendering.
            _anchorScalingFactor = Math.min(_maxAnchorScalingFactor, anchorFactor);
            _scalingFactor = _anchorScalingFactor;
        } else {
            // Scalable renderers keep the two factors independent, with no clamp.
            _anchorScalingFactor = anchorFactor;
            _scalingFactor = scalingFactor;
        }
    }

    @Override
    public void setViewport(Rect viewport) {
        if (!_isViewportScalable) {
            throw new IllegalStateException("Only viewport scalable renderers take viewports. " +
                    "Non-viewport scalable renderers will render the entire pdf");
        }
        // A null or empty rect is ignored, and the previous viewport stays in force.
        if (viewport != null && !viewport.isEmpty()) {
            _viewportRect.set(viewport);
        }
    }

    @Override
    public Rect getViewport() {
        // Returns the field itself, so changes to the returned rect change the viewport of the
        // next render.
        return _viewportRect;
    }

    @Override
    public void setContentDeclaredSize(Dimension declaredSize) {
        _contentDeclaredSize = declaredSize;
    }

    //------------------------------------------------------------------------------------------------
    // Support for added background overlay and scaling on a per asset type basis.
    //------------------------------------------------------------------------------------------------
    @Override
    public void setScalingBehavior(ScalingBehavior behavior) {
        _isOverlay = true;  // automatically set it flag to use overlay algorithm to crop image
        _scalingBehavior = behavior;
    }

    @Override
    public void setWindowSize(Dimension windowSize) {
        _windowSize = windowSize;
    }

    @Override
    public void setHorizontalJustification(HorizontalJustification justification) {
        _horizontalJustification = justification;
    }

    @Override
    public void setVerticalJustification(VerticalJustification justification) {
        _verticalJustification = justification;
    }

    @Override
    public void unload() {
        // Detaches the current sink (null between requests) and releases the document through the
        // library; render() creates a new document on its next call.
        if (_pdfDoc != null) {
            _pdfDoc.detachSink(_sink);
            _pdfManager.getPdfLibrary().releasePdfDocument(_pdfDoc);
            _pdfDoc = null;
        }
    }

    /** Calculates new source rect based on viewport
     *
     * @return intersected source rect
     */
    private Rect calculateSrcRect() {
        // Full page size at the current scale: a 768x1024 asset at 1.5 gives (0,0,1152,1536).
        final int newWidth = Math.round(_asset.size.width * _scalingFactor);
        final int newHeight = Math.round(_asset.size.height * _scalingFactor);

        Rect srcRect = new Rect(0, 0, newWidth, newHeight);

        // Overlay mode replaces the full-page rect with the library's result clipped to the
        // viewport.
        if (_isOverlay) {
            srcRect = PdfUtils.calculateOverlaySrcRectClippedToViewport(_windowSize, _asset.size,
                    _viewportRect, _scalingBehavior, _scalingFactor, _verticalJustification, _horizontalJustification);
        } else if (_viewportRect != null && !_viewportRect.isEmpty()) {
            // Clips to the viewport: (0,0,1152,1536) with viewport (100,200,900,800) gives
            // (100,200,900,800). Android's Rect.intersect leaves the rect unchanged when the two
            // do not overlap, so a disjoint viewport renders the whole scaled page.
            srcRect.intersect(_viewportRect);
        }

        // Logs zeros for the window size or viewport when they are null.
        DpsLog.v(DpsLogCategory.PDF, "PdfAssetRenderer.calculateSrcRect srcRect(%d, %d, %d, %d)" +
                " _windowSize(%d, %d), viewportRect(%d, %d, %d, %d)",
                srcRect.left, srcRect.top, srcRect.right, srcRect.bottom,
                _windowSize != null ? _windowSize.width : 0, _windowSize != null ? _windowSize.height : 0,
                _viewportRect != null ? _viewportRect.left : 0, _viewportRect != null ? _viewportRect.top : 0,
                _viewportRect != null ? _viewportRect.right : 0, _viewportRect != null ? _viewportRect.bottom : 0);

        return srcRect;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }

    /**
     * Receives the library's completion callback and hands the result to the thread waiting on
     * _responseReadySignal in getPageBitmapViaTetra.
     */
    class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink {

        private final Object _responseReadySignal;

        /**
         * -1 means no callback yet, and the wait loop keeps waiting while it holds. The waiting
         * thread itself overwrites it with 5 on timeout or 6 on interrupt.
         */
        public int _status;
        public int _pageNum;
        public Bitmap _bitmap;
        public Rect _cropBox;

        public PdfDocumentAdviseSink(Object responseReadySignal) {
            _status = -1;
            _pageNum = -1;
            _bitmap = null;
            _cropBox = null;
            _responseReadySignal = responseReadySignal;
        }

        @Override
        public void onPageBitmapReady(int pageNum, int status, Bitmap bitmap, Rect cropBox) {
            // Fields are assigned under the lock before notify, so the woken thread reads the
            // complete result.
            synchronized(_responseReadySignal) {
                _status = status;
                _pageNum = pageNum;
                _cropBox = cropBox;
                _bitmap = bitmap;
                // Note that the notify method, like the wait method,
                // can only be called by a thread that owns the monitor of the object.
                _responseReadySignal.notify();
            }
        }
    }
}
