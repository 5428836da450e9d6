/*
 * Renders a raster asset by decoding its file path into a ref-counted bitmap through the injected
 * BitmapFactory, with no scaling or viewport of its own.
 */
package com.apple.fashion.content;

import com.apple.fashion.foliomodel.RasterAsset;
import com.apple.fashion.image.BitmapFactory;
import com.apple.fashion.image.RefCountedBitmap;
import com.apple.fashion.utils.concurrent.PrioritizedTaskScheduler;

public class RasterAssetRenderer extends AbstractRenderer {
    private final RasterAsset _asset;
    private final BitmapFactory _bitmapFactory;

    public RasterAssetRenderer(RasterAsset asset, PrioritizedTaskScheduler<LoadPriority> taskScheduler,
                               BitmapFactory bitmapFactory) {
        super(taskScheduler);

        _asset = asset;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap render() {
        // Decodes the whole file on each call, and whatever decodeFile returns goes straight to
        // the caller.
        return _bitmapFactory.decodeFile(_asset.uri.getPath());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }
}
