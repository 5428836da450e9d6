package com.apple.fashion.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.apple.fashion.foliomodel.Dimension;
import com.apple.fashion.testing.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rule that covers, previews and pages rest on: a shared bitmap goes back to the pool only at
 * its last release, and exactly once.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapPoolTest {

    /** An immutable (decoded-like) bitmap is recycled at its last release, by its PDF view too, and once. */
    @Test
    public void bitmapIsRecycledOnceAfterItsLastRelease() {
        BitmapPool pool = AppTestSupport.get(BitmapPool.class);
        Bitmap pixels = Bitmap.createBitmap(new int[16], 4, 4, Bitmap.Config.ARGB_8888);
        RefCountedBitmap bitmap = pool.refCountBitmap(pixels, null);
        bitmap.retain();
        RefCountedPdfBitmap pdf = bitmap.toPdf();

        bitmap.release();
        bitmap.release();
        assertFalse(pixels.isRecycled());
        assertSame(pixels, pdf.getBitmap());

        pdf.release();
        assertTrue(pixels.isRecycled());
        assertNull(bitmap.getBitmap());
        assertThrows(IllegalStateException.class, bitmap::release);
        assertThrows(IllegalStateException.class, pdf::retain);
    }

    /** A mutable bitmap given back is handed out again for the same size, cleared if asked; drain recycles it. */
    @Test
    public void releasedBitmapIsReusedUntilThePoolIsDrained() {
        BitmapPool pool = AppTestSupport.get(BitmapPool.class);
        RefCountedBitmap first = pool.getBitmap(new Dimension(7, 5), Bitmap.Config.ARGB_8888, false);
        Bitmap pixels = first.getBitmap();
        pixels.eraseColor(Color.RED);
        first.release();
        assertFalse(pixels.isRecycled());

        RefCountedBitmap second = pool.getBitmap(new Dimension(7, 5), Bitmap.Config.ARGB_8888, true);
        assertSame(pixels, second.getBitmap());
        assertEquals(Color.TRANSPARENT, pixels.getPixel(3, 2));

        second.release();
        pool.drain();
        assertTrue(pixels.isRecycled());
    }
}
