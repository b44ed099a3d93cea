/*
 * Walks adapter hierarchies in three ways. findAdapter follows a chain of AdapterWrapper instances
 * to the first adapter of a given class. unwrapNested releases a tree of NestedExpandableAdapter
 * instances depth-first. findPositionInAdapter maps a position in the root adapter down through
 * the nested adapters, reusing one FlatPositionState that each level fills through unwrapPosition
 * with the child adapter, the position inside it and a tag.
 */
package app.expandable.adapter;

import androidx.recyclerview.widget.RecyclerView;

import app.expandable.core.AdapterWrapper;
import app.expandable.core.ExpandCallback;
import app.expandable.core.ExpandLink;
import app.expandable.core.FlatPositionState;
import app.expandable.core.NestedExpandableAdapter;

import java.util.ArrayList;
import java.util.List;

public class ExpandableAdapterUtils {
    
    /**
     * Find an adapter in the hierarchy
     * @param adapter root adapter
     * @param klass target adapter class
     * @param <T> target adapter type
     * @return target adapter or null
     */
    public static <T> T findAdapter(RecyclerView.Adapter adapter, Class<T> klass) {
        // The root itself is tested first, so a matching root is returned without unwrapping.
        if (klass.isInstance(adapter)) {
            return klass.cast(adapter);
        }
        if (adapter instanceof AdapterWrapper) {
            // Follows one wrapped adapter per level; the search ends with null at the first
            // adapter that neither matches nor is an AdapterWrapper.
            return findAdapter(((AdapterWrapper) adapter).getWrappedAdapter(), klass);
        }
        return null;
    }

    /**
     * Releases the adapter and, recursively, the adapters nested in it
     * @param adapter adapter to release
     * @return the given adapter
     */
    public static RecyclerView.Adapter unwrapAdapter(RecyclerView.Adapter adapter) {
        return unwrapNested(adapter);
    }

    public static RecyclerView.Adapter unwrapNested(RecyclerView.Adapter adapter) {
        // Adapters that are not a NestedExpandableAdapter are returned untouched, which also ends
        // the recursion.
        if (!(adapter instanceof NestedExpandableAdapter)) {
            return adapter;
        }
        NestedExpandableAdapter nestedAdapter = (NestedExpandableAdapter) adapter;

        List<RecyclerView.Adapter> adapters = new ArrayList<RecyclerView.Adapter>();
        // The children are gathered into a local list before release, and each is then unwrapped
        // in turn, last first.
        nestedAdapter.collectAdapters(adapters);
        nestedAdapter.release();

        for (int i = adapters.size() - 1; i >= 0; i--) {
            unwrapNested(adapters.get(i));
        }
        adapters.clear();

        // The same adapter object that was passed in is returned.
        return adapter;
    }

    public static int findPosition(RecyclerView.Adapter rootAdapter, RecyclerView.Adapter targetAdapter, int childPosition) {
        // With no parent tag and no callback, this is a plain position mapping.
        return findPositionInAdapter(rootAdapter, targetAdapter, null, childPosition, null);
    }

    public static int findPositionInParent(ExpandCallback expandCallback, RecyclerView.Adapter rootAdapter, RecyclerView.Adapter targetAdapter, int childPosition) {
        throw null;
    }

    public static int findPositionInAdapter(RecyclerView.Adapter rootAdapter, RecyclerView.Adapter targetAdapter, Object targetFlatParent, int childPosition, ExpandCallback expandCallback) {
        FlatPositionState flatPositionState = new FlatPositionState();
        Object obj = null;

        if (expandCallback != null) {
            throw null;
        }

        // A null root maps to -1.
        if (rootAdapter != null) {
            if (expandCallback != null) {
                new ExpandLink(rootAdapter, null);
                throw null;
            } else {
                RecyclerView.Adapter curAdapter = rootAdapter;
                int curPosition = childPosition;

                // Each pass descends one nesting level, until the target adapter is reached or the
                // position becomes -1.
                while (curPosition != -1 && curAdapter != targetAdapter) {
                    // A plain adapter is a leaf. If a target was requested the search has failed;
                    // without a target, the current position is the answer.
                    if (!(curAdapter instanceof NestedExpandableAdapter)) {
                        if (targetAdapter != null) {
                            curPosition = -1;
                        }
                        break;
                    }

                    NestedExpandableAdapter curWrapper = (NestedExpandableAdapter) curAdapter;
                    // The shared state is cleared so that values from the previous level cannot
                    // carry over.
                    flatPositionState.clear();
                    curWrapper.unwrapPosition(flatPositionState, curPosition);
                    curPosition = flatPositionState.position;
                    obj = flatPositionState.tag;
                    if (flatPositionState.isValid() && expandCallback != null) {
                        throw null;
                    } else {
                        curAdapter = flatPositionState.adapter;
                        // A null child adapter means the position cannot be mapped further; the
                        // checks below decide the result.
                        if (curAdapter == null) {
                            break;
                        }
                    }
                }

                // Example: root R holds nested N, which holds target T. A position in R is
                // unwrapped to one in N and then to one in T, and that last position is returned;
                // stopping anywhere before T gives -1.
                if (targetAdapter != null && curAdapter != targetAdapter) {
                    curPosition = -1;
                }
                // When targetFlatParent is given, the tag from the last unwrapped level must be
                // that same object.
                if (targetFlatParent != null && obj != targetFlatParent) {
                    curPosition = -1;
                }

                if (curPosition == -1 && expandCallback != null) {
                    throw null;
                } else {
                    return curPosition;
                }
            }
        } else {
            return -1;
        }
    }
}
