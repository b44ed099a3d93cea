/*
 * Holds the thumbnail, mask and checkmark views of one grid_item cell, so GalleryRecyclerAdapter
 * can set the image and toggle selection marks without repeated lookups.
 */
package app.accounts;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtevex.android.R;

public class GridItemViewHolder extends RecyclerView.ViewHolder {

    public ImageView thumbnail;
    public View maskView;
    public ImageView checkmark;

    public GridItemViewHolder(View view) {
        super(view);
        thumbnail = view.findViewById(R.id.image);
        maskView = view.findViewById(R.id.imagemask);
        checkmark = view.findViewById(R.id.image_checkmark);
    }
}
