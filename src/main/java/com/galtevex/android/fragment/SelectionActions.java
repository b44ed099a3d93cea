/*
 * Receives the selection header's button events for the gallery fragment and holds the state of
 * the bulk operation in progress. onExport and onDelete each show a confirmation dialog whose
 * buttons are the click listeners in this package. The operations those start write task and
 * running here through their progress listeners, and cancel reads them.
 */
package com.galtevex.android.fragment;

import android.app.Activity;
import android.content.res.Resources;

import app.util2.CancelListener;
import app.ui.gallery.EditGalleryView;

import com.galtevex.android.R;
import com.galtevex.android.widget.NxDialogBuilder;

public class SelectionActions implements EditGalleryView.EditGalleryListener {

    public final GalleryFragment fragment;
    /**
     * Cancel handle for the export or delete in progress; set by a progress listener's onStart and
     * cleared in its onFinished.
     */
    public CancelListener task;
    public boolean running;

    public SelectionActions(GalleryFragment fragment) {
        this.fragment = fragment;
        this.task = null;
        this.running = false;
    }

    @Override
    public void onExport() {
        Activity activity = GalleryFragment.getHostActivity(fragment);
        Resources res = activity.getResources();
        // The count both selects the plural form and fills in its number; with 3 selected items
        // the prompt is formatted with 3.
        int count = GalleryFragment.getAdapter(fragment).getSelectedCount();
        NxDialogBuilder builder = new NxDialogBuilder(activity)
                .setMessage(res.getQuantityString(R.plurals.prompt_export_items, count, count))
                .setPositiveButton(R.string.confirm_export, new ExportClickListener(this))
                .setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                .setNegativeButton(R.string.cancel, new CancelClickListener(this))
                .setCancelable(true)
                .setCanceledOnTouchOutside(false);
        builder.getDialog().show();
    }

    @Override
    public void onDelete() {
        Activity activity = GalleryFragment.getHostActivity(fragment);
        Resources res = activity.getResources();
        int count = GalleryFragment.getAdapter(fragment).getSelectedCount();
        NxDialogBuilder builder = new NxDialogBuilder(activity)
                .setMessage(res.getQuantityString(R.plurals.prompt_delete_items, count, count))
                .setPositiveButton(R.string.confirm_delete, new DeleteClickListener(this))
                .setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                .setNegativeButton(R.string.cancel, new DeleteCancelClickListener(this))
                .setCancelable(true)
                .setCanceledOnTouchOutside(true);
        builder.getDialog().show();
    }

    @Override
    public void onAddTo() {

    }

    @Override
    public void cancel() {
        // While an operation runs, cancel goes to its task, and a null task is skipped. Otherwise
        // the fragment just leaves selection mode.
        if (this.running) {
            if (task != null)
                task.cancel();
        } else {
            fragment.refresh();
        }
    }
}
