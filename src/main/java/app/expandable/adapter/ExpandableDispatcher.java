/*
 * Routes view holder events to an adapter. An ExpandableItemAdapter or NestedExpandableAdapter
 * gets its payload-aware or position-aware method, and any other adapter gets a one-argument call
 * that drops the extra int.
 */
package app.expandable.adapter;

import androidx.recyclerview.widget.RecyclerView;

import app.expandable.core.ExpandableItemAdapter;
import app.expandable.core.NestedExpandableAdapter;

public class ExpandableDispatcher {
    public static boolean dispatchCanExpand(RecyclerView.Adapter adapter, RecyclerView.ViewHolder viewHolder, int payload) {
        // Returns the adapter's onFailedToRecycleView answer, passing the payload only to an
        // ExpandableItemAdapter.
        return adapter instanceof ExpandableItemAdapter ? ((ExpandableItemAdapter) adapter).onFailedToRecycleView(viewHolder, payload) : adapter.onFailedToRecycleView(viewHolder);
    }

    public static void dispatchExpand(RecyclerView.Adapter adapter, RecyclerView.ViewHolder viewHolder, int payload) {
        if (adapter instanceof ExpandableItemAdapter) {
            ((ExpandableItemAdapter) adapter).onExpandViewHolder(viewHolder, payload);
        } else {
            adapter.X(viewHolder);
        }
    }

    public static void dispatchCollapse(RecyclerView.Adapter adapter, RecyclerView.ViewHolder viewHolder, int payload) {
        if (adapter instanceof ExpandableItemAdapter) {
            ((ExpandableItemAdapter) adapter).onCollapseViewHolder(viewHolder, payload);
        } else {
            adapter.Y(viewHolder);
        }
    }

    /**
     * Only a NestedExpandableAdapter receives the position.
     */
    public static void dispatchUpdate(RecyclerView.Adapter adapter, RecyclerView.ViewHolder viewHolder, int position) {
        if (adapter instanceof NestedExpandableAdapter) {
            ((NestedExpandableAdapter) adapter).onUpdateViewHolder(viewHolder, position);
        } else {
            adapter.Z(viewHolder);
        }
    }
}
