/*
 * Passes deletion progress from the gallery adapter to the gallery screen. onStart disables the
 * selection buttons, records the cancel handle and the running flag on SelectionActions, and sets
 * up the progress bar. onProgress moves the bar and redraws the grid. onFinished clears that
 * state, leaves selection mode through refresh, and hides the bar.
 */
package com.galtevex.android.fragment;

import android.view.View;

import app.accounts.GalleryRecyclerAdapter;
import app.util2.CancelListener;

public class DeleteProgressListener implements GalleryRecyclerAdapter.DeleteProgressCallback {
    public final DeleteClickListener deleteClickListener;

    public DeleteProgressListener(DeleteClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

    @Override
    public void onStart(int total, CancelListener task) {
        deleteClickListener.selectionActions.fragment.editGalleryView.setButtonsEnabled(false);
        // With task stored and running true, SelectionActions.cancel cancels this deletion instead
        // of only leaving selection mode.
        deleteClickListener.selectionActions.task = task;
        deleteClickListener.selectionActions.running = true;
        deleteClickListener.selectionActions.fragment.importProgressBar.setVisibility(View.VISIBLE);
        deleteClickListener.selectionActions.fragment.importProgressBar.setProgress(0);
        // For example, with total 4 the bar starts at 0 of 4, and each onProgress count moves it
        // toward 4.
        deleteClickListener.selectionActions.fragment.importProgressBar.setMax(total);
    }

    @Override
    public void onFinished(int galleryCount) {
        deleteClickListener.selectionActions.task = null;
        deleteClickListener.selectionActions.running = false;
        // refresh exits selection mode, rechecks the empty state and brings back the normal
        // header.
        deleteClickListener.selectionActions.fragment.refresh();
        deleteClickListener.selectionActions.fragment.importProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onProgress(int count) {
        deleteClickListener.selectionActions.fragment.importProgressBar.setProgress(count);
        // Every row is redrawn, not just the ones that changed.
        GalleryFragment.getAdapter(deleteClickListener.selectionActions.fragment).notifyDataSetChanged();
    }
}
