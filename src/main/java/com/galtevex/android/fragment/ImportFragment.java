/*
 * Lists the images the media store returns, newest first, in a checkable grid and moves the
 * checked ones into the current secure vault. Grid clicks toggle items and keep selectedCount and
 * the action button in step. The button starts ImportTask, which imports each item on a background
 * thread and deletes its original from the media store. The task then reports progress and
 * finished items to the UI thread, which updates the progress bar and removes them from the grid.
 * The paused flag ties the lifecycle to the task: while paused, remaining selections are dropped
 * and finished items queue in selectedItems until onResume removes them. Back navigation hands
 * "success" to the previous destination.
 */
package com.galtevex.android.fragment;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import app.common.util.MediaFileManager;
import app.accounts.CheckableGridAdapter;
import app.image.CacheManager;
import app.media.MediaItem;
import app.vault.SecureVault;
import app.util.VaultUtils;

import com.galtevex.android.R;
import com.galtevex.android.widget.WidgetSpec;
import com.galtevex.media.storage.SecureSpaceException;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class ImportFragment extends Fragment {
    public CheckableGridAdapter adapter;
    public View actionButton;
    /**
     * All images from loadImages; the same list is passed to the adapter and indexed by grid
     * position.
     */
    public ArrayList<MediaItem> items;
    /**
     * True between onPause and onResume; ImportTask reads it on its background thread to stop
     * importing.
     */
    public boolean paused;
    /**
     * Items finished while paused, held until onResume removes them from the grid.
     */
    public ArrayList<MediaItem> selectedItems;
    /**
     * Vault to import into. ImportTask looks it up on the first import and reuses it afterwards.
     */
    public SecureVault secureSpace = null;
    /**
     * True while an import runs; grid clicks are ignored in that time.
     */
    public boolean selecting = false;
    /**
     * Number of checked items. It sets the progress bar's maximum and decides whether the action
     * button is enabled; ImportTask resets it to 0 at the end of a run.
     */
    public int selectedCount = 0;

    /**
     * Imports the checked items. The fragment is held weakly, so every callback first checks that
     * it still exists. Progress values are either an Integer count for the bar or a finished
     * MediaItem to remove.
     */
    public static class ImportTask extends AsyncTask<Void, Object, Object> {
        /**
         * Set after a vault error so every remaining checked item is only unchecked, not imported.
         */
        public boolean cancelled;
        public WeakReference<ImportFragment> fragmentRef;
        public ProgressBar progressBar;

        public ImportTask(ImportFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onPreExecute() {
            ImportFragment fragment = (ImportFragment) this.fragmentRef.get();
            if (fragment != null) {
                fragment.actionButton.setEnabled(false);
                this.progressBar = fragment.getActivity().findViewById(R.id.import_progressbar);
                this.progressBar.setProgress(0);
                // The bar runs from 0 to the number of checked items, e.g. 3 checked gives max 3
                // and steps 1, 2, 3.
                this.progressBar.setMax(fragment.selectedCount);
                this.progressBar.setVisibility(View.VISIBLE);
                // Freezes grid selection for the duration of the run.
                fragment.selecting = true;
                this.cancelled = false;
            }
        }

        @Override
        public Object doInBackground(Void... voids) {
            ImportFragment fragment = (ImportFragment) this.fragmentRef.get();
            if (fragment == null) {
                return null;
            }
            // 19 is the lowest thread priority, which keeps the import behind UI work.
            android.os.Process.setThreadPriority(19);
            // The vault is resolved once. With no open vault, or on a SecureSpaceException,
            // nothing is imported and null is returned; selections and selectedCount stay as they
            // were.
            if (fragment.secureSpace == null) {
                try {
                    CacheManager.getInstance();
                    fragment.secureSpace = CacheManager.getCache().getCurrentVault();
                    if (fragment.secureSpace == null) {
                        return null;
                    }
                } catch (SecureSpaceException e) {
                    return null;
                }
            }
            int importedCount = 0;
            Exception error = null;
            // Walk backwards so removing imported items keeps the remaining indices valid. The list
            // is the grid adapter's, so only the UI thread takes them out (onProgressUpdate).
            for (int index = fragment.items.size() - 1; index >= 0; index--) {
                MediaItem mediaItem = (MediaItem) fragment.items.get(index);
                if (mediaItem.isSelected()) {
                    // Once paused or cancelled, each remaining checked item is unchecked and stays
                    // in the grid; it is not checked again on resume.
                    if (fragment.paused || this.cancelled) {
                        mediaItem.setSelected(false);
                    } else {
                        // Below API 29 the item's key string is parsed as the URI; from API 29 on,
                        // the stored content URI is used.
                        Uri uri = Build.VERSION.SDK_INT < 29 ? Uri.parse(mediaItem.getKey()) : mediaItem.getUri();
                        try {
                            // A null result only shows a toast; the code still goes on to delete
                            // the original and count the item.
                            if (fragment.secureSpace.importImage(fragment.getContext(), uri, mediaItem.getPath(), true) == null) {
                                fragment.getActivity().runOnUiThread(() -> Toast.makeText(fragment.getActivity(), "This image is not exist.", Toast.LENGTH_SHORT).show());
                            }
                        } catch (com.galtevex.media.storage.SecureSpaceException e) {
                            // Only the last vault error is kept and returned, and cancelled stops
                            // further imports in this run.
                            error = e;
                            error.getMessage();
                            this.cancelled = true;
                            mediaItem.setSelected(false);
                            continue;
                        } catch (RuntimeException e2) {
                            // A runtime error is logged; the item is deselected and skipped, so
                            // the original is kept and the item stays in the list.
                            e2.printStackTrace();
                            e2.getMessage();
                            mediaItem.setSelected(false);
                            continue;
                        }
                        // When deleteMediaUri returns 0, a media-scanner broadcast is sent for the
                        // file at the URI's path.
                        if (MediaFileManager.deleteMediaUri(fragment.getContext(), uri, mediaItem.getSize()) == 0) {
                            fragment.getActivity().sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(uri.getPath()))));
                        }
                        // Each import publishes the new count first and then the item, so the bar
                        // advances before the cell is removed.
                        int nextCount = importedCount + 1;
                        publishProgress(new Object[]{Integer.valueOf(nextCount)});
                        publishProgress(new Object[]{mediaItem});
                        importedCount = nextCount;
                    }
                }
            }
            // Written from the background thread. After a run, the action button does nothing
            // until items are checked again.
            fragment.selectedCount = 0;
            // Returns the last SecureSpaceException or null; onPostExecute does not read it.
            return error;
        }

        @Override
        public void onProgressUpdate(Object... values) {
            ImportFragment fragment = (ImportFragment) this.fragmentRef.get();
            if (fragment != null) {
                Object value = values[0];
                // While paused, only finished items are queued for onResume and counts are
                // dropped.
                if (fragment.paused) {
                    if (value instanceof MediaItem) {
                        fragment.selectedItems.add((MediaItem) value);
                    }
                } else if (value instanceof Integer) {
                    this.progressBar.setProgress(((Integer) value).intValue());
                } else if (value instanceof MediaItem) {
                    fragment.adapter.remove((MediaItem) value);
                }
            }
        }

        @Override
        public void onPostExecute(Object result) {
            ImportFragment fragment = (ImportFragment) this.fragmentRef.get();
            if (fragment != null) {
                if (fragment.secureSpace != null) {
                    // Runs after every run that got a vault, including runs that imported nothing.
                    fragment.secureSpace.clearAll();
                }
                // The progress bar is hidden, the button enabled and selecting cleared, also
                // when paused.
                this.progressBar.setVisibility(View.GONE);
                fragment.actionButton.setEnabled(true);
                fragment.selecting = false;
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Images are loaded once per fragment creation, through the activity's content resolver,
        // on the main thread.
        this.items = loadImages();
        this.selectedItems = new ArrayList<>();
        new VaultUtils.ContextThread(getActivity(), "ImportFragment", "ImportFragment").start();
        // The callback is tied to this fragment's lifecycle and replaces the default back
        // handling, so the previous destination gets "success".
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                popBackWithResult(getView(), "success");
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.layout_import, viewGroup, false);
        this.actionButton = inflate.findViewById(R.id.action_hide);
        this.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click with nothing checked starts no task.
                if (selectedCount > 0) {
                    new ImportTask(ImportFragment.this).execute(new Void[0]);
                }
            }
        });
        // Stays disabled until the first item is checked.
        this.actionButton.setEnabled(false);
        GridView gridView = inflate.findViewById(R.id.grid);
        gridView.setNumColumns(WidgetSpec.columnCount);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignoring clicks during an import keeps selectedCount stable while the progress
                // bar uses it.
                if (!selecting) {
                    // The clicked position indexes items directly, so the grid order must match
                    // the list.
                    MediaItem mediaItem = items.get(position);
                    if (!mediaItem.isSelected()) {
                        mediaItem.setSelected(true);
                        selectedCount++;
                    } else {
                        mediaItem.setSelected(false);
                        selectedCount--;
                    }
                    // Only the clicked cell is rebound, not the whole grid.
                    adapter.bindViewAt(view, position);
                    // E.g. checking two items and unchecking one leaves a count of 1 and the
                    // button on; unchecking the last one brings the count to 0 and disables it.
                    if (selectedCount > 0) {
                        actionButton.setEnabled(true);
                    } else {
                        actionButton.setEnabled(false);
                    }
                }
            }
        });
        gridView.setAdapter(getOrCreateAdapter());
        return inflate;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Set before the rest of pausing so a running ImportTask sees it on its next item.
        this.paused = true;
        super.onPause();
        VaultUtils.hideKeyboard(getActivity(), getView());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before draining the queue, so later progress updates remove items directly
        // again.
        this.paused = false;
        // Drop items that were imported while the fragment was paused.
        Iterator it = this.selectedItems.iterator();
        while (it.hasNext()) {
            this.adapter.remove((MediaItem) it.next());
        }
        this.selectedItems.clear();
        // Sets up the title and back button again on every resume.
        setupNavigationBar(getView());
    }

    /**
     * Sets the title and makes the bar's back button return "success", the same as the system
     * back.
     */
    public void setupNavigationBar(View view) {
        ((TextView) view.findViewById(R.id.navigation_bar_textview_title)).setText(R.string.select_title);
        view.findViewById(R.id.navigation_bar_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                popBackWithResult(view, "success");
            }
        });
    }

    /**
     * Creates the adapter over items only once, so a recreated view reuses it.
     */
    public CheckableGridAdapter getOrCreateAdapter() {
        if (this.adapter == null) {
            this.adapter = new CheckableGridAdapter(getActivity(), this.items);
        }
        return this.adapter;
    }

    @SuppressLint({"Range"})
    public final ArrayList<MediaItem> loadImages() {
        ArrayList<MediaItem> arrayList = new ArrayList<>();
        Cursor query = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, "date_added DESC");
        query.moveToFirst();
        while (!query.isAfterLast()) {
            long id = query.getLong(query.getColumnIndexOrThrow("_id"));
            Uri withAppendedId = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            // -1 marks that no path column is read.
            int columnIndexOrThrow = Build.VERSION.SDK_INT < 29 ? query.getColumnIndexOrThrow("_data") : -1;
            String displayName = query.getString(query.getColumnIndexOrThrow("_display_name"));
            String dataPath = columnIndexOrThrow > -1 ? query.getString(columnIndexOrThrow) : null;
            // The id is read again as an int for the key, e.g. id 1234 gives the key "1234".
            arrayList.add(new MediaItem(String.valueOf(query.getInt(query.getColumnIndexOrThrow("_id"))), withAppendedId, false, displayName, id, dataPath));
            query.moveToNext();
        }
        query.close();
        return arrayList;
    }

    // Passes the result to the previous destination and pops back to it.
    public final void popBackWithResult(View view, String str) {
        NavController controller = Navigation.findNavController(view);
        NavBackStackEntry entry = controller.getPreviousBackStackEntry();
        // Stored under "key" in the previous entry's SavedStateHandle, where that destination can
        // read it; a previous entry must exist on the back stack.
        entry.getSavedStateHandle().set("key", str);
        controller.popBackStack();
    }
}
