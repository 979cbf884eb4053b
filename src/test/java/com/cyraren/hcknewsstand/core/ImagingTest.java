/*
 * Checks Imaging's grayscale conversion and its partial form, which builds a bitmap from a colour
 * and a grey bitmap of the same size according to a share from 0 to 1.
 */
package com.cyraren.hcknewsstand.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ImagingTest {

    @Test
    public void greyKeepsLuminanceAndPartialShowsTheShareInColour() {
        Bitmap colour = Bitmap.createBitmap(10, 4, Bitmap.Config.ARGB_8888);
        colour.eraseColor(Color.rgb(200, 100, 0));
        // A 10 by 4 fill of 200, 100, 0 must come back with all three channels at 118.
        Bitmap grey = Imaging.toGrayscale(colour);
        assertEquals(Color.rgb(118, 118, 118), grey.getPixel(5, 2));

        // With share 0.3, the pixel at column 2, row 3 keeps the colour and the one at column 3,
        // row 0 is grey. Share 0 gives grey at the first pixel, and share 1 gives colour in the
        // last column.
        Bitmap partial = Imaging.toPartialGrayscale(colour, grey, 0.3);
        assertEquals(colour.getPixel(2, 3), partial.getPixel(2, 3));
        assertEquals(grey.getPixel(3, 0), partial.getPixel(3, 0));
        assertEquals(grey.getPixel(0, 0), Imaging.toPartialGrayscale(colour, grey, 0).getPixel(0, 0));
        assertEquals(colour.getPixel(9, 0), Imaging.toPartialGrayscale(colour, grey, 1).getPixel(9, 0));
    }
}
