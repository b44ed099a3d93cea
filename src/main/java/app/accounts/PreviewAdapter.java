/*
 * Feeds a RecyclerView with previews of the images held in a vault. The constructor fetches a
 * preview image loader and the vault. getItemCount asks the vault for its size, and
 * onCreateViewHolder inflates one item layout per holder. onBindViewHolder hands the vault's image
 * at that position to the loader, which fills the holder's ImageView. getPreviewPath separately
 * asks the vault to create a file for a position and returns its path, or null when the vault
 * raises SecureSpaceException.
 */
package app.accounts;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtevex.android.R;
import com.galtevex.media.storage.SecureSpaceException;

import app.image.ImageLoaders;
import app.image.PreviewLoader;
import app.image.loader.ImageLoader;
import app.util.VaultUtils;
import app.vault.SecureImage;
import app.vault.SecureVault;

public class PreviewAdapter extends RecyclerView.Adapter<PreviewAdapter.PreviewViewHolder> {

  public ImageLoader binder;
  public Context context;

  public Activity activity = null;
  public Listener listener = null;
  public SecureVault source = null;

  public interface Listener {
  }

  public static class PreviewViewHolder extends RecyclerView.ViewHolder {

    public final ImageView photo;

    public PreviewViewHolder(final View view) {
      super(view);
      photo = view.findViewById(R.id.iv_photo);
    }
  }

  public PreviewAdapter(final Activity activity, final Context context) {

    this.context = context;
    this.activity = activity;
    binder = ImageLoaders.getPreviewLoader(activity);
    // getItemCount reports zero when this is null, so RecyclerView binds no position then;
    // onBindViewHolder and getPreviewPath use source without a check and rely on that count.
    source = VaultUtils.getVault(true);
  }

  @Override
  public int getItemCount() {
    if (source == null) return 0;
    return source.getCount();
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
  }

  public String getPreviewPath(int position) {
    String destPath = null;
    try {
      destPath = this.source.createFromResource(activity, position, true);
    } catch (SecureSpaceException ex) {
      ex.printStackTrace();
    }
    return destPath;
  }

  @Override
  public void onBindViewHolder(final PreviewViewHolder holder, final int position) {
    final SecureImage item = source.get(position);
    binder.displayImage(PreviewLoader.previewType, item, holder.photo);
  }

  @Override
  public PreviewViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
      // attachToRoot is false because RecyclerView adds the view itself, while parent still
      // supplies the layout params for the item root.
      final View root = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.previewitem_gallery, parent, false);
      return new PreviewViewHolder(root);
  }

  public void setListener(final Listener listener) {
    this.listener = listener;
  }
}
