/*
 * Returns a blurred copy of a bitmap using RenderScript's built-in Gaussian blur, working on a
 * reduced copy to lower the cost.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * The type Blur util.
 */
public class BlurUtil {
    /**
     * Blur bitmap bitmap.
     *
     * @param context the context
     * @param image   the image
     * @param radius  the radius
     * @return the bitmap
     */
    public static Bitmap blurBitmap(Context context, Bitmap image, float radius){
        // Scale down bitmap
        float scale = 0.4f;

        // The result is 40% of the source size and is not scaled back up. For example, a 1000x500
        // image gives a 400x200 result.
        int width = Math.round(image.getWidth() * scale);
        int height = Math.round(image.getHeight() * scale);
        Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

        // Conversations with RenderScript
        RenderScript renderScript = RenderScript.create(context);

        // U8_4 means four unsigned 8-bit channels per pixel. setRadius accepts values above 0 and
        // at most 25, so radius must stay in that range.
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        Allocation tmpIn = Allocation.createFromBitmap(renderScript, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(renderScript, outputBitmap);
        theIntrinsic.setRadius(radius);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);
        // Destroying the allocations, script and context frees their native memory right away
        // instead of waiting for garbage collection.
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        renderScript.destroy();
        return outputBitmap;
    }
}
