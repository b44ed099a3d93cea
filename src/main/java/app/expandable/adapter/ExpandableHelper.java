/*
 * Finds the view holder under a touch point, and checks whether two positions reported by a holder
 * agree.
 */
package app.expandable.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ExpandableHelper {
    public static RecyclerView.ViewHolder findViewHolderAt(RecyclerView recyclerView, float x, float y) {
        // x and y are in the RecyclerView's coordinates; with no child at that point the result is
        // null.
        View findChildViewUnder = recyclerView.findChildViewUnder(x, y);
        if (findChildViewUnder != null) {
            return recyclerView.r0(findChildViewUnder);
        }
        return null;
    }

    public static int getExpandedPosition(RecyclerView.ViewHolder viewHolder) {
        int q = viewHolder.q();
        // The value from q is returned only when it equals the value from m; otherwise the result
        // is -1.
        if (q == viewHolder.m()) {
            return q;
        }
        return -1;
    }
}
