/*
 * Shows one image file full screen and tapping it navigates back. onCreate takes the file path
 * from the "orgfilepath" argument. onCreateView sets the window's fullscreen flag and decodes the
 * file through BitmapCrypt.decodePlain, bounded by the display size. onDestroyView recycles the
 * bitmap, deletes the file at that path and clears the fullscreen flag. Each file is therefore
 * shown once and removed when the preview's view goes away.
 */
package com.galtevex.android.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.Navigation;

import app.crypto.bitmap.BitmapCrypt;
import app.util.VaultUtils;

import com.galtevex.android.R;
import com.galtevex.media.crypto.CryptoMediaException;

import java.io.File;

/**
 * Allow user to preview a picture.
 */
public class PreviewFragment extends Fragment {
    /**
     * Used both as the log tag and as the two name arguments given to VaultUtils.ContextThread.
     */
    public final String tag = "PreviewFragment";

    // data source
    public String filePath; // filePath
    public ImageView imageView;
    public FragmentActivity callback;
    /**
     * Held on the fragment so onDestroyView can recycle the decoded pixels and drop the reference.
     */
    public Bitmap bitmap = null;

    /**
     * The View parameter is unused; it exists so the method matches View.OnClickListener and can
     * be passed as this::goBack.
     */
    private void goBack(View view) {
        Navigation.findNavController(getView()).navigateUp();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must be a FragmentActivity, or this cast throws ClassCastException
        // when the fragment attaches.
        callback = (FragmentActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new VaultUtils.ContextThread(getActivity(), tag, tag).start();
        Bundle args = getArguments();
        // With no arguments filePath stays null, so onCreateView shows an empty ImageView and
        // onDestroyView deletes nothing.
        if (args == null)
            return;

        this.filePath = args.getString("orgfilepath");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // setup view
        final View rootView = inflater.inflate(R.layout.fragment_preview, container, false);
        final WindowManager windowManager = getActivity().getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        // The display's pixel width and height are passed to decodePlain as the target size for
        // the decoded image.
        windowManager.getDefaultDisplay().getMetrics(metrics);
        this.imageView = rootView.findViewById(R.id.image);
        this.imageView.setOnClickListener(this::goBack);
        // decode image from file
        if (null != this.filePath) {
            try {
                this.bitmap = BitmapCrypt.decodePlain(this.filePath, metrics.widthPixels, metrics.heightPixels);
            } catch (CryptoMediaException e) {
                // A decode failure is only logged; bitmap stays null and the image view is left
                // empty.
                Log.e(tag, "Failed to decode image", e);
            }

            if (null != this.bitmap) {
                this.imageView.setImageBitmap(bitmap);
            }
        }

        return rootView;

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (null != this.bitmap) {
            this.bitmap.recycle();
            this.bitmap = null;
        }

        // The file is deleted and filePath cleared, so if this fragment's view is created again
        // nothing is decoded or shown.
        if (null != this.filePath) {
            File file = new File(filePath);
            if (file.exists())
                file.delete();

            this.filePath = null;
        }

        WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
        // Only the fullscreen bit is cleared; the window's other flags are kept as they were.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().setAttributes(attrs);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
