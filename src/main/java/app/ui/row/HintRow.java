/*
 * Inflates row_hint and, on each bind, sets its hint_text to the HintItem's string resource. The
 * view is tagged with this renderer, as RowRenderer requires.
 */
package app.ui.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.model.row.HintItem;

import com.galtevex.android.R;

/**
 * Row showing a HintItem's text.
 */
public class HintRow implements RowRenderer {

    @Override
    public View createView(Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_hint, parent, false);
        view.setTag(this);
        return view;
    }

    /**
     * Looks the text view up on every call because this row keeps no holder. The item must be a
     * HintItem, or the cast throws ClassCastException.
     */
    @Override
    public void bind(View view, Object item, boolean showCheckbox) {
        ((TextView) view.findViewById(R.id.hint_text)).setText(((HintItem) item).textResId);
    }
}
