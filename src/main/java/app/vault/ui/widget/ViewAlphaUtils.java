package app.vault.ui.widget;

import android.widget.ImageView;

public class ViewAlphaUtils {

    /**
     * Alpha of the drawn image, 0 (clear) to 255 (opaque).
     */
    public static void setAlpha(ImageView imageView, int alpha) {
        imageView.setImageAlpha(alpha);
    }
}
