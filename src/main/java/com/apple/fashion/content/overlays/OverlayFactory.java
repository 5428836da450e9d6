/*
 * Turns folio overlay models into the matching overlay views for one article and orientation,
 * handing each view the injected services it needs. contentForOverlay picks a builder by the
 * overlay's runtime type. Image overlays may be wrapped in a crossfade of thumbnail, main and PDF
 * viewport layers, and hyperlink overlays are rewritten as button overlays with a click binding.
 * Multi-state and state views receive this factory itself, and createStateView and the audio
 * notification helpers are package-level helpers.
 */
package com.apple.fashion.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.analytics.overlays.OverlayTracker;
import com.apple.fashion.content.LoadPriority;
import com.apple.fashion.content.MediaPlaybackManager;
import com.apple.fashion.content.RendererFactory;
import com.apple.fashion.content.overlays.binding.OverlayBindingActionService;
import com.apple.fashion.content.overlays.web.WebOverlayView;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.Asset;
import com.apple.fashion.foliomodel.AudioOverlay;
import com.apple.fashion.foliomodel.ButtonOverlay;
import com.apple.fashion.foliomodel.Dimension;
import com.apple.fashion.foliomodel.HyperlinkOverlay;
import com.apple.fashion.foliomodel.ImageOverlay;
import com.apple.fashion.foliomodel.ImagePanOverlay;
import com.apple.fashion.foliomodel.ImageSequenceOverlay;
import com.apple.fashion.foliomodel.MultiStateOverlay;
import com.apple.fashion.foliomodel.OnEventOverlayBinding;
import com.apple.fashion.foliomodel.OpenLinkAction;
import com.apple.fashion.foliomodel.Overlay;
import com.apple.fashion.foliomodel.PdfAsset;
import com.apple.fashion.foliomodel.RasterAsset;
import com.apple.fashion.foliomodel.ScrollableFrameOverlay;
import com.apple.fashion.foliomodel.VideoOverlay;
import com.apple.fashion.foliomodel.WebviewOverlay;
import com.apple.fashion.folioview.controller.FolioViewUtils;
import com.apple.fashion.folioview.model.FolioViewModel;
import com.apple.fashion.folioview.model.VideoOverlayViewModel;
import com.apple.fashion.image.BitmapFactory;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Orientation;
import com.apple.fashion.pdf.PdfManager;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.ActivityLifecycleService;
import com.apple.fashion.utils.BitmapUtils;
import com.apple.fashion.utils.MediaUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.apple.fashion.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A single shared instance whose fields are filled after construction, so methods that use them
 * only work once injection is done.
 */
@Singleton
public class OverlayFactory {

    @Inject
    RendererFactory _rendererFactory;
    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    PdfManager _pdfManager;
    @Inject
    FolioViewModel _folioViewModel;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    SignalFactory _signalFactory;
    @Inject
    ActivityLifecycleService _activityLifecycleService;

    @Inject
    OverlayBindingActionService _bindingService;

    @Inject
    BitmapUtils _bitmapUtils;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    MediaPlaybackManager _mediaManager;
    @Inject
    MediaUtils _mediaUtils;

    /**
     * Tests the overlay against each type in turn and the first match wins, so an overlay that is
     * an instance of several checked types takes the earliest branch. An overlay of none of these
     * types, including null, yields null, as do the image and hyperlink builders when the
     * orientation has no asset or bounds.
     */
    public IOverlayView contentForOverlay(Context context, Article article, Overlay overlay, IOverlayDataStore dataStore, Orientation orientation) {
        IOverlayView overlayView = null;

        if (overlay instanceof ImageOverlay) {
            overlayView = contentForImageOverlay(context, article, (ImageOverlay) overlay, orientation);
        } else if (overlay instanceof HyperlinkOverlay) {
            overlayView = contentForHyperlinkOverlay(context, article, (HyperlinkOverlay) overlay, dataStore, orientation);
        } else if (overlay instanceof MultiStateOverlay) {
            overlayView = contentForContainerOverlay(context, article, (MultiStateOverlay) overlay, dataStore, orientation);
        } else if (overlay instanceof ButtonOverlay) {
            overlayView = contentForButtonOverlay(context, article, (ButtonOverlay) overlay, dataStore, orientation);
        } else if (overlay instanceof WebviewOverlay) {
            overlayView = new WebOverlayView(context, article, (WebviewOverlay) overlay, dataStore, _activityLifecycleService, _signalFactory);
        } else if (overlay instanceof VideoOverlay) {
            // Video overlays are not built from the raw model: the view model held for this
            // overlay and article is fetched and cast, so it must be a VideoOverlayViewModel.
            VideoOverlayViewModel videoOverlayViewModel = (VideoOverlayViewModel) _folioViewModel.getOverlay(overlay, article);
            overlayView = new VideoOverlayView(context, article, videoOverlayViewModel, orientation, _bindingService, _activityLifecycleService, _signalFactory);
        } else if (overlay instanceof ScrollableFrameOverlay) {
            overlayView = new ScrollableFrameOverlayView(context, article, (ScrollableFrameOverlay) overlay, orientation, _signalFactory);
        } else if (overlay instanceof ImageSequenceOverlay) {
            overlayView = new ImageSequenceOverlayView(article, (ImageSequenceOverlay)overlay, context, orientation, _bitmapUtils, _activityLifecycleService);
        } else if (overlay instanceof ImagePanOverlay) {
            overlayView = new ImagePanOverlayView(context, article, (ImagePanOverlay)overlay, orientation, _signalFactory);
        } else if (overlay instanceof AudioOverlay) {
            overlayView = new AudioOverlayView(context, article, (AudioOverlay) overlay, orientation, _bindingService, _executor, _activityLifecycleService, _threadUtils, _mediaUtils, _mediaManager, _bitmapFactory, _bitmapUtils, _signalFactory);
        }
        return overlayView;
    }

    /**
     * Builds up to three ImageOverlayView layers: an optional thumbnail, the main asset and, for
     * PDF assets only, a viewport layer. With neither a thumbnail nor a PDF asset the plain main
     * view is returned; otherwise all layers go into a CrossfadeOverlayView, with absent layers
     * passed as null.
     */
    private IOverlayView contentForImageOverlay(Context context, Article article, ImageOverlay imageOverlay, Orientation orientation) {

        Asset asset, pdfThumbnail;

        // Any orientation other than PORTRAIT takes the landscape assets.
        if (orientation == Orientation.PORTRAIT) {
            asset = imageOverlay.portraitAsset;
            pdfThumbnail = imageOverlay.portraitPdfThumbnail;
        } else {
            asset = imageOverlay.landscapeAsset;
            pdfThumbnail = imageOverlay.landscapePdfThumbnail;
        }

        // Without a main asset the overlay is skipped with a warning, even if a thumbnail exists.
        if (asset == null) {
            DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s", orientation);
            return null;
        }

        boolean isPdf = asset instanceof PdfAsset;

        ImageOverlayView pdfThumbnailOverlayView = null;
        if (pdfThumbnail != null) {
            // For a PDF the thumbnail layer renders the thumbnail asset itself; for a raster image
            // it is given the renderer of the main asset while still carrying the thumbnail as its
            // asset.
            pdfThumbnailOverlayView = new ImageOverlayView(context, article, imageOverlay, pdfThumbnail, orientation,
                    isPdf ? _rendererFactory.rendererForAsset(article, pdfThumbnail) : _rendererFactory.rendererForAsset(article, asset),
                    LoadPriority.ContentType.OVERLAY_BACKGROUND, _signalFactory, !isPdf);
        }

        IOverlayView overlayView = new ImageOverlayView(context, article, imageOverlay, asset, orientation,
                isPdf ? _rendererFactory.rendererForPdfAsset(article, (PdfAsset)asset, true, false) : _rendererFactory.rendererForAsset(article, asset),
                LoadPriority.ContentType.OVERLAY, _signalFactory, !isPdf);

        ImageOverlayView pdfViewportOverlayView = null;
        if (isPdf) {
            pdfViewportOverlayView = new ImageOverlayView(context, article, imageOverlay, asset, orientation,
                    _rendererFactory.rendererForPdfAsset(article, (PdfAsset) asset, true, true),
                    LoadPriority.ContentType.OVERLAY_VIEWPORT, _signalFactory, !isPdf);
        }

        // Example: a raster image with no thumbnail leaves both extra layers null and the plain
        // view is kept; a raster image with a thumbnail gives thumbnail plus main in the
        // crossfade; a PDF without a thumbnail gives main plus viewport.
        if (pdfViewportOverlayView != null || pdfThumbnailOverlayView != null) {
            overlayView = new CrossfadeOverlayView(context, LoadPriority.ContentType.OVERLAY, pdfThumbnailOverlayView, overlayView, pdfViewportOverlayView, _signalFactory, article, imageOverlay, -1);
        }

        // The description goes on the outermost view, so it lands on the crossfade wrapper when
        // one was built.
        if (imageOverlay.contentDescriptionForAutomation != null) {
            overlayView.getView().setContentDescription(imageOverlay.contentDescriptionForAutomation);
        }

        return overlayView;
    }

    /**
     * Reuses the button path for links: a ButtonOverlay with the same id, bounds and description
     * is built on the fly with one click binding that opens the link, then passed to
     * contentForButtonOverlay. Returns null when the current orientation has no bounds.
     */
    private ButtonOverlayView contentForHyperlinkOverlay(Context context, Article article, HyperlinkOverlay hyperlinkOverlay, IOverlayDataStore dataStore, Orientation orientation) {

        Rect rect = orientation == Orientation.PORTRAIT ? hyperlinkOverlay.portraitBounds : hyperlinkOverlay.landscapeBounds;

        if (rect == null) {
            return null;
        }

        ButtonOverlay buttonOverlay = new ButtonOverlay(hyperlinkOverlay.id);
        buttonOverlay.portraitBounds = hyperlinkOverlay.portraitBounds;
        buttonOverlay.landscapeBounds = hyperlinkOverlay.landscapeBounds;
        buttonOverlay.contentDescriptionForAutomation = hyperlinkOverlay.contentDescriptionForAutomation;
        OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
        binding.action = new OpenLinkAction(hyperlinkOverlay.uri, hyperlinkOverlay.requestNavigationConfirmation, hyperlinkOverlay.openInApplication);
        buttonOverlay.bindings.add(binding);

        if (hyperlinkOverlay.upStateAssetUri != null) {
            // State images are sized from the current orientation's bounds and shared by both
            // orientations; with portrait bounds of 200 by 50 in portrait, both the portrait and
            // the landscape up assets get a 200 by 50 dimension.
            RasterAsset asset = new RasterAsset(hyperlinkOverlay.upStateAssetUri, new Dimension(rect.width(), rect.height()));
            buttonOverlay.portraitNormalAsset = asset;
            buttonOverlay.landscapeNormalAsset = asset;
        }

        if (hyperlinkOverlay.downStateAssetUri != null) {
            RasterAsset asset = new RasterAsset(hyperlinkOverlay.downStateAssetUri, new Dimension(rect.width(), rect.height()));
            buttonOverlay.portraitDownAsset = asset;
            buttonOverlay.landscapeDownAsset = asset;
        }

        ButtonOverlayView view = contentForButtonOverlay(context, article, buttonOverlay, dataStore, orientation);
        // Tracking on the button view built here is switched off through its tracker.
        view.getTracker().setOwnTrackingEnabled(false);

        return view;
    }

    private ButtonOverlayView contentForButtonOverlay(Context context, Article article, ButtonOverlay buttonOverlay, IOverlayDataStore dataStore, Orientation orientation) {

        return new ButtonOverlayView(article, buttonOverlay, dataStore, context, orientation, _bindingService, _rendererFactory, _signalFactory, _threadUtils, _bitmapUtils);
    }

    private MultiStateOverlayView contentForContainerOverlay(Context context, Article article, MultiStateOverlay multiStateOverlay, IOverlayDataStore dataStore, Orientation orientation) {

        // A fresh slideshow task factory is made for each multi-state view, and this factory is
        // passed in alongside it.
        final MultiStateOverlayView.PlaySlideshowTaskFactory slideShowTaskFactory = new MultiStateOverlayView.PlaySlideshowTaskFactory();
        return new MultiStateOverlayView(article, multiStateOverlay, dataStore, context, orientation, this, _activityLifecycleService, slideShowTaskFactory, _signalFactory, _threadUtils, _bindingService);
    }

    /* package */ StateView createStateView(Context context, Article article, MultiStateOverlay.State state, IOverlayDataStore dataStore, Orientation orientation, OverlayTracker overlayTracker) {
        // Builds the view for one state of a multi-state overlay; this factory and the caller's
        // tracker are passed on to the state view.
        return new StateView(context, article, state, dataStore, orientation, this, _folioViewUtils, _threadUtils, overlayTracker, _signalFactory);
    }

    /* package */ RemoteViews getViewForAudioNotification() {
        // The package name comes from the application context rather than an activity, and a new
        // RemoteViews over the background audio notification layout is returned on each call.
        String packageName = MainApplication.getAppContext().getPackageName();
        return new RemoteViews(packageName, R.layout.background_audio_notification);
    }

    /* package */ NotificationCompat.Builder getBuilderForAudioNotification(final Context context) {
        // Returns a new builder with nothing set on each call.
        return new NotificationCompat.Builder(context);
    }
}
