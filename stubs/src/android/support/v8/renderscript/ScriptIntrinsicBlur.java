// Stand-in for the RenderScript support library (android.support.v8.renderscript), which no
// registry serves; it hands on to the platform's android.renderscript.ScriptIntrinsicBlur.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private final android.renderscript.ScriptIntrinsicBlur platform;

    private ScriptIntrinsicBlur(android.renderscript.ScriptIntrinsicBlur platform) {
        this.platform = platform;
    }

    /**
     * Needs the platform blur of API 17 and up; the support library also serves older devices.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur(android.renderscript.ScriptIntrinsicBlur.create(rs.platform, element.platform));
    }

    /**
     * The blur radius in pixels, above 0 and at most 25.
     */
    public void setRadius(float radius) {
        platform.setRadius(radius);
    }

    public void setInput(Allocation input) {
        platform.setInput(input.platform);
    }

    /**
     * Blurs the input into output.
     */
    public void forEach(Allocation output) {
        platform.forEach(output.platform);
    }
}
