/*
 * Creates renderers for folio assets and owns the two task schedulers they share: PDF renderers
 * get the PDF scheduler and raster renderers the raster scheduler, both built on one background
 * executor. PDF renderers receive the injected PDF manager and utilities, and rendererForAsset
 * always makes them non-scalable. releaseResources() cancels work on both schedulers, then queues
 * a release of the PDF library's resources on the PDF scheduler.
 */
package com.apple.fashion.content;

import com.apple.fashion.foliomodel.Asset;
import com.apple.fashion.foliomodel.PdfAsset;
import com.apple.fashion.foliomodel.RasterAsset;
import com.apple.fashion.folioview.controller.FolioViewUtils;
import com.apple.fashion.image.BitmapFactory;
import com.apple.fashion.model.Article;
import com.apple.fashion.pdf.PdfLibrary;
import com.apple.fashion.pdf.PdfManager;
import com.apple.fashion.utils.FileUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.apple.fashion.utils.concurrent.PrioritizedTaskScheduler;
import com.apple.fashion.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RendererFactory {

    private final BackgroundExecutor _executor;
    private final PrioritizedTaskScheduler<LoadPriority> _pdfScheduler;
    private final PrioritizedTaskScheduler<LoadPriority> _rasterScheduler;

    // Injected Dependencies
    @Inject PdfManager _pdfManager;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject ThreadUtils _threadUtils;
    @Inject FileUtils _fileUtils;

    @Inject
    public RendererFactory(BackgroundExecutor executor) {

        _executor = executor;
        // The constructor runs before field injection, so only the executor may be used here.
        _pdfScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor,
                1);
        _rasterScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
    }

    public AbstractRenderer rendererForAsset(Article article, Asset asset) {

        AbstractRenderer renderer;

        // PDF assets always get a non-scalable renderer here, with the asset's own size as the
        // declared size. A null asset fails at asset.getClass() with a NullPointerException.
        if (asset instanceof PdfAsset) {
            renderer = new PdfAssetRenderer(article, (PdfAsset) asset, _pdfScheduler, _pdfManager, false,
                    _folioViewUtils, _threadUtils, _bitmapFactory, _fileUtils);
            renderer.setContentDeclaredSize(asset.size);

        } else if (asset instanceof RasterAsset) {
            renderer = new RasterAssetRenderer((RasterAsset) asset, _rasterScheduler, _bitmapFactory);

        } else {
            throw new IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
        }

        return renderer;
    }

    /**
     * Like the PDF branch of rendererForAsset, but the caller chooses whether the renderer takes
     * viewports.
     */
    public AbstractRenderer rendererForPdfAsset(Article article, PdfAsset asset, boolean isSingleUid,
                                                boolean isViewportScalable) {

        AbstractRenderer renderer;
        renderer = new PdfAssetRenderer(article, asset, _pdfScheduler,
                _pdfManager, isViewportScalable, _folioViewUtils, _threadUtils, _bitmapFactory, _fileUtils);
        renderer.setContentDeclaredSize(asset.size);
        return renderer;
    }

    public void releaseResources() {
        // 1. cancel any outstanding rendering calls.
        _pdfScheduler.cancelAll();
        _rasterScheduler.cancelAll();

        // 2. queues the release resource command.
        ListenableFutureTask<Boolean> task =
                ListenableFutureTask.create(newPDFLibraryReleaseResourceCallable(_pdfManager.getPdfLibrary()));
        // The library release is handed to the PDF scheduler, the same one the PDF renderers use,
        // instead of being run by the caller.
        _pdfScheduler.schedule(task, null);
    }

    /**
     * Wraps the library release in a Callable so it can be scheduled. Its true result only marks
     * completion, since any exception from releaseResources propagates instead.
     */
    private static Callable<Boolean> newPDFLibraryReleaseResourceCallable(final PdfLibrary pdfLib) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                pdfLib.releaseResources();
                return true;
            }
        };
    }
}
