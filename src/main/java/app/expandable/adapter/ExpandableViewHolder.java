/*
 * View holder whose expand state is kept as int flags in its own ExpandableState, read and written
 * through the ExpandableViewHolderApi methods.
 */
package app.expandable.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.expandable.api.ExpandableState;
import app.expandable.api.ExpandableViewHolderApi;

public abstract class ExpandableViewHolder extends RecyclerView.ViewHolder implements ExpandableViewHolderApi {
    public final ExpandableState helper = new ExpandableState();

    public ExpandableViewHolder(View view) {
        super(view);
    }

    public ExpandableState getHelper() {
        return helper;
    }

    @Override
    public void setExpandState(int expandState) {
        // The int is handed to setFlags unchanged.
        helper.setFlags(expandState);
    }

    @Override
    public int getExpandState() {
        return helper.getFlags();
    }
}
