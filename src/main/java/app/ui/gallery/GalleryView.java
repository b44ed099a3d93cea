/*
 * Builds the main gallery header through LayoutHolder.inflate and routes the edit, take-photo,
 * import and album buttons to the listener, which is read at click time, so a null listener makes
 * every button do nothing.
 */
package app.ui.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galtevex.android.R;

public class GalleryView extends LayoutHolder {

    public GalleryListener listener;

    public GalleryView(GalleryListener listener) {
        this.listener = listener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ab_gallery;
    }

    @Override
    public View inflate(LayoutInflater inflater, ViewGroup container) {
        // The returned view is not yet attached; the caller places it.
        View view = super.inflate(inflater, container);

        // Each inflate builds a new view tree, so the buttons are wired afresh every time and none
        // is kept in a field.
        view.findViewById(R.id.action_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) return;
                listener.onEdit();
            }
        });
        view.findViewById(R.id.action_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) return;
                // Only this callback gets the clicked view.
                listener.onTakePhoto(v);
            }
        });
        view.findViewById(R.id.action_import).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) return;
                listener.onImport();
            }
        });
        view.findViewById(R.id.action_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) return;
                listener.onAlbum();
            }
        });
        return view;
    }

    public static interface GalleryListener {

        public void onEdit();

        public void onTakePhoto(View view);

        public void onImport();

        public void onAlbum();
    }
}
