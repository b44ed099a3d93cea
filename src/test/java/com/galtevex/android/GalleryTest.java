/*
 * Exercises the gallery tab under Robolectric against a fake device image store. Before each test,
 * DeviceImages is registered as the "media" provider holding three solid-colour JPEGs, and the
 * image loaders' static caches are cleared. openGallery creates a vault and switches to the tab,
 * and importImages picks cells of the import grid and hides them into the vault. grid, cell and
 * shown read the gallery's RecyclerView and the bitmaps its cells display. The tests then check
 * the vault's .baseview, .preview and .thumbnail folders, what remains on or arrives at the
 * device, preview copies, the carousel, deletion, export, back handling and scrolling.
 */
package com.galtevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageLoaders;
import app.util.VaultUtils;
import app.vault.SecureVault;

import com.galtevex.android.activity.MainActivity;
import com.galtevex.android.fragment.GalleryFragment;
import com.galtevex.android.fragment.GalleryPreviewFragment;
import com.galtevex.android.fragment.ImportFragment;
import com.galtevex.android.fragment.PreviewFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The gallery tab: import, preview, carousel, delete, export and selection mode. */
public class GalleryTest extends AppTest {

    /**
     * The device's MediaStore.Images: one row per JPEG file. It serves no thumbnails: decoding one
     * (ContentResolver.loadThumbnail: ImageDecoder.nCreate on a file descriptor) on the image
     * loader's worker threads, Robolectric's native runtime uses another thread's JNIEnv
     * (-Xcheck:jni: "Using JNIEnv in the wrong thread") and now and then aborts the JVM ("Class not
     * found: java/nio/FloatBuffer").
     */
    public static class DeviceImages extends ContentProvider {
        /**
         * files and names share their ids. Both are LinkedHashMaps, so query returns rows in the
         * order they were added.
         */
        final Map<Long, File> files = new LinkedHashMap<>();
        final Map<Long, String> names = new LinkedHashMap<>();
        /**
         * Ids start at 1 and only grow, so the setup photos get 1 to 3 and the first insert gets
         * 4, which the export test reads with device.files.get(4L).
         */
        long nextId = 1;

        Uri add(String name, File file) {
            names.put(nextId, name);
            files.put(nextId, file);
            // The id is appended to EXTERNAL_CONTENT_URI and incremented only after use.
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, nextId++);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query returns all rows with just _id and _display_name; the projection,
            // selection and sort are ignored.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_display_name"});
            for (long id : files.keySet()) {
                cursor.addRow(new Object[] {id, names.get(id)});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // An insert maps the id about to be used to a cache file such as device-4.jpg. The
            // file is created only when it is opened for writing.
            return add(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME),
                    new File(RuntimeEnvironment.getApplication().getCacheDir(), "device-" + nextId + ".jpg"));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            long id = ContentUris.parseId(uri);
            names.remove(id);
            // Removes the row and reports 1 only if the id was present. The file on disk is left
            // in place.
            return files.remove(id) == null ? 0 : 1;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Nothing is changed; the result only reports whether the id exists.
            return files.containsKey(ContentUris.parseId(uri)) ? 1 : 0;
        }

        @Override
        public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
            // Thumbnail requests carry ContentResolver.EXTRA_SIZE and fail with
            // FileNotFoundException, while plain opens fall through to openFile.
            if (opts != null && opts.containsKey(ContentResolver.EXTRA_SIZE)) {
                throw new FileNotFoundException("no thumbnail");
            }
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode string is parsed into ParcelFileDescriptor flags, so reads and writes both
            // go to the file mapped to the id.
            return ParcelFileDescriptor.open(files.get(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /**
     * The provider registered for the current test. Tests read its files map to see which images
     * left the device or arrived on it.
     */
    DeviceImages device;

    @Before
    public void resetLoaders() throws IOException {
        // The loaders and the cache are static, so they are cleared to keep one test's loaded
        // images from reaching the next test.
        ImageLoaders.galleryLoader = null;
        ImageLoaders.previewLoader = null;
        ImageLoaders.imageCache = null;
        // Registers DeviceImages under the "media" authority, which MediaStore URIs use.
        device = Robolectric.setupContentProvider(DeviceImages.class, "media");
        // Width, height and colour of each setup photo: a 640x480 red, a 300x400 green and a
        // 200x200 blue JPEG, with ids 1 to 3.
        int[][] pictures = {{640, 480, Color.RED}, {300, 400, Color.GREEN}, {200, 200, Color.BLUE}};
        for (int i = 0; i < pictures.length; i++) {
            device.add("photo" + i + ".jpg", jpeg("photo" + i, pictures[i][0], pictures[i][1], pictures[i][2]));
        }
    }

    static File jpeg(String name, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid colour lets the preview test check a pixel's red and green channels.
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Unlocked main screen on the gallery tab. */
    static MainActivity openGallery() throws Exception {
        MainActivity main = createVaultAndOpenMain("123456").get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.gallery_Screen);
        waitUntil(() -> screen(main) instanceof GalleryFragment);
        return main;
    }

    /** Imports the device images at the given places of the import grid, then goes back. */
    static GalleryFragment importImages(MainActivity main, int... positions) throws Exception {
        main.findViewById(R.id.action_import).performClick();
        waitUntil(() -> screen(main) instanceof ImportFragment);
        ImportFragment importer = (ImportFragment) screen(main);
        GridView grid = main.findViewById(R.id.grid);
        waitUntil(() -> grid.getChildCount() > 0);
        for (int position : positions) {
            // Clicking a cell selects it in the import grid; the position is passed as the item id
            // as well.
            grid.performItemClick(grid.getChildAt(position), position, position);
        }
        // action_hide moves the selected images into the vault, and importer.selecting turning
        // false marks the end of that step.
        main.findViewById(R.id.action_hide).performClick();
        waitUntil(() -> !importer.selecting);
        main.findViewById(R.id.navigation_bar_button_back).performClick();
        waitUntil(() -> screen(main) instanceof GalleryFragment);
        return (GalleryFragment) screen(main);
    }

    static File vaultDir(String name) {
        // Folders such as .baseview, .preview, .thumbnail and .tmppreview are looked up under the
        // vault's path key.
        return new File(VaultUtils.requireVault().getPathKey(), name);
    }

    /** The gallery grid once it shows the given number of cells, laid out. */
    static RecyclerView grid(MainActivity main, int cells) throws Exception {
        RecyclerView grid = main.findViewById(R.id.recycler_pictureview);
        // Waits for both the expected child count and a finished layout, so that cell positions
        // are settled.
        waitUntil(() -> grid.getChildCount() == cells && !grid.isLayoutRequested());
        return grid;
    }

    static View cell(RecyclerView grid, int position) {
        // Usable only for a position that is laid out; otherwise findViewHolderForAdapterPosition
        // gives null.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    static Bitmap shown(View view) {
        Drawable drawable = ((ImageView) view.findViewById(R.id.image)).getDrawable();
        // Null while the cell has no image; otherwise the drawable is cast to BitmapDrawable.
        return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
    }

    /** Selection mode with the cells at the given places ticked. */
    static void select(MainActivity main, RecyclerView grid, int... positions) throws Exception {
        // action_edit enters selection mode. Layout is awaited so that the cells clicked next are
        // bound.
        main.findViewById(R.id.action_edit).performClick();
        waitUntil(() -> !grid.isLayoutRequested());
        for (int position : positions) {
            cell(grid, position).performClick();
        }
    }

    @Test
    public void importedPhotosShowInTheGridAndLeaveTheDevice() throws Exception {
        MainActivity main = openGallery();
        GalleryFragment gallery = importImages(main, 0, 1);

        assertEquals(2, gallery.adapter.getItemCount());
        RecyclerView grid = grid(main, 2);
        waitUntil(() -> shown(cell(grid, 0)) != null && shown(cell(grid, 1)) != null);
        // Only id 3 is left on the device, because the two imported rows were deleted from the
        // provider.
        assertEquals(Collections.singleton(3L), device.files.keySet());
        File[] stored = vaultDir(".baseview").listFiles();
        assertEquals(2, stored.length);
        for (File file : stored) {
            // The first three bytes of each stored file must differ from the JPEG start FF D8 FF,
            // so no stored file is a plain JPEG.
            byte[] head = Arrays.copyOf(Files.readAllBytes(file.toPath()), 3);
            assertFalse(Arrays.equals(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}, head));
        }
        // Each import also leaves one preview file and one thumbnail file.
        assertEquals(2, vaultDir(".preview").list().length);
        assertEquals(2, vaultDir(".thumbnail").list().length);
    }

    @Test
    public void anImportThatEndsWhileTheAppIsPausedLeavesTheImportScreenUsable() throws Exception {
        ActivityController<MainActivity> controller = createVaultAndOpenMain("123456");
        MainActivity main = controller.get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.gallery_Screen);
        waitUntil(() -> screen(main) instanceof GalleryFragment);
        main.findViewById(R.id.action_import).performClick();
        waitUntil(() -> screen(main) instanceof ImportFragment);
        ImportFragment importer = (ImportFragment) screen(main);
        GridView grid = main.findViewById(R.id.grid);
        waitUntil(() -> grid.getChildCount() > 0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        main.findViewById(R.id.action_hide).performClick();
        // The import's work is done; its end waits on the main looper and runs while paused.
        CountDownLatch imported = new CountDownLatch(1);
        // The latch is queued on AsyncTask's serial executor behind the import's work, so its
        // countdown means that work has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(imported::countDown);
        assertTrue(imported.await(30, TimeUnit.SECONDS));
        // Pausing before idling the looper makes the import's completion run while the activity is
        // paused.
        controller.pause();
        ShadowLooper.idleMainLooper();
        controller.resume();
        ShadowLooper.idleMainLooper();

        // After resume, the progress bar is hidden and the grid still accepts selections.
        assertEquals(View.GONE, main.findViewById(R.id.import_progressbar).getVisibility());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(importer.items.get(0).isSelected());
    }

    @Test
    public void aTapShowsThePhotoDecryptedAndLeavingRemovesItsCopy() throws Exception {
        MainActivity main = openGallery();
        importImages(main, 0);
        cell(grid(main, 1), 0).performClick();
        waitUntil(() -> screen(main) instanceof PreviewFragment);

        // The preview shows a decrypted copy at filePath, which must exist while the preview is
        // shown.
        File copy = new File(((PreviewFragment) screen(main)).filePath);
        assertTrue(copy.exists());
        View image = screen(main).getView().findViewById(R.id.image);
        Bitmap bitmap = shown(screen(main).getView());
        // Photo 0 is 640x480, so 4 x height equals 3 x width at whatever scale the preview
        // decodes.
        assertEquals(4 * bitmap.getHeight(), 3 * bitmap.getWidth());
        // Pixel (10, 10) must read red above 240 and green below 16, which leaves room for JPEG
        // error.
        assertTrue(Color.red(bitmap.getPixel(10, 10)) > 240 && Color.green(bitmap.getPixel(10, 10)) < 16);
        // Tapping the image leaves the preview, and its copy must be gone once the gallery is
        // back.
        image.performClick();
        waitUntil(() -> screen(main) instanceof GalleryFragment);
        assertFalse(copy.exists());
    }

    /**
     * Under Robolectric the blur itself is a no-op (RenderScript's native calls do nothing), so only
     * the background's arrival is seen.
     */
    @Test
    public void aLongPressOpensTheCarouselAtThatPhoto() throws Exception {
        MainActivity main = openGallery();
        importImages(main, 0, 1, 2);
        cell(grid(main, 3), 1).performLongClick();
        waitUntil(() -> screen(main) instanceof GalleryPreviewFragment);

        GalleryPreviewFragment carousel = (GalleryPreviewFragment) screen(main);
        // After a long press on cell 1, the carousel's current and scrolled positions are 1, and
        // the seek bar's maximum is 2 for three photos.
        waitUntil(() -> carousel.recyclerView.getChildCount() > 0 && carousel.currentPosition == 1);
        assertEquals(1, carousel.recyclerView.getScrolledPosition());
        assertEquals(2, carousel.seekBar.getMax());
        assertTrue(carousel.container.getBackground() instanceof TransitionDrawable);
        carousel.getView().findViewById(R.id.back_button).performClick();
        waitUntil(() -> screen(main) instanceof GalleryFragment);
        // Leaving the carousel empties .tmppreview.
        assertEquals(0, vaultDir(".tmppreview").list().length);
    }

    @Test
    public void selectedPhotosAreDeletedAfterConfirming() throws Exception {
        MainActivity main = openGallery();
        GalleryFragment gallery = importImages(main, 0, 1, 2);
        RecyclerView grid = grid(main, 3);
        // The middle photo's path is kept to check that it moves to index 0 once the photos on
        // either side are deleted.
        String kept = VaultUtils.requireVault().get(1).getPath();
        select(main, grid, 0, 2);
        main.findViewById(R.id.action_delete).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message is the plural text for 2 items.
        assertEquals(main.getResources().getQuantityString(R.plurals.prompt_delete_items, 2, 2),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // button1 confirms. The adapter leaving selection mode marks the delete as done.
        dialog.findViewById(R.id.button1).performClick();
        waitUntil(() -> !gallery.adapter.isSelectionMode());
        assertEquals(1, gallery.adapter.getItemCount());
        assertEquals(kept, VaultUtils.requireVault().get(0).getPath());
        // Only the kept photo's files remain in each folder.
        assertEquals(1, vaultDir(".baseview").list().length);
        assertEquals(1, vaultDir(".preview").list().length);
        assertEquals(1, vaultDir(".thumbnail").list().length);
    }

    @Test
    public void aSelectedPhotoIsExportedToTheDevicePictures() throws Exception {
        MainActivity main = openGallery();
        GalleryFragment gallery = importImages(main, 0);
        select(main, grid(main, 1), 0);
        main.findViewById(R.id.action_export).performClick();
        // The export dialog is confirmed with button1.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        waitUntil(() -> !gallery.adapter.isSelectionMode());

        // Export moves the photo out. The gallery and .baseview end up empty, and device id 4
        // holds the full 640x480 image.
        assertEquals(0, gallery.adapter.getItemCount());
        assertEquals(0, vaultDir(".baseview").list().length);
        Bitmap exported = BitmapFactory.decodeFile(device.files.get(4L).getPath());
        assertEquals(640, exported.getWidth());
        assertEquals(480, exported.getHeight());
        // The app's external safebox folder keeps no file after the export.
        assertEquals(0, new File(main.getExternalFilesDir(null), "safebox").list().length);
    }

    @Test
    public void backLeavesSelectionModeBeforeLeavingTheTab() throws Exception {
        MainActivity main = openGallery();
        GalleryFragment gallery = (GalleryFragment) screen(main);
        main.findViewById(R.id.action_edit).performClick();
        assertTrue(gallery.adapter.isSelectionMode());

        // The first back press only leaves selection mode: the same fragment stays on screen and
        // the import action is visible again.
        main.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(gallery.adapter.isSelectionMode());
        assertSame(gallery, screen(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.action_import).getVisibility());
        // A second back press leaves the tab.
        main.getOnBackPressedDispatcher().onBackPressed();
        waitUntil(() -> !(screen(main) instanceof GalleryFragment));
    }

    @Test
    public void reTappingTheTabScrollsTheGridToTheTop() throws Exception {
        // Eight tall photos join the three, 11 in all, so the grid is taller than its view and can
        // scroll.
        for (int i = 0; i < 8; i++) {
            device.add("tall" + i + ".jpg", jpeg("tall" + i, 100, 400, Color.GRAY));
        }
        MainActivity main = openGallery();
        importImages(main, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        RecyclerView grid = main.findViewById(R.id.recycler_pictureview);
        waitUntil(() -> grid.getChildCount() > 0);
        // Scrolls down 2000 px; a positive offset confirms that the grid moved.
        grid.scrollBy(0, 2000);
        assertTrue(grid.computeVerticalScrollOffset() > 0);

        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.gallery_Screen);
        // Selecting the current tab again scrolls the grid back to offset 0.
        waitUntil(() -> grid.computeVerticalScrollOffset() == 0);
    }

    /**
     * A delete nulls each photo's slot at once and closes the gaps only when the vault runs its
     * pending list (clearAll); the grid redrawn meanwhile shows the slot empty.
     */
    @Test
    public void aRemovedSlotShowsEmptyUntilThePendingListIsApplied() throws Exception {
        MainActivity main = openGallery();
        GalleryFragment gallery = importImages(main, 0, 1, 2);
        RecyclerView grid = grid(main, 3);
        SecureVault vault = VaultUtils.requireVault();
        String first = vault.get(0).getPath();
        String second = vault.get(1).getPath();

        // Removes the third photo, slot 2, which stays null until clearAll runs.
        vault.remove(2);
        gallery.adapter.notifyDataSetChanged();
        waitUntil(() -> !grid.isLayoutRequested() && shown(cell(grid, 0)) != null);
        // Cell 2 is still bound but shows no bitmap.
        assertNull(shown(cell(grid, 2)));
        vault.clearAll();
        // clearAll closes the gap: two entries remain, with the first two paths unchanged at 0 and
        // 1.
        assertEquals(2, vault.getCount());
        assertEquals(first, vault.get(0).getPath());
        assertEquals(second, vault.get(1).getPath());
    }
}
