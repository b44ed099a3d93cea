/*
 * Handles the Cancel button of the delete confirmation dialog. It puts the fragment's stored
 * system UI flags back into a hidden-navigation state, applies them to the host window's decor
 * view and closes the dialog without deleting anything.
 */
package com.galtevex.android.fragment;

import android.content.DialogInterface;
import android.os.Build;
import android.view.View;

public class DeleteCancelClickListener implements DialogInterface.OnClickListener {

    public final SelectionActions selectionActions;

    public DeleteCancelClickListener(SelectionActions selectionActions) {
        this.selectionActions = selectionActions;
    }

    @Override
    public void onClick(DialogInterface dialog2, int which) {
        // Immersive mode only exists from KitKat, so earlier versions fall back to hiding the
        // navigation bar alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            GalleryFragment.setUiVisibilityFlags(selectionActions.fragment, View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            GalleryFragment.setUiVisibilityFlags(selectionActions.fragment, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        GalleryFragment.getHostActivity(selectionActions.fragment).getWindow().getDecorView().setSystemUiVisibility(GalleryFragment.getUiVisibilityFlags(selectionActions.fragment));
        dialog2.dismiss();
    }
}
