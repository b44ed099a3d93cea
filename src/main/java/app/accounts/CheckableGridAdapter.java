/*
 * Fills a grid with MediaItem thumbnails, one square cell per item sized to
 * WidgetSpec.columnWidth. Selected items are marked by dimming the image and showing a checkmark.
 * getView creates or reuses a cell whose tag holds its GridViewHolder. bindHolder then applies the
 * check state and asks the gallery image loader for the thumbnail by the item's name.
 */
package app.accounts;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import app.image.ImageLoaders;
import app.image.MediaThumbnailLoader;
import app.image.loader.ImageLoader;
import app.media.MediaItem;
import app.vault.ui.widget.ViewAlphaUtils;

import com.galtevex.android.R;
import com.galtevex.android.widget.WidgetSpec;

import java.util.List;

public class CheckableGridAdapter extends ArrayAdapter<MediaItem> {

    public LayoutInflater inflater;
    public ImageLoader imageLoader;

    //Constructor.
    public CheckableGridAdapter(Activity activity, List<MediaItem> data) {
        // Passes resource id 0 because getView inflates its own layout instead of relying on
        // ArrayAdapter's default view.
        super(activity, 0, data);
        inflater = LayoutInflater.from(activity);
        imageLoader = ImageLoaders.getGalleryLoader(activity);
    }

    public static class GridViewHolder {
        public ImageView image;
        public ImageView checkmark;

        public GridViewHolder(ImageView image, ImageView checkmark) {
            this.image = image;
            this.checkmark = checkmark;
        }
    }

    /**
     * One layout serves every cell, so any recycled view can be reused at any position.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridViewHolder holder;

        //noinspection ConstantConditions
        if (convertView == null) {
            // Inflated with no parent, so the view has no layout params of its own; the square
            // AbsListView params set next give each cell its size.
            convertView = inflater.inflate(R.layout.grid_item_with_edit, null);
            ViewGroup layout = (ViewGroup) convertView;
            layout.setLayoutParams(new AbsListView.LayoutParams(WidgetSpec.columnWidth,
                    WidgetSpec.columnWidth));

            ImageView imageView = convertView.findViewById(R.id.image);
            ImageView checkmarkView = convertView.findViewById(R.id.image_checkmark);
            imageView.setDrawingCacheEnabled(false);

            holder = new GridViewHolder(imageView, checkmarkView);

            convertView.setTag(holder);
        } else {
            holder = (GridViewHolder) convertView.getTag();
        }

        bindHolder(holder, position);

        return convertView;
    }

    /**
     * Rebinds a cell already on screen, for example after a selection toggle, without redrawing
     * the whole grid. The view must come from getView so that its tag holds a GridViewHolder.
     */
    public void bindViewAt(final View convertView, final int position) {
        bindHolder((GridViewHolder) convertView.getTag(), position);
    }

    public final void bindHolder(GridViewHolder holder, int position) {
        MediaItem item = getItem(position);
        applyCheckState(holder, item.isSelected());
        imageLoader.displayImage(MediaThumbnailLoader.thumbnailType, item.getName(),
                holder.image);
    }

    /**
     * Alpha 0x88 (136 of 255) dims a checked image. 0xFF restores full opacity, and the checkmark
     * is hidden.
     */
    public static void applyCheckState(GridViewHolder holder, boolean checked) {
        ImageView checkmarkView = holder.checkmark;
        if (checked) {
            ViewAlphaUtils.setAlpha(holder.image, 0x88);
            checkmarkView.setImageResource(R.drawable.grid_item_checkmark);
            checkmarkView.setVisibility(View.VISIBLE);
        } else {
            ViewAlphaUtils.setAlpha(holder.image, 0xFF);
            checkmarkView.setVisibility(View.GONE);
        }
    }

}
