/*
 * Draws a bitmap cropped to a circle. The constructor wraps the bitmap in a clamped BitmapShader
 * on an anti-aliased paint, and draw fills a circle with that paint, so bitmap pixels appear only
 * inside it. The diameter is the bitmap's shorter side and is reported as both intrinsic width and
 * height, so a layout sizing to intrinsic bounds gets a square.
 */
package com.evdevan.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class CircleBitmapDrawable extends Drawable {

    private Bitmap bitmap;
    private Paint paint; // 画笔
    private int diameter; // 直径

    public CircleBitmapDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;

        // 指定着色器，初始化画笔
        BitmapShader shader = new BitmapShader(this.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint = new Paint();
        paint.setAntiAlias(true); // 抗锯齿
        paint.setDither(true); // 防抖动（平滑渐变，不显示颗粒）
        paint.setShader(shader);

        // 让圆形能填充图片的短边
        diameter = Math.min(this.bitmap.getWidth(), this.bitmap.getHeight());
    }

    /**
     * The circle is placed from the canvas origin, not from getBounds(), so it always shows the
     * top-left square of the bitmap; integer halving means a 101-pixel short side gives center and
     * radius 50.
     */
    @Override
    public void draw(Canvas canvas) {
        // 画布中心距左边和上边都是半径
        canvas.drawCircle(
                diameter / 2,
                diameter / 2,
                diameter / 2,
                paint
        );
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getIntrinsicWidth() {
        return diameter;
    }

    @Override
    public int getIntrinsicHeight() {
        return diameter;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
