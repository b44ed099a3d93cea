package app.ui.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

abstract public class LayoutHolder {

    public View view;

    /**
     * Inflates the layout afresh, taking an earlier copy out of the container first.
     */
    public View inflate(LayoutInflater inflater, ViewGroup container) {
        // The root carries the layout id as its view id (set below), so an earlier copy is found
        // and removed and the headers do not stack.
        View oldView = container.findViewById(getLayoutId());
        if (oldView != null) container.removeView(oldView);

        // With a null parent the root's XML layout params are not applied; the caller adds the
        // returned view itself.
        view = inflater.inflate(getLayoutId(), null);
        view.setId(getLayoutId());
        return view;
    }

    public View getView() {
        return view;
    }

    public abstract int getLayoutId();
}
