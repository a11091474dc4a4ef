package com.evdevan.xunsmart.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class ImageLoadUtil {

    /**
     * Shows the drawable, or the resource when there is none.
     */
    public static void load(ImageView view, int resId, Drawable drawable) {
        if (drawable != null)
            view.setImageDrawable(drawable);
        else
            view.setImageResource(resId);
    }

    /**
     * The source cut to the mask's opaque shape, at the mask's size; null when either is missing.
     */
    public static Bitmap getMaskedBitmap(Bitmap mask, BitmapDrawable source) {
        if (mask == null || source == null || source.getBitmap() == null)
            return null;
        Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(mask, 0, 0, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source.getBitmap(), null, new Rect(0, 0, mask.getWidth(), mask.getHeight()), paint);
        return result;
    }

    /**
     * The text as a black on white QR code bitmap; null when it cannot be encoded.
     */
    public static Bitmap createQrCode(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
            int w = matrix.getWidth(), h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    pixels[y * w + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            return null;
        }
    }
}
