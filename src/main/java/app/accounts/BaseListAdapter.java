package app.accounts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses fill items and implement newView and bindView. This class handles row recycling and
 * the count.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter implements ListAdapter {
    public Context context;
    public List<T> items = new ArrayList<T>();

    public BaseListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Children need to implement this and create a new view.
     * @see #getView(int, View, ViewGroup)
     */
    public abstract View newView(Context context, int position, ViewGroup parent);

    /**
     * Children need to implement this and bind the data in the given view.
     * @see #getView(int, View, ViewGroup)
     */
    public abstract void bindView(View view, Context context, int position);

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        // Positions outside 0..count-1 return null instead of throwing. For example, with 3 items,
        // positions -1 and 3 both give null.
        return (position < 0 || position >= getCount()) ? null: items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // newView runs only when there is no recycled row. bindView runs on every call, so it must
        // set every field of the row or old values will show.
        if (convertView == null) {
            convertView = newView(context, position, parent);
        }
        bindView(convertView, context, position);
        return convertView;
    }

    @Override
    public boolean isEmpty() {
        return this.items.isEmpty();
    }
}
