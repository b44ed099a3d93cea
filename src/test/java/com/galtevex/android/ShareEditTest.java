/*
 * Robolectric tests for the crop-and-filter editor started when another app shares a picture.
 * picture writes a 400x300 JPEG, share finds the activity declared for ACTION_SEND of image/jpeg
 * and builds the editor with that intent, and openEditor waits until the crop highlight exists.
 * The tests rotate, drag the crop corner, choose a filter and save, then check the file named by
 * MediaFileManager.lastSavedPath. The @Before step resets that path, the image caches and the blur
 * mode, so no test sees another's state.
 */
package com.galtevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import app.base.BaseApplication;
import app.common.util.MediaFileManager;
import app.filter2.WarmFilter;
import app.shutter.BlurEffect;

import com.galtevex.camera.image.glcrop.CropImageGlActivity;
import com.velvovex.common.image.glcrop.HighlightView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import photo.tiltshift.ui.PhotoCropView;

/**
 * A picture shared to the app from another one opens the editor. GLES20 is a fake under
 * Robolectric: the filtered save is driven through the GL view's renderer by hand and its JPEG
 * holds no drawn pixels, so that test checks what reaches the save, not the filter's pixels.
 */
public class ShareEditTest extends AppTest {

    @Before
    public void caches() {
        // Clearing the path means a file saved by an earlier test cannot satisfy this test's
        // checks.
        MediaFileManager.lastSavedPath = null;
        app.imagecache.CacheManager.releaseCaches();
        BlurEffect.setMode(0);
    }

    /** Another app's 400x300 JPEG: its left half black, its right half blue. */
    static Uri picture() throws Exception {
        Bitmap scene = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.BLUE);
        // A default Paint is opaque black, so this fills the left 200 columns.
        new Canvas(scene).drawRect(0, 0, 200, 300, new Paint());
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "shared.jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            scene.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return Uri.fromFile(file);
    }

    /** Sends the stream as another app shares it; the system starts the activity that takes it. */
    static Activity share(Uri stream) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, stream);
        // Asks the package manager which activity declares a filter for this send, as the system
        // would. The test fails here if none does.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0).activityInfo;
        send.setComponent(new ComponentName(info.packageName, info.name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup drives the activity through create, start and resume with the send intent.
        return Robolectric.buildActivity(CropImageGlActivity.class, send).setup().get();
    }

    static CropImageGlActivity openEditor() throws Exception {
        CropImageGlActivity editor = (CropImageGlActivity) share(picture());
        assertFalse(editor.isFinishing());
        // The crop highlight is set only after the picture has loaded, which happens
        // asynchronously.
        waitUntil(() -> editor.cropHighlight != null);
        return editor;
    }

    static void drag(PhotoCropView view, float x, float y, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        // Down, move and up share one timestamp. The gesture starts at (x, y) and ends offset by
        // (dx, dy).
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void aSharedPictureIsRotatedCroppedAndSavedAsAJpegOfThatSize() throws Exception {
        CropImageGlActivity editor = openEditor();
        assertSame(editor.workBitmap, editor.photoView.bitmapDisplayed.getBitmap());
        assertEquals(400, editor.workBitmap.getWidth());
        assertEquals(300, editor.workBitmap.getHeight());

        HighlightView first = editor.cropHighlight;
        editor.findViewById(R.id.rotate_button).performClick();
        // Rotating replaces the highlight, so the test waits for a new instance.
        waitUntil(() -> editor.cropHighlight != first);
        assertEquals(300, editor.workBitmap.getWidth());
        // After the turn the picture is 300x400, and the default square crop of 300 is centred
        // vertically: (400 - 300) / 2 = 50, giving 50 to 350.
        assertEquals(new Rect(0, 50, 300, 350), editor.cropHighlight.getCropRect());
        Rect corner = editor.cropHighlight.drawRect;
        // Drags the bottom-right corner inward by a sixth of the highlight's size, which shrinks
        // the crop below 300.
        drag(editor.photoView, corner.right, corner.bottom, -corner.width() / 6f, -corner.height() / 6f);
        Rect crop = editor.cropHighlight.getCropRect();
        // The expected side is the smaller crop side rounded down to even, so 251 gives 250. The
        // saved JPEG must be a square of that side.
        int side = Math.min(crop.width(), crop.height()) / 2 * 2;
        assertTrue(side < 300);

        editor.findViewById(R.id.save_button).performClick();
        waitUntil(editor::isFinishing);
        File saved = new File(MediaFileManager.lastSavedPath);
        assertEquals("Pancamera", saved.getParentFile().getName());
        Bitmap jpeg = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(side, jpeg.getWidth());
        assertEquals(side, jpeg.getHeight());
        // Turned clockwise, the picture's black left half is on top.
        assertTrue(dark(jpeg.getPixel(side / 2, 2)) && !dark(jpeg.getPixel(side / 2, side - 3)));
    }

    @Test
    public void withAFilterChosenTheGlViewRendersTheSave() throws Exception {
        CropImageGlActivity editor = openEditor();
        ((ViewGroup) editor.filterSelector.getChildAt(0)).getChildAt(2).performClick();
        waitUntil(() -> editor.mode == 1);
        WarmFilter warm = (WarmFilter) editor.filters.get(2);
        assertSame(warm, editor.filterView.getFilter());

        // Robolectric runs no GL thread, so the surface callbacks are called by hand. The 300x300
        // surface sets the width of the saved picture.
        editor.filterView.onSurfaceCreated(null, null);
        editor.filterView.onSurfaceChanged(null, 300, 300);
        editor.findViewById(R.id.save_button).performClick();
        // Drawing a frame after the save is requested performs the save. A non-zero programId
        // shows the filter's shader program was built.
        editor.filterView.onDrawFrame(null);
        assertNotEquals(0, warm.programId);
        File saved = new File(MediaFileManager.lastSavedPath);
        assertEquals(300, BitmapFactory.decodeFile(saved.getPath()).getWidth());
        waitUntil(editor::isFinishing);
        // The camera manager's bitmap keeps the 300-pixel width of the filtered save.
        assertEquals(300, BaseApplication.getCameraManager().bitmap.getWidth());
    }

    @Test
    public void aSaveTappedWhileTheFilterPanelFlipsOpenLeavesTheNextSaveWorking() throws Exception {
        CropImageGlActivity editor = openEditor();
        ((ViewGroup) editor.filterSelector.getChildAt(0)).getChildAt(2).performClick();
        // The save is tapped before the filter panel has finished opening. The later save must
        // still render and finish the editor.
        editor.findViewById(R.id.save_button).performClick();
        waitUntil(() -> editor.mode == 1);

        editor.filterView.onSurfaceCreated(null, null);
        editor.filterView.onSurfaceChanged(null, 300, 300);
        editor.findViewById(R.id.save_button).performClick();
        editor.filterView.onDrawFrame(null);
        waitUntil(editor::isFinishing);
    }

    @Test
    public void aSendWhoseStreamCannotBeReadFinishes() {
        // A content URI no provider answers cannot be read, and the editor finishes at once.
        Activity editor = share(Uri.parse("content://com.example.sender/images/1"));
        assertTrue(editor.isFinishing());
    }
}
