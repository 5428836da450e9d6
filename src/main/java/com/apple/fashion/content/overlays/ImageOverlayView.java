/*
 * Draws an image overlay, backed by a raster or PDF asset, inside an article. When useAssetScaling
 * is set, sizing and drawing are left entirely to AssetView. Otherwise the constructor derives
 * screen, crop and overlay sizes from the overlay bounds for the given orientation and configures
 * the renderer. onSizeChanged keeps the screen rectangle and the renderer window in step with the
 * view. onDraw takes the latest rendered bitmap, positions it through updateRects and fills the
 * area outside the image with the overlay's background color.
 */
package com.apple.fashion.content.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.apple.fashion.content.AbstractRenderer;
import com.apple.fashion.content.AssetView;
import com.apple.fashion.content.LoadPriority;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.Asset;
import com.apple.fashion.foliomodel.Dimension;
import com.apple.fashion.foliomodel.ImageOverlay;
import com.apple.fashion.foliomodel.PdfAsset;
import com.apple.fashion.foliomodel.RasterAsset;
import com.apple.fashion.foliomodel.ScalingBehavior;
import com.apple.fashion.image.RefCountedPdfBitmap;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Orientation;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.PdfUtils;

public class ImageOverlayView extends AssetView implements IOverlayView {

    private final ImageOverlay _overlay;
    private final Article _article;


    /**
     * Screen, crop and overlay geometry is null when asset scaling is used; every method that
     * reads it first checks _useAssetScaling.
     */
    private final Rect _screenRect;
    private final Rect _overlayRect;
    private final Dimension _overlayDimensions;
    /**
     * Starts as the asset size and is replaced by the crop box of a rendered PDF bitmap once one
     * is drawn.
     */
    private final Rect _cropBox;
    private final Dimension _assetDimensions;

    /**
     * Allocated once with the view and reset on each draw, so painting the background bands
     * creates no objects per frame.
     */
    private final Background _background = new Background();
    private final boolean _useAssetScaling;

    public ImageOverlayView(
            final Context context,
            final Article article,
            final ImageOverlay overlay,
            final Asset asset,
            final Orientation orientation,
            final AbstractRenderer renderer,
            final LoadPriority.ContentType contentType,
            final SignalFactory signalFactory,
            boolean useAssetScaling) {
        super(context, asset, renderer, contentType, signalFactory);

        if(article == null) {
            throw new IllegalArgumentException("Article is null");
        }

        if(overlay == null) {
            throw new IllegalArgumentException("Overlay is null");
        }

        _article = article;
        _overlay = overlay;
        _useAssetScaling = useAssetScaling;

        // If use asset scaling is enabled do nothing else
        if(_useAssetScaling) {
            // The final geometry fields still have to be assigned before returning; the renderer
            // is not configured on this path.
            _screenRect = null;
            _cropBox = null;
            _overlayRect = null;
            _overlayDimensions = null;
            _assetDimensions = null;
            return;
        }

        _screenRect = new Rect();
        _cropBox = new Rect();
        _overlayRect = new Rect();

        // Any orientation other than PORTRAIT takes the landscape bounds.
        if (orientation == Orientation.PORTRAIT) {
            _screenRect.set(0, 0, _overlay.portraitBounds.width(), _overlay.portraitBounds.height());
            _overlayDimensions = new Dimension(_overlay.portraitBounds.width(), _overlay.portraitBounds.height());
        } else { //Orientation.LANDSCAPE
            _screenRect.set(0, 0, _overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
            _overlayDimensions = new Dimension(_overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
        }

        if (_asset instanceof RasterAsset) {
            // For a raster asset the size comes from the overlay's own asset for this orientation,
            // not from the asset passed to the constructor.
            Asset overlayAsset = orientation == Orientation.PORTRAIT ? overlay.portraitAsset : overlay.landscapeAsset;

            if (overlayAsset.size == null) {
                throw new IllegalArgumentException("pdfAsset size is null");
            }

            _cropBox.set(0, 0, overlayAsset.size.width, overlayAsset.size.height);
            _assetDimensions = new Dimension(overlayAsset.size.width, overlayAsset.size.height);
        } else {
            _cropBox.set(0, 0, _asset.size.width, _asset.size.height);
            _assetDimensions = new Dimension(_asset.size.width, _asset.size.height);
        }

        if (_overlay.scalingBehavior != ScalingBehavior.NONE) {
            // Fits the asset inside the overlay while keeping its aspect ratio. For example, a
            // 400x300 overlay showing an 800x400 asset gives min(0.5, 0.75) = 0.5. With
            // ScalingBehavior.NONE the adjuster keeps whatever value it already had.
            _scalingFactorAdjuster = Math.min(
                    (float)_overlayDimensions.width / _assetDimensions.width,
                    (float)_overlayDimensions.height / _assetDimensions.height);
        }

        // The renderer starts with the overlay bounds as its window size; onSizeChanged later
        // replaces that with the real view size.
        _renderer.setScalingBehavior(_overlay.scalingBehavior);
        _renderer.setContentDeclaredSize(_assetDimensions);
        _renderer.setWindowSize(_overlayDimensions);
        _renderer.setHorizontalJustification(_overlay.horizontalJustification);
        _renderer.setVerticalJustification(_overlay.verticalJustification);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {

        if(_useAssetScaling) {
            super.onSizeChanged(w, h, oldw, oldh);
        } else {
            // This branch does not call the superclass, so AssetView's own size handling is
            // skipped when the view manages its own geometry.
            _screenRect.set(0, 0, w, h);

            _renderer.setWindowSize(new Dimension(w, h));

            DpsLog.v(
                    DpsLogCategory.PDF,
                    "ImageOverlayView.onSizeChanged(overlay=%b) _screenRect(%d, %d, %d, %d)",
                    true,
                    _screenRect.left,
                    _screenRect.top,
                    _screenRect.right,
                    _screenRect.bottom);
        }
    }

    @Override
    public void onDraw(final Canvas canvas) {

        if(_useAssetScaling) {
            super.onDraw(canvas);
        } else {
            // A bitmap posted by the renderer becomes the one that is drawn, and the bitmap it
            // replaces is released first.
            if (_postedBitmap != null) {
                if (_canvasBitmap != null) {
                    _canvasBitmap.release();
                    _canvasBitmap = null;
                }

                _canvasBitmap = _postedBitmap;
                _postedBitmap = null;
            }

            if (_renderer.isViewportScalable()) {
                // Besides the checks on the bitmap and its viewport, nothing is drawn while the
                // scaling factor equals the anchor scaling factor.
                if (_canvasBitmap == null
                        || _canvasBitmap.getViewport() == null
                        || _canvasBitmap.getViewport().isEmpty()
                        || _scalingFactor == _anchorScalingFactor
                        || _canvasBitmap.getScalingFactor() != _scalingFactor) {

                    // draw nothing until a bitmap with a valid viewport at the current scale is available
                    canvas.drawColor(0);
                } else {
                    updateRects(_canvasBitmap.getViewport());

                    canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
                }
            } else {
                // Without a bitmap, the current viewport still positions the rectangles, so the
                // background and the placeholder fill line up with where the image will appear.
                updateRects(_canvasBitmap == null
                        ? _currentViewport
                        : _canvasBitmap.getViewport());

                paintBackgroundColor(canvas, _overlayRect, _overlay.backgroundColor);

                if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
                    canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
                } else {
                    // Until a bitmap is ready, the image area is filled with the PDF background
                    // color, and the clip keeps that fill inside the area.
                    canvas.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);
                    canvas.drawColor(_overlay.pdfBackgroundColor);
                }
            }
        }
    }

    private void paintBackgroundColor(final Canvas canvas,
                                      final Rect overlayRect,
                                      final int backgroundColor) {

        // fill the areas above, below, left and right of the overlay rectangle
        _background.above.set(0, 0, canvas.getWidth(), overlayRect.top);
        // For example, on a 1000x800 canvas with the overlay at (100, 50, 900, 750), the bands are
        // above (0, 0, 1000, 50), bottom (0, 750, 1000, 800), left (0, 50, 100, 750) and right
        // (900, 50, 1000, 750). The side bands span only the overlay's height, so no corner is
        // painted twice.
        _background.bottom.set(0, overlayRect.bottom, canvas.getWidth(), canvas.getHeight());
        _background.left.set(0, overlayRect.top, overlayRect.left, overlayRect.bottom);
        _background.right.set(overlayRect.right, overlayRect.top, canvas.getWidth(), overlayRect.bottom);
        _background.paint.setColor(backgroundColor);

        // A band is empty when the overlay touches that edge of the canvas, for example an overlay
        // with top 0 leaves nothing above it, and empty bands are skipped.
        if(!_background.above.isEmpty()) {
            canvas.drawRect(_background.above, _background.paint);
        }

        if(!_background.left.isEmpty()) {
            canvas.drawRect(_background.left, _background.paint);
        }

        if(!_background.right.isEmpty()) {
            canvas.drawRect(_background.right, _background.paint);
        }

        if(!_background.bottom.isEmpty()) {
            canvas.drawRect(_background.bottom, _background.paint);
        }
    }

    private void updateRects(final Rect currentViewport) {
        Rect pdfCropBox = null;

        // Only a PDF bitmap that holds pixels supplies a crop box; in every other case the
        // previous crop box is kept.
        if (_canvasBitmap instanceof RefCountedPdfBitmap && _canvasBitmap.getBitmap() != null) {
            pdfCropBox = ((RefCountedPdfBitmap)_canvasBitmap).getCropBox();
        }

        if (pdfCropBox != null && !pdfCropBox.isEmpty()) {
            _cropBox.set(pdfCropBox);
        }

        Rect overlayRect = PdfUtils.calculateOverlayRect(
                new Dimension(_screenRect.width(), _screenRect.height()),
                new Dimension(_cropBox.width(), _cropBox.height()),
                _overlay.scalingBehavior,
                _scalingFactor,
                _overlay.verticalJustification,
                _overlay.horizontalJustification);
        // If the calculation returns null, the previous overlay rectangle is kept.
        if (overlayRect != null) {
            _overlayRect.set(overlayRect);
        }

        int drawLeft = _overlayRect.left;
        int drawTop = _overlayRect.top;

        // The drawing origin is moved to the viewport's top-left corner when that corner lies
        // further right or down. For example, an overlay left of 20 with a viewport left of 100
        // draws from x = 100.
        if (currentViewport != null && !currentViewport.isEmpty()) {
            drawLeft = Math.max(drawLeft, currentViewport.left);
            drawTop = Math.max(drawTop, currentViewport.top);
        }

        // A scalable PDF bitmap is drawn at its own pixel size; in every other case the bitmap is
        // stretched to the size of the overlay rectangle.
        if (_asset instanceof PdfAsset && _renderer.isViewportScalable()
                && _canvasBitmap != null  && _canvasBitmap.getBitmap() != null) {
            _canvasBitmapRect.set(
                    drawLeft,
                    drawTop,
                    _canvasBitmap.getBitmap().getWidth() + drawLeft,
                    _canvasBitmap.getBitmap().getHeight() + drawTop);
        } else  {
            _canvasBitmapRect.set(
                    drawLeft,
                    drawTop,
                    _overlayRect.width() + drawLeft,
                    _overlayRect.height() + drawTop);
        }

        // Snapping applies only when the overlay and asset sizes are equal and the crop box is
        // within 3 pixels of the asset size in both directions. Each edge is then checked on its
        // own; for example, a left edge at 2 against a screen left of 0 becomes 0, while a left
        // edge at 5 is kept.
        if (_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC
                && _overlayDimensions.equals(_assetDimensions)
                && Math.abs(_assetDimensions.width - _cropBox.width()) < 3
                && Math.abs(_assetDimensions.height - _cropBox.height()) < 3) {
            // zero out drift during panning/zooming of ISOMORPHIC overlays
            // but only if end result is close (< 3 pixels) to screen bounds.
            _canvasBitmapRect.left = Math.abs(_canvasBitmapRect.left - _screenRect.left) < 3
                    ? _screenRect.left
                    : _canvasBitmapRect.left;

            _canvasBitmapRect.top = Math.abs(_canvasBitmapRect.top -  _screenRect.top) < 3
                    ? _screenRect.top
                    : _canvasBitmapRect.top;

            _canvasBitmapRect.right = Math.abs(_canvasBitmapRect.right - _screenRect.right) < 3
                    ? _screenRect.right
                    : _canvasBitmapRect.right;

            _canvasBitmapRect.bottom = Math.abs(_canvasBitmapRect.bottom - _screenRect.bottom) < 3
                    ? _screenRect.bottom
                    : _canvasBitmapRect.bottom;

            // The overlay rectangle takes the snapped edges, so the background painted around it
            // meets the bitmap without a gap.
            _overlayRect.set(_canvasBitmapRect);
        }
    }

    @Override
    public ImageOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    /**
     * Data structure to help with canvas painting non overlay pixels
     */
    private class Background {

        public final Rect above = new Rect();
        public final Rect bottom = new Rect();
        public final Rect left = new Rect();
        public final Rect right = new Rect();
        public final android.graphics.Paint paint = new Paint();
    }
}
