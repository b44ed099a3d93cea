/*
 * Computes layout sizes once from the display when the class is first used, reading the context
 * from CacheManager at that moment.
 */
package com.galtevex.android.widget;

import android.content.Context;

import app.base.core.display.DisplayUtils;
import app.image.CacheManager;

public abstract class WidgetSpec {

    public static final int screenWidth;
    public static final int columnWidth;
    public static final int tallHeight;
    public static final int shortHeight;
    public static final int thumbWidth;
    public static final int maxDimension;

    public static int columnCount;

    static {
        Context context = CacheManager.getInstance().getContext();
        int screen = DisplayUtils.screenWidth(context);
        int width = screen - (int) DisplayUtils.resolveDimension(context, context.getResources().getDimension(2131165409)) * 2; // Content padding
        if (screen >= 900) {
            columnCount = 4;
        } else if (screen >= 240) {
            columnCount = 3;
        } else {
            columnCount = 2;
        }
        // Example: a 1080 px screen with the padding resolved to 16 gives a width of 1048, four
        // columns and a columnWidth of 262, so thumbWidth is 150.
        columnWidth = width / columnCount;

        screenWidth = screen;
        tallHeight = screenWidth * 4 / 3;
        shortHeight = screenWidth * 3 / 4;

        thumbWidth = Math.min(columnWidth, 150);

        // Example: on a 1080 by 1920 display the larger side, 1920, is capped to 612.
        maxDimension = Math.min(Math.max(screenWidth, DisplayUtils.screenHeight(context)), 612);
    }

}
