/*
 * Passes export progress from the gallery adapter to the gallery screen, in the same way as the
 * delete listener. onStart locks the selection buttons, stores the cancel handle and sets running,
 * and prepares the progress bar. onProgress updates the bar and redraws the grid. onFinished
 * clears task and running, leaves selection mode through refresh, and hides the bar.
 */
package com.galtevex.android.fragment;

import android.view.View;

import app.accounts.GalleryRecyclerAdapter;
import app.util2.CancelListener;

public class ExportProgressListener implements GalleryRecyclerAdapter.ExportProgressCallback {
    public final ExportClickListener exportClickListener;

    public ExportProgressListener(ExportClickListener exportClickListener) {
        this.exportClickListener = exportClickListener;
    }

    @Override
    public void onStart(int total, CancelListener task) {
        exportClickListener.selectionActions.fragment.editGalleryView.setButtonsEnabled(false);
        // SelectionActions.cancel reads task and running to decide whether to cancel this export.
        exportClickListener.selectionActions.task = task;
        exportClickListener.selectionActions.running = true;
        exportClickListener.selectionActions.fragment.importProgressBar.setVisibility(View.VISIBLE);
        exportClickListener.selectionActions.fragment.importProgressBar.setProgress(0);
        // Progress is reset before the maximum is set, so a new run starts empty. With total 6,
        // the bar runs from 0 to 6.
        exportClickListener.selectionActions.fragment.importProgressBar.setMax(total);
    }

    @Override
    public void onFinished(int galleryCount) {
        exportClickListener.selectionActions.task = null;
        exportClickListener.selectionActions.running = false;
        // Leaves selection mode and swaps the header back before the bar is hidden.
        exportClickListener.selectionActions.fragment.refresh();
        exportClickListener.selectionActions.fragment.importProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onProgress(int count) {
        exportClickListener.selectionActions.fragment.importProgressBar.setProgress(count);
        GalleryFragment.getAdapter(exportClickListener.selectionActions.fragment).notifyDataSetChanged();
    }
}
