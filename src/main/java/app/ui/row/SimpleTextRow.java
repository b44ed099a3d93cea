/*
 * Fills a menu row from a MenuItem: a label, an optional value, a choice check box, and a switch
 * that is shown only for CHECKBOX items. bind hands the switch to applyChecked, which relies on
 * the MenuItem that bind has just put in the switch's tag. The listener it installs keeps the
 * item's checked flag in step with the switch before passing the change on to the item's own
 * listener.
 */
package app.ui.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galtevex.android.R;
import com.galtevex.android.adapter.uikit.MenuItem;

/**
 * Row for a MenuItem: its label, an optional value, a switch for CHECKBOX items and, in choice
 * lists, a check box.
 */
public class SimpleTextRow implements RowRenderer {

    @Override
    public View createView(Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_simple_text, parent, false);
        view.setTag(this);
        return view;
    }

    @Override
    public void bind(View view, Object item, boolean showCheckbox) {
        MenuItem menuItem = (MenuItem) item;
        TextView label = view.findViewById(R.id.row_label);
        // A label resource id of 0 means there is none, so the plain-text label is used instead.
        if (menuItem.getLabelResId() != 0) {
            label.setText(menuItem.getLabelResId());
        } else {
            label.setText(menuItem.getLabel());
        }
        TextView value = view.findViewById(R.id.row_value);
        value.setText(menuItem.getValue());
        // A null value hides the view, so the row takes no space for it.
        value.setVisibility(menuItem.getValue() != null ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.row_checkbox).setVisibility(showCheckbox ? View.VISIBLE : View.GONE);

        CompoundButton button = view.findViewById(R.id.row_switch);
        if (menuItem.getType() == MenuItem.Type.CHECKBOX) {
            button.setVisibility(View.VISIBLE);
            button.setTag(menuItem);
            applyChecked(button, menuItem.getChecked());
        } else {
            button.setVisibility(View.GONE);
            // If this view was last bound to a CHECKBOX item, the switch still holds that item's
            // listener. Dropping it stops a hidden switch from reporting to the old item.
            button.setOnCheckedChangeListener(null);
        }
    }

    /**
     * Sets the switch (and its item) without calling the item's listener, e.g. to put a switch
     * back when a setting could not be stored.
     */
    public static void applyChecked(CompoundButton button, boolean checked) {
        // bind sets the tag just before this call. A switch without a MenuItem tag gives a null
        // item and fails at item.setChecked.
        final MenuItem item = (MenuItem) button.getTag();
        // The listener is cleared first, so the setChecked below does not fire the previous
        // listener and pass a change the user never made.
        button.setOnCheckedChangeListener(null);
        button.setChecked(checked);
        item.setChecked(checked);
        // The listener captures item, so each later toggle by the user updates that item and then
        // calls its listener. Changes made by this method never reach the item's listener.
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.setChecked(isChecked);
                if (item.getCheckedListener() != null) {
                    item.getCheckedListener().onCheckedChanged(buttonView, isChecked);
                }
            }
        });
    }
}
