/*
 * Reads the screen size in pixels from the context's display metrics. resolveDimension returns its
 * input unchanged, with no density scaling.
 */
package app.base.core.display;

import android.content.Context;

public class DisplayUtils {

    public static int screenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int screenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The value comes from Resources.getDimension, which already gives pixels.
     */
    public static float resolveDimension(Context context, float dimension) {
        // Returned as given, so a caller passing density-independent units gets them back
        // unscaled.
        return dimension;
    }
}
