/*
 * Decodes an image file at reduced resolution so that its pixel count stays near requiredWidth ×
 * requiredHeight. A bounds-only pass reads the dimensions first, then a sample size is computed
 * and rounded, and the file is decoded again with it.
 */
package com.evdevan.xunsmart.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDecoder {

    public static Bitmap decodeSampled(String key, int requiredWidth, int requiredHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options ();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile (key, options);
        // minPixels -1 means no lower limit, so only the pixel budget drives the ratio.
        options.inSampleSize = roundSampleSize (options, -1, requiredHeight
                * requiredWidth);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile (key, options);

    }

    /**
     * Rounds the raw ratio up to a power of two when it is 8 or less (5 becomes 8) and to a
     * multiple of 8 above that (10 becomes 16).
     */
    private static int roundSampleSize(BitmapFactory.Options options, int minPixels,
                                       int maxPixels) {

        int initialSize = computeSampleRatio (options, minPixels, maxPixels);

        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    private static int computeSampleRatio(BitmapFactory.Options options, int minPixels,
                                          int maxPixels) {
        double w = options.outWidth;
        double h = options.outHeight;


        // lowerBound is the smallest integer ratio that fits the pixel budget. For example, a
        // 4000×3000 image with an 800×600 budget gives ceil(sqrt(12,000,000 / 480,000)) = 5.
        int lowerBound = (maxPixels == -1) ? 1 : (int) Math.ceil (Math.sqrt ((w * h)
                / maxPixels));
        int upperBound = (minPixels == -1) ? 80 : (int) Math.min (Math
                .floor (w / minPixels), Math.floor (h / minPixels));


        // If the two bounds conflict, the budget wins and lowerBound is returned.
        if (upperBound < lowerBound) {

            return lowerBound;
        }

        if ((maxPixels == -1) && (minPixels == -1)) {
            return 1;
        } else if (minPixels == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }
}
