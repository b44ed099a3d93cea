/*
 * Handles the confirm button of the export dialog. It starts exporting the adapter's selected
 * items and passes an ExportProgressListener that reports back into the shared SelectionActions
 * state. It then restores the hidden-navigation UI flags on the host window and dismisses the
 * dialog.
 */
package com.galtevex.android.fragment;

import android.content.DialogInterface;
import android.os.Build;
import android.view.View;

public class ExportClickListener implements DialogInterface.OnClickListener {
    public final SelectionActions selectionActions;

    public ExportClickListener(SelectionActions selectionActions) {
        this.selectionActions = selectionActions;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The listener keeps this object so it can reach selectionActions and the fragment behind
        // it.
        GalleryFragment.getAdapter(selectionActions.fragment).exportSelected(new ExportProgressListener(this));
        // The immersive flag is only combined on KitKat and later, where it exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            GalleryFragment.setUiVisibilityFlags(selectionActions.fragment, View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            GalleryFragment.setUiVisibilityFlags(selectionActions.fragment, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        GalleryFragment.getHostActivity(selectionActions.fragment).getWindow().getDecorView().setSystemUiVisibility(GalleryFragment.getUiVisibilityFlags(selectionActions.fragment));
        dialog.dismiss();
    }
}
