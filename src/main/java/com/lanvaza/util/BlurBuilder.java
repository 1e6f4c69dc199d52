/*
 * Makes blurred backdrops. blurScreen draws the view into a bitmap, scales a copy down with
 * ImageUtil.compressImage, frees the full-size bitmap, then blurs the small copy in place with the
 * RenderScript blur intrinsic. getScreenShot and rsBlur can also be called on their own.
 */
package com.lanvaza.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.view.View;

/**
 * Blurred backgrounds made from a snapshot of a view.
 */
public class BlurBuilder {

    /**
     * The snapshot is shrunk before blurring, which is faster and widens the blur.
     */
    private static final float BITMAP_SCALE = 0.3f;
    /**
     * The radius applies to the shrunken bitmap, so at scale 0.3 it spreads over about 8 / 0.3,
     * some 27 pixels, of the view.
     */
    private static final float BLUR_RADIUS = 8f;

    private BlurBuilder() {
    }

    /**
     * A shrunken, blurred snapshot of the view, which must already be laid out. A RenderScript
     * context is made for this call and destroyed after it.
     */
    public static Bitmap blurScreen(View view) {
        Bitmap screenShot = getScreenShot(view);
        Bitmap blurred = ImageUtil.compressImage(screenShot, BITMAP_SCALE);
        // The snapshot is freed as soon as the small copy exists; a 1080 x 1920 ARGB_8888 snapshot
        // holds about 8 MB.
        screenShot.recycle();
        RenderScript rs = RenderScript.create(view.getContext());
        try {
            rsBlur(rs, blurred, BLUR_RADIUS);
        } finally {
            rs.destroy();
        }
        return blurred;
    }

    /**
     * Draws the view as it now looks into a new bitmap of its size.
     */
    public static Bitmap getScreenShot(View view) {
        // The size is kept at least 1 x 1 because createBitmap rejects zero sizes, so a view not
        // yet measured gives a blank 1 x 1 bitmap instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Blurs the bitmap in place; it must be mutable and ARGB_8888. The radius is in pixels, above
     * 0 and at most 25. The RenderScript context stays open for the caller to reuse.
     */
    public static void rsBlur(RenderScript rs, Bitmap bitmap, float radius) {
        Allocation input = Allocation.createFromBitmap(rs, bitmap);
        // A second allocation over the same bitmap holds the output, since the intrinsic reads one
        // allocation while it writes another; copyTo then puts the result back into the bitmap.
        Allocation output = Allocation.createFromBitmap(rs, bitmap);
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setRadius(radius);
        script.setInput(input);
        script.forEach(output);
        output.copyTo(bitmap);
    }
}
