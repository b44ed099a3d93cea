/*
 * Lists a mix of headers, empty spacers, hints, menu items and field items in one list. Each
 * regular row gets a padding style chosen from the items before and after it. getItemViewType
 * encodes that style, and newView builds the matching row through PaddedRows with a renderer from
 * getBinder. bindView later fills a recycled view through the RowRenderer it expects in the view's
 * tag. Headers, empty items and hints are not clickable.
 */
package app.accounts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.model.row.EmptyItem;
import app.model.row.FieldItem;
import app.model.row.HeaderItem;
import app.model.row.HintItem;
import app.ui.row.FieldRow;
import app.ui.row.HeaderRow;
import app.ui.row.HintRow;
import app.ui.row.PaddedRows;
import app.ui.row.RowRenderer;
import app.ui.row.SimpleTextRow;

import com.galtevex.android.adapter.uikit.MenuItem;

import java.util.Collection;

public class MixedItemAdapter extends BaseListAdapter<Object> {

    public boolean showCheckbox;

    public MixedItemAdapter(Context context) {
        super(context);

        showCheckbox = false;
    }

    @Override
    public int getViewTypeCount() {
        // Twelve, so every type this adapter returns (0 through 11) stays below the count, as list
        // view recycling requires.
        return 12;
    }

    // 4: header, 7: empty, 8: hint; the other types pick the padding of a row
    @Override
    public int getItemViewType(int position) {
        if (getItem(position) instanceof HeaderItem) {
            return 4;
        } else if (getItem(position) instanceof EmptyItem) {
            return 7;
        } else if (getItem(position) instanceof HintItem) {
            return 8;
        }

        // Neighbours are read only inside bounds: the first item looks ahead only when it is not
        // alone. A lone first item gets 5. A first item followed by a regular row gets 0, by a
        // hint 9, and by a header or empty item 5.
        if (position == 0) { // first item
            if (getCount() != 1) {
                if (isTrailingItem(position + 1)) {
                    return 9;
                }
                if (!isSpecialItem(position + 1)) {
                    return 0;
                }
            }
            return 5;
        }
        // Inside a run of regular rows, a row gets 1 in the middle and 11 just before a hint. It
        // gets 2 at the end of the list or before a header or empty item. Example: for [Header, A,
        // B, Hint], B gets 11.
        if (!isSpecialItem(position - 1)) { // previous item is a normal item
            if (position == getCount() - 1) {
                return 2;
            }
            if (!isSpecialItem(position + 1)) {
                return 1;
            }
            if (isTrailingItem(position + 1)) {
                return 11;
            }
            return 2;
        } else if (isLeadingItem(position - 1)) { // next of leading item
            if (position == getCount() - 1) {
                return 6;
            }
            if (isTrailingItem(position + 1)) {
                return 10;
            }
            if (isSpecialItem(position + 1)) {
                return 6;
            }
            return 1;
        } else { // previous item is an empty or hint item
            // After an empty item or a hint, the row starts a new run and uses the same codes as a
            // first item: 0, 9 or 5.
            if (position == getCount() - 1) {
                return 5;
            }
            if (isTrailingItem(position + 1)) {
                return 9;
            }
            if (isSpecialItem(position + 1)) {
                return 5;
            }
            return 0;
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers, empty items and hints are not clickable. Because this varies by row,
        // areAllItemsEnabled must return false.
        return !isSpecialItem(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View newView(Context context, int position, ViewGroup parent) {
        // Each padding type maps to one PaddedRows factory. Types 0/1 and 2/11 differ only in
        // their boolean flag, and 5, 6, 9 and 10 cover the four flag pairs of a single row. Type 7
        // is a bare View with nothing to bind.
        switch (getItemViewType(position)) {
            case 4: {
                return HeaderRow.createHeaderRow(context, parent);
            }
            case 7: {
                return new View(context);
            }
            case 0: {
                return PaddedRows.createTopPaddedRow(getBinder(position), context, parent, true);
            }
            case 1: {
                return PaddedRows.createTopPaddedRow(getBinder(position), context, parent, false);
            }
            case 2: {
                return PaddedRows.createBottomPaddedRow(getBinder(position),
                        context, parent, true);
            }
            case 8: {
                return getBinder(position).createView(context, parent);
            }
            case 5: {
                return PaddedRows.createSingleRow(getBinder(position), context, parent,
                        true, true);
            }
            case 6: {
                return PaddedRows.createSingleRow(getBinder(position), context, parent,
                        false, true);
            }
            case 9: {
                return PaddedRows.createSingleRow(getBinder(position), context, parent,
                        true, false);
            }
            case 10: {
                return PaddedRows.createSingleRow(getBinder(position), context, parent,
                        false, false);
            }
            case 11: {
                return PaddedRows.createBottomPaddedRow(getBinder(position),
                        context, parent, false);
            }
        }
        return getBinder(position).createView(context, parent);
    }

    @Override
    public void bindView(View view, Context context, int position) {
        // Empty items are skipped. Every other non-header row must carry its RowRenderer in the
        // view's tag.
        int type = getItemViewType(position);
        if (type == 4) {
            HeaderRow.setHeaderText((HeaderRow.ViewHolder) view.getTag(), (HeaderItem) getItem(position));
        } else if (type != 7) {
            RowRenderer binder = (RowRenderer) view.getTag();
            binder.bind(view, getItem(position), showCheckbox);
        }
    }

    /**
     * Returns a fresh renderer per call, chosen by the item's class. Headers and empty items have
     * no renderer and get null, but newView never asks for one for them.
     */
    public final RowRenderer getBinder(int position) {
        Object item = getItem(position);
        if (item instanceof MenuItem) {
            return new SimpleTextRow();
        } else if (item instanceof FieldItem) {
            return new FieldRow();
        } else if (item instanceof HintItem) {
            return new HintRow();
        }
        return null;
    }

    /**
     * Appends one MenuItem per entry to the inherited items list and notifies once after all are
     * added.
     */
    public void addMenuItems(CharSequence[] items) {
        for (CharSequence item : items) {
            this.items.add(new MenuItem(item, false));
        }
        notifyDataSetChanged();
    }

    public final boolean isLeadingItem(int position) {
        return getItem(position) instanceof HeaderItem;
    }

    public final boolean isTrailingItem(int position) {
        return getItem(position) instanceof HintItem;
    }

    public final boolean isSpecialItem(int position) {
        Object item = getItem(position);
        return item instanceof HeaderItem || item instanceof EmptyItem
                || item instanceof HintItem;
    }

    /**
     * Replaces the contents; a null collection just empties the list before the refresh.
     */
    public void setItems(Collection<Object> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    /**
     * Does not notify; bindView uses the new value the next time rows are bound.
     */
    public void setShowCheckbox(boolean showCheckbox) {
        this.showCheckbox = showCheckbox;
    }
}
