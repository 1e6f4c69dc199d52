// Stand-in for the RenderScript support library (android.support.v8.renderscript), which no
// registry serves; it hands on to the platform's android.renderscript.Element.
package android.support.v8.renderscript;

public class Element {
    final android.renderscript.Element platform;

    private Element(android.renderscript.Element platform) {
        this.platform = platform;
    }

    /**
     * Four unsigned 8-bit channels, the layout of an ARGB_8888 bitmap pixel.
     */
    public static Element U8_4(RenderScript rs) {
        return new Element(android.renderscript.Element.U8_4(rs.platform));
    }
}
