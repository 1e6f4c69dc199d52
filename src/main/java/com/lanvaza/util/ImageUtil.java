/*
 * Bitmap helpers for avatars and blurred backgrounds. resizeBitmap, cropCenterSquare and
 * createRoundedBitmap chain into a round avatar: scale to cover the target, cut the centre square,
 * then clip it to a circle. Each helper returns a new bitmap and leaves its input as it is, except
 * that cropCenterSquare returns the input itself when it is already square.
 */
package com.lanvaza.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class ImageUtil {

    private ImageUtil() {
    }

    /**
     * A round avatar: the centre square of the bitmap clipped to a circle, outside transparent.
     * A null bitmap gives null.
     */
    public static Bitmap createRoundedBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap square = cropCenterSquare(bitmap);
        int size = square.getWidth();
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The circle fits exactly inside the square, so CLAMP only matters at the rim; the shader
        // paints the bitmap's own pixels and anti-aliasing smooths the edge.
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // For a 200 x 200 square the circle is centred at (100, 100) with radius 100 and touches
        // all four sides.
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        return output;
    }

    /**
     * Scales, keeping the aspect ratio, so the bitmap just covers width x height: for 200 x 200
     * a 400 x 300 photo becomes 267 x 200, ready for cropCenterSquare.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        // The larger of the two ratios makes both sides at least the target: for 400 x 300 into
        // 200 x 200 the ratios are 0.5 and 0.667, so 0.667 is used.
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // Rounding with a floor of 1 keeps a valid size when the scale is very small.
        int newWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int newHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * The centred square whose side is the shorter side of the bitmap.
     */
    public static Bitmap cropCenterSquare(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width == height) {
            return bitmap;
        }
        int size = Math.min(width, height);
        // Integer division puts an odd leftover pixel on the right or bottom: a 301 x 200 bitmap
        // is cut from x 50, keeping columns 50 to 249.
        return Bitmap.createBitmap(bitmap, (width - size) / 2, (height - size) / 2, size, size);
    }

    /**
     * Draws the drawable stretched over a new width x height bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // setBounds changes the drawable's own bounds, and they stay set after this call.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * A new, scaled-down copy: scale 0.3 turns 1080 x 1920 into 324 x 576. The source bitmap is
     * left as it is, so the caller may recycle it.
     */
    public static Bitmap compressImage(Bitmap bitmap, float scale) {
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // The canvas is scaled by the ratio of the rounded sizes rather than by scale, so the
        // source fills the output with no gap at the edges; FILTER_BITMAP_FLAG smooths the
        // downscale.
        canvas.scale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        return output;
    }
}
