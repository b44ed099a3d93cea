/*
 * Base class for expandable adapters whose standard RecyclerView.Adapter methods are final stubs:
 * zero items, no stable ids, one view type, and an onCreateViewHolder that throws. Attached
 * directly to a RecyclerView, it shows nothing. Binding and expand decisions go through the
 * ExpandableAdapterApi group and child methods instead. The payload overloads drop the payload
 * list, and shouldExpandGroup and shouldCollapseGroup defer to canExpandGroup and
 * canCollapseGroup, which allow every request unless overridden.
 */
package app.expandable.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.expandable.api.ExpandableAdapterApi;

public abstract class BaseExpandableAdapter<GVH extends RecyclerView.ViewHolder, CVH extends RecyclerView.ViewHolder> 
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ExpandableAdapterApi<GVH, CVH> {

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any call fails with IllegalStateException.
        throw new IllegalStateException("This method should not be called");
    }

    @Override
    public final int getItemCount() {
        return 0;
    }

    @Override
    public final long getItemId(int groupPosition) {
        // -1 is RecyclerView.NO_ID.
        return -1L;
    }

    @Override
    public final int getItemViewType(int groupPosition) {
        return 0;
    }

    public boolean canExpandGroup(int groupPosition, boolean animate) {
        return true;
    }

    public boolean canCollapseGroup(int groupPosition, boolean animate) {
        return true;
    }

    @Override
    public boolean isGroupInitiallyExpanded(int groupPosition) {
        return false;
    }

    @Override
    public void onBindGroupViewHolder(GVH holder, int groupPosition, int payload, List<Object> payloads) {
        // The payloads list is dropped; only the int payload reaches the shorter overload.
        onBindGroupViewHolder(holder, groupPosition, payload);
    }

    @Override
    public void onBindChildViewHolder(CVH holder, int groupPosition, int childPosition, int payload, List<Object> payloads) {
        onBindChildViewHolder(holder, groupPosition, childPosition, payload);
    }

    @Override
    public boolean shouldExpandGroup(int groupPosition, boolean notify, Object obj) {
        // notify is passed on as the animate flag, and obj is ignored.
        return canExpandGroup(groupPosition, notify);
    }

    @Override
    public boolean shouldCollapseGroup(int groupPosition, boolean notify, Object obj) {
        return canCollapseGroup(groupPosition, notify);
    }
}
