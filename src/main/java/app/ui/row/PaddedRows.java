package app.ui.row;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.common.util.BitmapUtils;

/**
 * Wraps a renderer's row with space above (first row of a block) and/or below (last row of a
 * block); the wrapper's tag is the renderer.
 */
public class PaddedRows {

    public static View createTopPaddedRow(RowRenderer renderer, Context context, ViewGroup parent, boolean top) {
        return wrap(renderer, context, parent, top, false);
    }

    public static View createBottomPaddedRow(RowRenderer renderer, Context context, ViewGroup parent, boolean bottom) {
        return wrap(renderer, context, parent, false, bottom);
    }

    public static View createSingleRow(RowRenderer renderer, Context context, ViewGroup parent, boolean top, boolean bottom) {
        return wrap(renderer, context, parent, top, bottom);
    }

    public static View wrap(RowRenderer renderer, Context context, ViewGroup parent, boolean top, boolean bottom) {
        int pad = BitmapUtils.dpToPx(8);
        FrameLayout frame = new FrameLayout(context);
        frame.setPadding(0, top ? pad : 0, 0, bottom ? pad : 0);
        frame.addView(renderer.createView(context, parent));
        frame.setTag(renderer);
        return frame;
    }
}
