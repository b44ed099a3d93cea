package app.ui.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

abstract public class LayoutHolder {

    public View view;

    /**
     * Inflates the layout, or returns null when the container already holds it.
     */
    public View inflate(LayoutInflater inflater, ViewGroup container) {
        // A view whose id equals the layout id counts as already present; the null return tells
        // subclasses to skip attaching listeners.
        View oldView = container.findViewById(getLayoutId());
        if (oldView != null) return null;

        // With a null parent the root's XML layout params are not applied; the caller adds the
        // returned view itself.
        view = inflater.inflate(getLayoutId(), null);
        return view;
    }

    public View getView() {
        return view;
    }

    public abstract int getLayoutId();
}
