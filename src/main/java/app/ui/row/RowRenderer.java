package app.ui.row;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Creates one kind of row view and fills it from its item. The created view's tag is the renderer.
 */
public interface RowRenderer {
    View createView(Context context, ViewGroup parent);

    void bind(View view, Object item, boolean showCheckbox);
}
