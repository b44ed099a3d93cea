/*
 * Builds section-title rows with a holder. createHeaderRow inflates row_header and keeps its title
 * view in the tag, and setHeaderText then writes a HeaderItem's string resource into that view
 * without another lookup.
 */
package app.ui.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.model.row.HeaderItem;

import com.galtevex.android.R;

/**
 * Section title row; its tag is a ViewHolder.
 */
public class HeaderRow {

    public static class ViewHolder {
        public TextView title;
    }

    public static View createHeaderRow(Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_header, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.title = view.findViewById(R.id.header_text);
        view.setTag(holder);
        return view;
    }

    /**
     * Unlike RowRenderer rows, whose tag is the renderer, this row's tag is the ViewHolder. The
     * caller casts view.getTag() to ViewHolder before calling this.
     */
    public static void setHeaderText(ViewHolder holder, HeaderItem item) {
        holder.title.setText(item.textResId);
    }
}
