package app.ui.row;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Row for a FieldItem, which carries no data of its own: an empty view.
 */
public class FieldRow implements RowRenderer {

    @Override
    public View createView(Context context, ViewGroup parent) {
        View view = new View(context);
        view.setTag(this);
        return view;
    }

    @Override
    public void bind(View view, Object item, boolean showCheckbox) {
    }
}
