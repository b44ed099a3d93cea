/*
 * Shows the images of the current vault in a RecyclerView grid, taking both the count and each
 * image by position from the vault. Users can pick several images for deletion or export.
 * Selection lives in a boolean array sized to the vault when selection mode is entered, and
 * toggleSelection keeps selectedCount in step with it. Delete and export run as AsyncTasks that
 * walk that array from the end and report progress through a callback. Both call
 * storage.clearAll() on the adapter's vault before reporting the final count.
 */
package app.accounts;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.vault.SecureImage;
import app.vault.SecureVault;
import app.image.ImageLoaders;
import app.image.PreviewLoader;
import app.image.ThumbnailLoader;
import app.image.loader.ImageLoader;
import app.util2.CancelListener;
import app.util.VaultUtils;

import com.galtevex.android.R;
import com.galtevex.media.ImageSpec;
import com.galtevex.media.storage.SecureSpaceException;

import java.lang.ref.WeakReference;

public class GalleryRecyclerAdapter extends RecyclerView.Adapter<GridItemViewHolder> {

    public String tag = "GalleryRecyclerAdapter";
    public ImageLoader thumbnailLoader;
    public ImageLoader previewLoader;

    /**
     * Fixed at construction. THUMBNAIL creates thumbnailLoader, which bindImage then uses; PREVIEW
     * creates previewLoader, which bindImage then uses.
     */
    public ImageSpec.ImageType imageType = null;

    public SecureVault storage = null;
    public Activity activity = null;

    public boolean selectionMode = false;
    /**
     * Holds one flag per vault position. It is allocated by enterSelectionMode and set back to
     * null by exitSelectionMode. selectedCount tracks how many entries are true.
     */
    public boolean[] selected = null;
    public int selectedCount = 0;
    public ItemClickListener listener;

    public GalleryRecyclerAdapter(Activity activity, ImageSpec.ImageType imageType) {
        super();
        this.activity = activity;
        this.imageType = imageType;
        storage = VaultUtils.getVault(true);
        if (imageType == ImageSpec.ImageType.THUMBNAIL) {
            thumbnailLoader = ImageLoaders.getGalleryLoader(activity);
        } else {
            previewLoader = ImageLoaders.getPreviewLoader(activity);
        }
    }

    @Override
    public GridItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_item, parent, false);
        return new GridItemViewHolder(view);
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(final GridItemViewHolder holder, int position) {
        bindImage(holder, position);

        // The listeners read the holder's position when clicked, not the position captured at bind time.
        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(view, holder.getBindingAdapterPosition());
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    listener.onItemLongClick(view, holder.getBindingAdapterPosition());
                    return true;
                }
            });
        }
    }

    public void bindViewAt(RecyclerView recyclerView, int position) {
        GridItemViewHolder holder = (GridItemViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        bindImage(holder, position);
    }

    /**
     * Loads the image at this position from the vault and keeps the mask and checkmark in step.
     * Both are hidden only when the checkmark is currently visible, which covers a recycled holder
     * that showed a checked item before.
     */
    public void bindImage(GridItemViewHolder holder, int position) {
        SecureImage image = storage.get(position);

        if (imageType == ImageSpec.ImageType.PREVIEW) {
            previewLoader.displayImage(PreviewLoader.previewType, image, holder.thumbnail);
        } else {
            thumbnailLoader.displayImage(ThumbnailLoader.thumbnailType, image, holder.thumbnail);
        }

        if (selectionMode && selected[position]) {
            holder.maskView.setVisibility(View.VISIBLE);
            holder.checkmark.setVisibility(View.VISIBLE);
        } else {
            if (holder.checkmark.getVisibility() == View.VISIBLE) {
                holder.maskView.setVisibility(View.GONE);
                holder.checkmark.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Passes true as the last argument, while export passes false. Returns null if the vault
     * throws SecureSpaceException.
     */
    public String getImagePath(int position) {
        String path = null;
        try {
            path = storage.createFromResource(activity, position, true);
        } catch (SecureSpaceException e) {
            e.printStackTrace();
        }
        return path;
    }

    @Override
    public int getItemCount() {
        return storage == null ? 0 : storage.getCount();
    }

    public void enterSelectionMode() {
        selectionMode = true;
        // The array is sized to the vault's count at this moment, and every entry starts
        // unselected.
        selected = new boolean[storage.getCount()];
        selectedCount = 0;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Needs selection mode and a position below the array length. Toggling the same position twice
     * returns selectedCount to its earlier value.
     */
    public void toggleSelection(int position) {
        selected[position] = !selected[position];
        if (selected[position]) {
            ++selectedCount;
        } else {
            --selectedCount;
        }
    }

    public void exitSelectionMode() {
        selectionMode = false;
        selected = null;
        selectedCount = 0;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public void deleteSelected(DeleteProgressCallback listener) {
        // The task holds the adapter weakly; if the adapter has been collected, each step returns
        // early and the callback hears nothing further.
        new DeleteTask(this, listener).execute((Void) null);
    }

    public void exportSelected(ExportProgressCallback listener) {
        new ExportTask(this, listener).execute((Void) null);
    }

    /**
     * Removes selected images from the vault on a background thread. cancel(false) from the
     * CancelListener does not interrupt a removal in progress; the loop stops before the next
     * index. AsyncTask then calls onCancelled instead of onPostExecute, so clearAll and onFinished
     * are skipped.
     */
    public static class DeleteTask extends AsyncTask<Void, Integer, Integer> {

        public WeakReference<GalleryRecyclerAdapter> adapterRef;
        public DeleteProgressCallback listener;

        public DeleteTask(GalleryRecyclerAdapter adapter, DeleteProgressCallback listener) {
            this.adapterRef = new WeakReference<GalleryRecyclerAdapter>(adapter);
            this.listener = listener;
        }

        @Override
        public void onPreExecute() {
            final GalleryRecyclerAdapter adapter = adapterRef.get();
            if (adapter == null) return;
            // maxCount is selectedCount at start, so progress can be shown from 0 up to that
            // number.
            listener.onStart(adapter.selectedCount, new CancelListener() {
                @Override
                public void cancel() {
                    DeleteTask.this.cancel(false);
                }
            });
        }

        @Override
        public Integer doInBackground(Void... params) {
            final GalleryRecyclerAdapter adapter = adapterRef.get();
            if (adapter == null) return 0;

            // delete selected items in descending order
            int count = 0;
            // Going from the last index down means removing position i never shifts a lower index
            // still to be visited. Example: with 0 and 2 selected, 2 is removed first and then 0,
            // and both still point to the intended images.
            for (int i = adapter.selected.length - 1; i >= 0; --i) {
                if (isCancelled()) break;
                if (adapter.selected[i]) {
                    adapter.storage.remove(i);
                    adapter.selected[i] = false;
                    ++count;
                    // Publishes the running count and the index, but onProgressUpdate passes only
                    // the count to the listener.
                    publishProgress(count, i);
                }
            }

            return count;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            listener.onProgress(values[0]);
        }

        @Override
        public void onPostExecute(Integer result) {
            final GalleryRecyclerAdapter adapter = adapterRef.get();
            if (adapter == null) return;
            // Runs on the UI thread after a loop that was not cancelled; clearAll happens before
            // the listener hears the final count.
            adapter.storage.clearAll();
            listener.onFinished(result);
        }
    }

    /**
     * Follows the same steps as DeleteTask but exports each selected image through
     * createFromResource with false, leaving the vault's entries in place. The same cancellation
     * and weak-reference rules apply.
     */
    public static class ExportTask extends AsyncTask<Void, Integer, Integer> {

        public WeakReference<GalleryRecyclerAdapter> adapterRef;
        public ExportProgressCallback listener;

        public ExportTask(GalleryRecyclerAdapter adapter, ExportProgressCallback listener) {
            this.adapterRef = new WeakReference<GalleryRecyclerAdapter>(adapter);
            this.listener = listener;
        }

        @Override
        public void onPreExecute() {
            final GalleryRecyclerAdapter adapter = adapterRef.get();
            if (adapter == null) return;
            listener.onStart(adapter.selectedCount, new CancelListener() {
                @Override
                public void cancel() {
                    ExportTask.this.cancel(false);
                }
            });
        }

        @Override
        public Integer doInBackground(Void... params) {
            GalleryRecyclerAdapter adapter = adapterRef.get();
            if (adapter == null) return 0;

            // export selected items in descending order
            int count = 0;
            for (int i = adapter.selected.length - 1; i >= 0; --i) {
                if (isCancelled()) break;
                if (adapter.selected[i]) {
                    try {
                        // A null path skips the item, so it stays selected and uncounted. An
                        // exception is logged and skips the item the same way.
                        String path = adapter.storage.createFromResource(adapter.activity, i, false);
                        if (path == null) {
                            continue;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    // Only a successful export clears the flag and counts, so failed items stay
                    // selected after the task ends.
                    adapter.selected[i] = false;
                    ++count;
                    publishProgress(count, i);
                }
            }

            return count;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            listener.onProgress(values[0]);
        }

        @Override
        public void onPostExecute(Integer result) {
            GalleryRecyclerAdapter adapter = adapterRef.get();
            if (adapter == null) return;
            adapter.storage.clearAll();
            listener.onFinished(result);
        }

    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);

        /**
         * The adapter ignores this return value and always consumes the long click.
         */
        boolean onItemLongClick(View view, int position);
    }

    /**
     * Called on the UI thread: onStart from onPreExecute, onProgress with the running count, and
     * onFinished with the total processed. ExportProgressCallback has the same shape.
     */
    public interface DeleteProgressCallback {
        void onStart(int maxCount, CancelListener l);

        void onProgress(int count);

        void onFinished(int count);
    }

    public interface ExportProgressCallback {
        void onStart(int maxCount, CancelListener l);

        void onProgress(int count);

        void onFinished(int count);
    }
}
