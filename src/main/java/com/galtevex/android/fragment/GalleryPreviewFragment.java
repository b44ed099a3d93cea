/*
 * Shows a horizontally paged gallery of previews, with a blurred copy of the settled item filling
 * the background and a seek bar that follows the scrolled item. The view setup connects the scroll
 * listener and the seek bar to refreshPreview. refreshPreview decodes the settled item's preview
 * in a task posted to the gallery view and cross-fades it in. previewCache and currentPosition
 * carry the previous background and position from one call to the next. Leaving the view deletes
 * the vault's temporary preview files and clears the fullscreen flag that setup set.
 */
package com.galtevex.android.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.util.LogUtils;
import app.accounts.PreviewAdapter;
import app.image.CacheManager;
import app.crypto.bitmap.BitmapCrypt;
import app.vault.SecureVault;
import app.util.BlurUtil;
import app.util.VaultUtils;

import com.galtevex.android.R;
import com.galtevex.media.crypto.CryptoMediaException;
import com.galtevex.media.storage.SecureSpaceException;
import com.ryan.rv_gallery.GalleryRecyclerView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class GalleryPreviewFragment extends Fragment implements GalleryRecyclerView.OnItemClickListener, PreviewAdapter.Listener {
    /**
     * Item shown first, taken from the "posion" argument; it stays 0 when the fragment has no
     * arguments.
     */
    public int position;
    /**
     * Holds only the key "key_pre_draw", which stores the last blurred background; that drawable
     * is the starting layer of the next fade.
     */
    public Map<String, Drawable> previewCache = new HashMap<>();
    public GalleryRecyclerView recyclerView;
    /**
     * Position whose preview is currently the background. It starts at -1 so the first refresh is
     * not treated as unchanged.
     */
    public int currentPosition = -1;
    public LinearLayout container;
    public SeekBar seekBar;

    @Override
    public void onItemClick(View view, int itemPosition) {
        // A tap on any item turns the gallery's autoplay off.
        this.recyclerView.autoPlay(false);
    }

    // Deletes the temporary preview files of the current vault.
    public final void clearPreviewCache() {
        try {
            CacheManager.getInstance();
            SecureVault currentVault = CacheManager.getCache().getCurrentVault();
            // With no open vault there is no preview folder to clean.
            if (currentVault == null) {
                return;
            }
            // Only the entries directly inside the .tmppreview folder under the vault's path key
            // are deleted; the folder itself is kept and nothing is recursed into.
            File file = new File(currentVault.getPathKey() + File.separator + ".tmppreview");
            if (file.exists()) {
                File[] listFiles = file.listFiles();
                if (listFiles != null && listFiles.length > 0) {
                    for (File delete : listFiles) {
                        // The boolean result is not checked, so a failed delete is not reported
                        // and the loop continues.
                        delete.delete();
                    }
                }
            }
        } catch (SecureSpaceException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the background with a blurred copy of the preview at the gallery's scrolled
     * position. Unless forceUpdate is true, it does nothing when that position already equals
     * currentPosition, e.g. a scroll that settles back on item 4 while 4 is shown. The decode and
     * fade run in a task posted to the gallery view, so they happen later on the UI thread using
     * the position captured now.
     */
    public void refreshPreview(final boolean forceUpdate) {
        PreviewAdapter adapter = (PreviewAdapter) this.recyclerView.getAdapter();
        final int scrolledPosition = this.recyclerView.getScrolledPosition();
        final boolean unchanged = scrolledPosition == this.currentPosition && !forceUpdate;
        if (adapter != null && this.recyclerView != null && !unchanged) {
            this.recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    // getResources below needs an attached fragment, and the fragment may have
                    // been detached before the posted task runs.
                    if (!isAdded()) {
                        return;
                    }
                    // A null path from the adapter means the item has no preview, so the
                    // background stays.
                    String previewPath = ((PreviewAdapter) recyclerView.getAdapter()).getPreviewPath(scrolledPosition);
                    if (previewPath == null) {
                        return;
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // First pass reads only the image's width and height into options, without
                    // allocating pixels; those sizes are then passed to decodePlain.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(previewPath, options);
                    int height = options.outHeight;
                    int width = options.outWidth;
                    Bitmap bitmap = null;
                    try {
                        // A CryptoMediaException is printed and leaves bitmap null.
                        bitmap = BitmapCrypt.decodePlain(previewPath, width, height);
                    } catch (CryptoMediaException e) {
                        e.printStackTrace();
                    }
                    // A preview that cannot be decoded leaves the background as it is.
                    if (bitmap == null) {
                        return;
                    }
                    // Cross-fade the blurred background from the previous preview to the new one.
                    Drawable bitmapDrawable = new BitmapDrawable(getResources(), BlurUtil.blurBitmap(recyclerView.getContext(), bitmap, 15.0f));
                    Drawable[] drawableArr = new Drawable[2];
                    // The first layer is the previous background from previewCache. On the very
                    // first refresh there is none, so both layers are the new drawable and the
                    // fade shows no visible change.
                    drawableArr[0] = (Drawable) previewCache.get("key_pre_draw") == null ? bitmapDrawable : (Drawable) previewCache.get("key_pre_draw");
                    drawableArr[1] = bitmapDrawable;
                    TransitionDrawable transitionDrawable = new TransitionDrawable(drawableArr);
                    container.setBackground(transitionDrawable);
                    // Fades from the first layer to the second over 500 ms.
                    transitionDrawable.startTransition(500);
                    // Storing this drawable lets the next refresh fade out of it. currentPosition
                    // is only updated here, so a failed decode keeps the old position and a later
                    // idle scroll tries again.
                    previewCache.put("key_pre_draw", bitmapDrawable);
                    currentPosition = scrolledPosition;
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        new VaultUtils.ContextThread(getActivity(), "GalleryPreviewFragment", "GalleryPreviewFragment").start();
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Bundle.getInt returns 0 when the "posion" key is absent.
            this.position = arguments.getInt("posion");
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        // Sets the window's fullscreen flag (1024, FLAG_FULLSCREEN); onDestroyView clears the same
        // bit.
        getActivity().getWindow().setFlags(1024, 1024);
        View inflate = layoutInflater.inflate(R.layout.fragment_gallerypreview, viewGroup, false);
        this.recyclerView = inflate.findViewById(R.id.rv_list);
        // The cast requires the gallery's parent in this layout to be a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.recyclerView.getLayoutParams();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The gallery gets 88% of the display height, e.g. a 2000 px display gives (int)(2000 ×
        // 0.88) = 1760 px.
        layoutParams.height = (int) (((double) displayMetrics.heightPixels) * 0.88d);
        this.recyclerView.setLayoutParams(layoutParams);
        this.container = inflate.findViewById(R.id.rl_container);
        this.seekBar = inflate.findViewById(R.id.seekBar);
        inflate.findViewById(R.id.back_button).setOnClickListener(view -> Navigation.findNavController(view).navigateUp());
        PreviewAdapter previewAdapter = new PreviewAdapter(getActivity(), getContext());
        previewAdapter.setListener(this);
        // The seek bar range covers the item positions, from 0 to the last index.
        this.seekBar.setMax(previewAdapter.getItemCount() - 1);
        // Orientation 0 is horizontal, and the layout is not reversed.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), 0, false));
        this.recyclerView.setAdapter(previewAdapter);
        // Configures the gallery library with autoplay off and the start item taken from position;
        // setUp comes last, after all parameters are set.
        this.recyclerView.initFlingSpeed(9000).initPageParams(0, 40).setAnimFactor(0.1f).setAnimType(0).setOnItemClickListener(this).autoPlay(false).intervalTime(3000).initPosition(this.position).setUp();
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // State 0 is SCROLL_STATE_IDLE, so the background and seek bar update only once a
                // scroll has settled, not during it.
                if (newState == 0) {
                    refreshPreview(false);
                    // This setProgress call also triggers onProgressChanged below, which asks the
                    // gallery to scroll to the position it already shows.
                    GalleryPreviewFragment.this.seekBar.setProgress(GalleryPreviewFragment.this.recyclerView.getScrolledPosition());
                }
            }
        });
        // Sets the first background for the start item. Because currentPosition is still -1, this
        // call is not skipped as unchanged.
        refreshPreview(false);
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so this runs for drags and for programmatic setProgress
                // alike; each progress value is used as an item index.
                recyclerView.smoothScrollToPosition(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return inflate;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.logError("MainActivity_TAG", "GalleryPreviewFragment onDestroy()");
        if (this.recyclerView != null) {
            // Releases the gallery library's resources, but only when the view was created.
            this.recyclerView.release();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearPreviewCache();
        WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
        // -1025 equals ~1024, so the AND clears only the fullscreen bit set in onCreateView and
        // keeps every other window flag.
        attributes.flags &= -1025;
        getActivity().getWindow().setAttributes(attributes);
    }
}
