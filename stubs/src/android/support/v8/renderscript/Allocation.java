// Stand-in for the RenderScript support library (android.support.v8.renderscript), which no
// registry serves; it hands on to the platform's android.renderscript.Allocation.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {
    final android.renderscript.Allocation platform;

    private Allocation(android.renderscript.Allocation platform) {
        this.platform = platform;
    }

    /**
     * An allocation of the bitmap's size and pixel layout, holding a copy of its pixels.
     */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        return new Allocation(android.renderscript.Allocation.createFromBitmap(rs.platform, bitmap));
    }

    /**
     * Writes this allocation's pixels into the bitmap, which must match it in size and layout.
     */
    public void copyTo(Bitmap bitmap) {
        platform.copyTo(bitmap);
    }
}
