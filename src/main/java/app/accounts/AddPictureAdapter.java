/*
 * Shows card photos in a RecyclerView as up to two photo cells, plus an add cell after the last
 * photo while editing is allowed. Tapping the add cell checks storage and camera permissions, then
 * starts CameraActivity for result with request code 103. The capture is tagged as front (1) or
 * back (2) by the cell's position. Photos stored in the vault are decoded on a background thread
 * and posted back only if the cell still shows the same path. Other photos are decoded from a
 * plain file on the calling thread. The delete icon removes an entry from the caller's list and
 * redraws every cell.
 */
package app.accounts;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.camera.CameraActivityBase;
import app.common.util.BitmapUtils;
import app.vault.SecureVault;
import app.vault.VaultManager;
import app.safebox.storage.FileSecureImage;
import app.account.model.PictureItem;
import app.image.CacheManager;
import app.permission.PermissionRequester;
import app.util.VaultUtils;

import com.galtevex.android.R;
import com.galtevex.android.ThisApplication;
import com.galtevex.camera.CameraActivity;
import com.galtevex.media.storage.SecureFileException;
import com.galtevex.media.storage.SecureSpaceException;

import java.io.File;
import java.util.List;

public class AddPictureAdapter extends RecyclerView.Adapter<AddPictureAdapter.AddPictureViewHolder> {
    public final String tag = "AddPictureAdapter";
    public Activity activity;
    public LayoutInflater inflater;
    public List<PictureItem> pictures;
    /**
     * Vault used to look up stored photos. It is filled once in the constructor and stays null
     * when the cache cannot be reached; stored photos then show a not-found toast instead of an
     * image.
     */
    public SecureVault storage = null;
    /**
     * Set to false by mode 2 or by setEditable(false). While false, only the photos are counted,
     * and no add cell or delete icon is shown.
     */
    public boolean editable = true;
    public int mode;
    /**
     * Chooses the tip labels: 1 uses the credit card strings, 2 the bank card strings, and 3 and 5
     * hide the tip. Any other value leaves the tip text as it was.
     */
    public int pictureType;

    /**
     * Caches the four views of one item_addpic cell. The same holder type serves both the add cell
     * and photo cells, so each bind resets the visibilities it relies on.
     */
    public static class AddPictureViewHolder extends RecyclerView.ViewHolder {
        public ImageView photoView;
        public TextView tipText;
        public ImageView cameraIcon;
        public ImageView deleteIcon;

        public AddPictureViewHolder(View itemView) {
            super(itemView);
            photoView = itemView.findViewById(R.id.item_add_pic);
            cameraIcon = itemView.findViewById(R.id.imgv_camera);
            deleteIcon = itemView.findViewById(R.id.item_del_icon);
            tipText = itemView.findViewById(R.id.txt_tip);
        }
    }

    public AddPictureAdapter(Activity activity, List<PictureItem> pictures, int mode, int pictureType) {
        super();
        this.activity = activity;
        this.pictures = pictures;
        this.inflater = LayoutInflater.from(activity);
        this.mode = mode;
        if (this.mode == 2)
            editable = false;
        this.pictureType = pictureType;
        // storage is null on a fresh instance, so this lookup runs once per adapter. A
        // SecureSpaceException or a null manager leaves it null.
        if (storage == null) {
            VaultManager manager = null;
            try {
                CacheManager.getInstance();
                manager = CacheManager.getCache();
            } catch (SecureSpaceException e) {
                // ignored; storage stays null when the cache is unavailable
            }
            if (manager != null)
                storage = manager.getCurrentVault();
        }
    }

    @Override
    public AddPictureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AddPictureViewHolder(inflater.inflate(R.layout.item_addpic, parent, false));
    }

    @Override
    public void onBindViewHolder(final AddPictureViewHolder holder, int position) {
        // Captured for the delete listener's isStored check. The removal itself uses the holder's
        // position at click time.
        final int i = position;
        //Delete Icon
        holder.deleteIcon.setVisibility(View.GONE);
        // The slot just past the last photo is the add cell. With two or more photos getItemCount
        // stops at 2, so this position is never bound and no add cell appears.
        if (position == pictures.size()) {//最后一个，显示添加按钮
            if (!editable)
                return;
            holder.photoView.setImageBitmap(null);
            holder.photoView.setTag(null);
            holder.cameraIcon.setVisibility(View.VISIBLE);
            holder.tipText.setVisibility(View.VISIBLE);
            // picture type 1: credit card, 2: bank card
            if (pictures.size() == 0) {
                if (pictureType == 1) {
                    holder.tipText.setText(R.string.creditcard_front);

                } else if (pictureType == 2) {
                    holder.tipText.setText(R.string.bankcard_front);
                } else if (pictureType == 3 || pictureType == 5) {
                    holder.tipText.setVisibility(View.GONE);
                }
            } else {
                // Every item overwrites the same tip, so the last item's type decides. A last item
                // of type 1 (front) asks for the back; anything else asks for the front. Here the
                // list holds at most one photo, since two photos leave no add cell.
                for (PictureItem item : pictures) {
                    //only 2 records
                    if (item.getType() == 1) {
                        if (pictureType == 1) {
                            holder.tipText.setText(R.string.creditcard_back);
                        } else if (pictureType == 2) {
                            holder.tipText.setText(R.string.bankcard_back);
                        } else if (pictureType == 3 || pictureType == 5) {
                            holder.tipText.setVisibility(View.GONE);

                        }
                    } else {
                        holder.tipText.setText(R.string.creditcard_front);
                        if (pictureType == 1) {
                            holder.tipText.setText(R.string.creditcard_front);
                        } else if (pictureType == 2) {
                            holder.tipText.setText(R.string.bankcard_front);
                        } else if (pictureType == 3 || pictureType == 5) {
                            holder.tipText.setVisibility(View.GONE);

                        }
                    }
                }
            }

            // 1: front side, 2: back side
            final int type;
            // Example: with one photo the add cell sits at position 1, so the capture is requested
            // as type 2 (back).
            if (position == 0) {
                type = 1;
            } else {
                type = 2;
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VaultUtils.markPermissionRequest(activity);
                    requestPermissionsAndCapture(type);
                }
            });
            if (!editable) {
                holder.itemView.setEnabled(false);
            } else
                holder.itemView.setEnabled(true);
        } else {//显示图片
            // A type of 0 means the side was never set. It is inferred from the tip text this
            // holder last displayed: a credit or bank card front label gives 1, and any other text
            // gives 2.
            if (pictures.get(position).getType() == 0) {
                if (holder.tipText.getText().toString().contentEquals(activity.getResources().getString(R.string.creditcard_front))
                        || holder.tipText.getText().toString().contentEquals(activity.getResources().getString(R.string.bankcard_front)))
                    pictures.get(position).setType(1);
                else
                    pictures.get(position).setType(2);
            }
            // Hides the add-cell tip and camera icon that a recycled holder may still show.
            if (holder.tipText.getVisibility() == View.VISIBLE) {
                holder.tipText.setText(null);
                holder.tipText.setVisibility(View.GONE);
            }
            if (holder.cameraIcon.getVisibility() == View.VISIBLE) {
                holder.cameraIcon.setVisibility(View.GONE);
            }
            // The path in the tag marks which photo this holder shows now. loadThumbnailAsync
            // compares against it before setting its bitmap.
            holder.photoView.setTag(pictures.get(position).getPath());
            // Stored photos are decoded off the UI thread, on a new thread for each bind. Plain
            // files are decoded here, scaled to fit 900 by 600. A null bitmap leaves whatever
            // image the holder already had.
            if (pictures.get(position).isStored()) {
                //Asynchronous
                new Thread(() -> loadThumbnailAsync(position, holder)).start();

            } else {
                Bitmap bitmap = BitmapUtils.loadScaledFile(new File(pictures.get(position).getPath()), 900, 600);
                if (bitmap != null) {
                    holder.photoView.setImageBitmap(bitmap);
                }
            }
            if (!editable) {
                return;
            }

            if (position < pictures.size()) {//原有图片添加删除按钮
                // Clears the add-cell click listener a recycled holder may still carry, so tapping
                // a photo does not open the camera.
                holder.itemView.setOnClickListener(null);
                holder.deleteIcon.setVisibility(View.VISIBLE);
                holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (pictures.get(i).isStored()) {
                            try {
                                storage.hasImage(pictures.get(i).getPath());
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                                e.getMessage();
                            }
                        }

                        // Removes by the holder's current position rather than the captured one.
                        // Every cell is then redrawn, because the add cell and the tip labels
                        // depend on the list size.
                        pictures.remove(holder.getBindingAdapterPosition());
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Runs on a worker thread. An empty tag, a null storage, or a path the vault does not know
     * each end with a toast posted to the UI thread. A decoded bitmap is set only if the holder's
     * tag still equals the path read at the start, so a holder recycled for another photo keeps
     * its new image. Vault exceptions are swallowed and leave the cell unchanged.
     */
    private void loadThumbnailAsync(int position, AddPictureViewHolder holder) {
        try {
            final String path = (String) holder.photoView.getTag();
            if (TextUtils.isEmpty(path)) {
                activity.runOnUiThread(() -> Toast.makeText(activity, "This file is not exist.", Toast.LENGTH_SHORT).show());
                return;
            }
            FileSecureImage newImage = storage == null ? null : (FileSecureImage) storage.getImageByPath(path);
            if (newImage == null) {
                activity.runOnUiThread(() -> Toast.makeText(activity, "This image is not exist.", Toast.LENGTH_SHORT).show());
                return;
            }
            final Bitmap bitmap = newImage.decodeBitmap(path, 900, 600);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (path.equals(holder.photoView.getTag()))
                        holder.photoView.setImageBitmap(bitmap);
                }
            });

        } catch (SecureSpaceException e) {
            e.getMessage();
        } catch (SecureFileException e) {
            e.printStackTrace();
            e.getMessage();
        }
    }

    @Override
    public int getItemCount() {
        // Example while editable: 0 photos give 1 cell (the add cell), 1 photo gives 2 (photo plus
        // add cell), and 2 or more give 2 (only the first two photos). When not editable, every
        // photo is shown and there is no add cell.
        if (!editable)
            return pictures.size();
        if (pictures.size() > 1) {
            return 2;
        } else {
            return pictures.size() + 1;
        }
    }

    public void addPicture(PictureItem picture) {
        // Does not notify the adapter; the caller must refresh the view after adding.
        pictures.add(picture);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        notifyDataSetChanged();
    }

    public void clearPictures() {
        if (pictures != null) {
            pictures.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Same as clearPictures but without a notify, for callers that refresh the view themselves
     * later.
     */
    public void clearPicturesQuietly() {
        if (pictures != null) {
            pictures.clear();
        }
    }

    public List<PictureItem> getPictures() {
        return pictures;
    }

    /**
     * 申请相机权限，并启动相机
     */
    public void requestPermissionsAndCapture(final int type) {
        // If any of write storage, read storage or camera is denied, all three are requested;
        // otherwise the camera starts at once. onCanceled and an onDenied code of 0 still start
        // the camera. Any other denial code calls this method again, which checks the permissions
        // again and may prompt once more.
        if (PermissionRequester.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                || PermissionRequester.checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                || PermissionRequester.checkPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            VaultUtils.markPermissionRequest(activity);
            PermissionRequester.requestPermissions(activity, new PermissionRequester.PermissionCallback() {
                @Override
                public void onGranted() {

                }

                @Override
                public void onCanceled() {
                    startCameraActivity(type);
                }

                @Override
                public void onDenied(int errcode) {
                    if (errcode == 0)
                        startCameraActivity(type);
                    else
                        requestPermissionsAndCapture(type);
                }
            }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);

        } else {
            startCameraActivity(type);
        }
    }

    /**
     * 启动相机组件，拍摄照片
     *
     * @param type 图片类型
     */
    public final void startCameraActivity(int type) {
        // The result comes back to the host activity's onActivityResult with request code 103.
        // picture_type carries the side (1 front, 2 back) chosen in onBindViewHolder.
        CameraActivityBase.openCamera(ThisApplication.getInstance());

        VaultUtils.markPermissionRequest(activity);
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.setAction("com.pi.common.intent.action.commentAddPhoto");
        intent.putExtra("camera_type", 2);
        intent.putExtra("picture_type", type);
        activity.startActivityForResult(intent, 103);
    }
}
