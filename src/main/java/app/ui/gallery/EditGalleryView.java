/*
 * Builds the header shown in edit mode through LayoutHolder.inflate, then routes the cancel,
 * delete, add-to and export buttons to the listener. The listener is read at click time, so it can
 * be swapped after inflating, and a null listener makes every button do nothing. The three action
 * buttons are kept in fields so they can be enabled or disabled together.
 */
package app.ui.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galtevex.android.R;

public class EditGalleryView extends LayoutHolder {

    public EditGalleryListener listener;

    public View deleteButton;

    public View addToButton;

    public View exportButton;

    public EditGalleryView(EditGalleryListener listener) {
        this.listener = listener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ab_gallery_edit;
    }

    @Override
    public View inflate(LayoutInflater inflater, ViewGroup container) {
        // The super call removes an earlier copy of this header from the container, so inflating
        // again replaces it; the new view is not attached, so the caller adds it.
        View view = super.inflate(inflater, container);

        view.findViewById(R.id.action_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) return;
                listener.cancel();
            }
        });

        deleteButton = view.findViewById(R.id.action_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) return;
                listener.onDelete();
            }
        });

        addToButton = view.findViewById(R.id.action_add_to);
        addToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) return;
                listener.onAddTo();
            }
        });

        exportButton = view.findViewById(R.id.action_export);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) return;
                listener.onExport();
            }
        });
        return view;
    }

    /**
     * Valid only after inflate; before it the button fields are null and this throws.
     */
    public void setButtonsEnabled(boolean enabled) {
        deleteButton.setEnabled(enabled);
        addToButton.setEnabled(enabled);
        exportButton.setEnabled(enabled);
    }

    public static interface EditGalleryListener {
        public void cancel();

        public void onDelete();

        public void onAddTo();

        public void onExport();
    }
}
