package com.apple.fashion.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapUtils {
	@Inject
    public BitmapUtils() {
    }

    /**
     * Creates BitmapOptions configured to reuse the provided {@link android.graphics.Bitmap}.
     *
     * @param inBitmap a Bitmap to reuse
     * @param inSampleSize a valid BitmapFactory.Options.inSampleSize
     * @return mutable BitmapFactory.Options configured to recycle the provided Bitmap
     */
    public BitmapFactory.Options createOptionsToRecycle(Bitmap inBitmap, int inSampleSize){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inBitmap = inBitmap;
        options.inSampleSize = inSampleSize;
        options.inMutable = true;
        return options;
    }

    /**
     * Returns the estimated size in bytes of a {@link android.graphics.Bitmap} with the provided dimensions and a
     * config of {@link android.graphics.Bitmap.Config#ARGB_8888}.
     *
     * @param width The width of the bitmap
     * @param height The height of the bitmap
     */
    public int getEstimatedBitmapSizeInBytes(int width, int height) {
        return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Returns the estimated size in bytes of a {@link android.graphics.Bitmap} with the provided dimensions and config.
     *
     * @param width The width of the bitmap
     * @param height The height of the bitmap
     * @param config The image configuration of the bitmap
     */
    public int getEstimatedBitmapSizeInBytes(int width, int height, Bitmap.Config config) {
        int bytesPerPixel = getBytesPerPixel(config);
        return width * height * bytesPerPixel;
    }

    /**
     * Returns the number of bytes used to represent a pixel given a {@link android.graphics.Bitmap} config.
     *
     * @param config The Bitmap config
     */
    public int getBytesPerPixel(Bitmap.Config config) {
        int bytesPerPixel;
        switch (config) {
            case ALPHA_8: // 1 byte per pixel
                bytesPerPixel = 1;
                break;
            case RGB_565: // 2 bytes per pixel
                bytesPerPixel = 2;
                break;
            case ARGB_4444: // 4 bytes per pixel from API 19 on, 2 before
                bytesPerPixel = Build.VERSION.SDK_INT >= 19 ? 4 : 2;
                break;
            case ARGB_8888: // 4 bytes per pixel
                bytesPerPixel = 4;
                break;
            default:
                throw new IllegalArgumentException("Unsupported config: " + config);
        }
        return bytesPerPixel;
    }
}
