/*
 * Handles the Cancel button of the export confirmation dialog. It stores new system UI flags on
 * the fragment, applies them to the host window so the navigation bar is hidden again, and
 * dismisses the dialog without starting any work.
 */
package com.galtevex.android.fragment;

import android.content.DialogInterface;
import android.os.Build;
import android.view.View;

public class CancelClickListener implements DialogInterface.OnClickListener {
    public final SelectionActions selectionActions;

    public CancelClickListener(SelectionActions selectionActions) {
        this.selectionActions = selectionActions;
    }

    @Override
    public void onClick(DialogInterface dialog2, int which) {
        // The immersive flag is only added from KitKat on, the API level that introduced it; older
        // devices get just the hide-navigation flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            GalleryFragment.setUiVisibilityFlags(selectionActions.fragment, View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            GalleryFragment.setUiVisibilityFlags(selectionActions.fragment, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        GalleryFragment.getHostActivity(selectionActions.fragment).getWindow().getDecorView().setSystemUiVisibility(GalleryFragment.getUiVisibilityFlags(selectionActions.fragment));
        dialog2.dismiss();
    }
}
