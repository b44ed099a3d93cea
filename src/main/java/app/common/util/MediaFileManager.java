/*
 * Handles the app's image files: it saves bitmaps as compressed files, writes EXIF tags, registers
 * files in the media store, maps content URIs back to files, deletes or empties files and folders,
 * picks cache and external directories, and builds file names from timestamps and ids. Saving
 * follows a fixed order: build a timestamp name, make the folder, compress to disk, then edit EXIF
 * on the written file, with a media store row added last for camera shots. Several methods read
 * BaseApplication.context, which must be set before they run.
 */
package app.common.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import app.base.BaseApplication;
import app.imagecache.TiltSupport;
import app.res.ids.StringIds;
import com.velvovex.common.image.cache.ImageType.PiImageType;
import com.velvovex.common.util.CommonSetting;
import com.velvovex.common.util.NativeUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

public class MediaFileManager {

    /**
     * Path of the last image that savePicameraImage finished writing; null until one succeeds.
     */
    public static String lastSavedPath = null;

    /**
     * Errors while opening or writing are printed, not thrown; only an IOException from the close
     * in the finally block reaches the caller.
     */
    public static void writeBytes(byte[] data, File f) throws IOException
    {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            out.write(data);
            out.flush();
            out.close();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally {
            if (out != null)
                out.close();
        }
    }

    public static String insertImageToGallery(Context context, File file)
    {
        String savedImageURL = null;
        // insertImage stores its own copy of the image and returns that copy's URI as text, or
        // null if the insert fails; the source file is deleted only when this call returns
        // normally.
        try {
            savedImageURL = MediaStore.Images.Media
                    .insertImage(
                            context.getContentResolver(),
                            file.getAbsolutePath(),
                            file.getName(),
                            null
                    );

            file.delete();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Ask the media scanner to pick up the file

        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                .fromFile(new File(file.getPath()))));

        return savedImageURL;
    }

    /**
     * Saves the bitmap as a JPEG under DCIM/Camera and adds it to the media store.
     *
     * @return absolute path of the saved image, or null on failure
     */
    public final static String saveCameraImage(Context context, Bitmap data, int rotation,
                                               long captureDate) {
        // The folder sits inside the app's external files folder and is created when missing; the
        // name is IMG_ plus the capture time as yyyyMMdd_HHmmss.
        String title = buildTimestampName("IMG_%s", captureDate);

        File dirs = new File(MediaFileManager.getExternalFilesDirectory(context) + File.separator + Environment.DIRECTORY_DCIM, "Camera");

        if(!dirs.exists()){
            dirs.mkdirs();
        }
        File file = new File(dirs, addFileExtension(title));

        try {
            // Compression must come first because ExifInterface edits an existing file, and the
            // media store row comes last so that its _size reads the final length; an IOException
            // from this block returns null.
            NativeUtil.compressBitmap(data, 100, file.getAbsolutePath(), true);
            writeExifOrientation(file, rotation);

            MediaFileManager.addToMediaStore(file, title, rotation, captureDate);

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return file.getAbsolutePath();
    }

    public final static void savePicameraImage(Context context, long captureDate, Bitmap bitmap, int rotation, boolean recycle, boolean saveOriginal) throws IOException {
        // Uses the same timestamp naming with a PIC_ prefix, writes into a fixed Pictures
        // subfolder, and compresses at quality 95.
        String title = buildTimestampName("PIC_%s", captureDate);
        String dirName = "Pancamera";

        File picturesDirectory = MediaFileManager.getPictureSubdir(context, dirName);
        File file = new File(picturesDirectory, addFileExtension(title));

        NativeUtil.compressBitmap(bitmap, 95, file.getAbsolutePath(), true);

        writeExifMake(file);

        // Set only after the compress and EXIF steps succeed; an IOException from either
        // propagates, leaving lastSavedPath unchanged and the bitmap not recycled.
        MediaFileManager.lastSavedPath = file.getAbsolutePath();

        if (recycle)
            bitmap.recycle();
    }

    /**
     * Only exactly 90, 180 or 270 selects a rotate constant; any other value, such as -90 or 360,
     * writes the normal orientation.
     */
    public static void writeExifOrientation(File file, int rotation) throws IOException {
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());

        if (rotation == 90) {
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
        } else if (rotation == 180) {
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_180));
        } else if (rotation == 270) {
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_270));
        } else {
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_NORMAL));
        }
        exif.saveAttributes();
    }

    public static void writeExifMake(File file) throws IOException {
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // Writes the app name as the camera make; needs BaseApplication.context.
        exif.setAttribute(ExifInterface.TAG_MAKE, BaseApplication.context.getResources().getString(StringIds.appName));
        exif.saveAttributes();
    }

    /**
     * 把照片添加到媒体库
     */
    public static void addToMediaStore(File file, String title, int rotation, long captureDate) {
        // Stores the same capture time in two units: DATE_ADDED and DATE_MODIFIED take seconds and
        // DATE_TAKEN takes milliseconds, so a captureDate of 12345 gives 12 and 12345.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, title);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title);
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "Taken with Picamera.");
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, captureDate / 1000);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, captureDate);
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, captureDate / 1000);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, rotation);
        values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());

        // The bucket is the parent folder: BUCKET_ID is the hash of its lower-cased path and the
        // display name is its lower-cased name, so a file in .../DCIM/Camera is listed under
        // camera.
        File parent = file.getParentFile();
        String path = parent.toString().toLowerCase();
        String name = parent.getName().toLowerCase();
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
        values.put("_size", file.length());

        // Uses the application context, not the caller's; nothing is inserted when there is no
        // resolver, and the URI of the new row is discarded.
        ContentResolver resolver = BaseApplication.context.getContentResolver();
        if (resolver != null)
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Reads the DATA column of the URI's first row; an empty column, a cursor with no rows, or a
     * URI that can't become a file gives null.
     */
    public static File getFileFromUri(Activity activity, Uri localUri) {
        File file = null;

        Cursor c = null;
        try {
            c = activity.managedQuery(localUri,
                    new String[]{MediaStore.Images.ImageColumns.DATA},
                    null, null, null);

            if (c != null) {
                int index = c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);

                c.moveToFirst();
                String path = c.getString(index);
                if (!StringUtil.isEmpty(path)) {
                    file = new File(path);
                }
                return file;
            } else {
                // Without a cursor the URI must be a file URI; java.io.File rejects any other
                // scheme, and the catch then returns null.
                URI u = new URI(localUri.toString());
                file = new File(u);
            }
        } catch (Exception ex) {
            // The uri could not be resolved to a file
            return file;
        }

        try {
            if (file.exists())
                return file;
        } catch (Exception ex) {
            // Skipped; the file is returned as it is
        }

        return file;
    }

    /**
     * Deletes every regular file below path, recursing into subfolders, but keeps path and all
     * subfolders; a missing path, a non-folder or a null listing returns at once.
     */
    public static void clearDirectory(String path) {
        File file = new File(path);

        if (false == file.exists()) {
            return;
        }

        if (false == file.isDirectory()) {
            return;
        }

        String tempList[] = file.list();

        if (tempList == null)
            return;

        File temp = null;

        for (int i = 0; i < tempList.length; i++) {
            if (path.endsWith(File.separator))
                temp = new File(path + tempList[i]);
            else
                temp = new File(path + File.separator + tempList[i]);

            if (temp.isFile())
                temp.delete();
            if (temp.isDirectory()) {
                clearDirectory(path + "/" + tempList[i]);
                clearDirectorySafe(path + "/" + tempList[i]);
            }
        }
    }

    /**
     * Prints any runtime exception instead of throwing it, for example a SecurityException.
     */
    public static void clearDirectorySafe(String path) {
        try {
            clearDirectory(path);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With keepDirectory true, regular files are deleted except .config, .preview and .thumbnail,
     * and folders stay: a folder holding a.jpg, .config and .preview loses only a.jpg. With it
     * false, every file is deleted, and each folder, dir included, is removed once it is empty.
     */
    public static void cleanDirectory(File dir, boolean keepDirectory) {
        if (dir == null)
            return;
        if (!dir.exists())
            return;
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            String name = file.getName();
            // A kept .preview or .thumbnail file falls through to the last branch, where listFiles
            // on a plain file returns null, so the recursive call returns without deleting it.
            if (file.isFile() && !name.contentEquals(".config") && !name.contentEquals(".preview") && !name.contentEquals(".thumbnail"))
                file.delete();
            else if (name.contentEquals(".config")) {
                if (keepDirectory == false)
                    file.delete();
            } else if (keepDirectory == false && file.isFile())
                file.delete();
            else
                cleanDirectory(file, keepDirectory);
        }

        if ((keepDirectory == false) && (!dir.isFile()) && dir.listFiles().length == 0)
            dir.delete();
    }

    /**
     * Return codes: -1 for a null path, -2 when nothing exists there, -3 when the path is not a
     * regular file (such as a folder), -4 when delete fails, and 0 on success.
     */
    public static int deleteFileByPath(String path){
        if(path == null){
            return -1;
        }

        File file = new File(path);
        if(!file.exists()){
            return -2;
        }
        if(!file.isFile()){
            return -3;
        }
        if(!file.getAbsoluteFile().delete()){
            return -4;
        }

        return 0;
    }

    /**
     * From Q on, returns the number of rows deleted for that _id, or zero when none match. Earlier
     * versions treat the uri's path as a file path, ignore id and return deleteFileByPath's codes.
     * -1 covers both a null uri and a RecoverableSecurityException.
     */
    public static int deleteMediaUri(Context context, Uri uri, long id){
        if(uri == null){
            return -1;
        }

        // Android Q and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            try {
                int n = context.getContentResolver().delete(uri, "_id=?",
                        new String[]{String.valueOf(id)});

                return n;
            } catch (RecoverableSecurityException e) {
                e.printStackTrace();
                return -1;
            }
        }else{
            File file = new File(uri.getPath());
            if(!file.exists()){
                return -2;
            }
            if(!file.isFile()){
                return -3;
            }
            if(!file.getAbsoluteFile().delete()){
                return -4;
            }

            return 0;
        }

    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (StringUtil.isEmpty(state))
            return false;

        return StringUtil.equals(state, Environment.MEDIA_MOUNTED);
    }

    /**
     * Any state other than the four accepted below, for example MEDIA_MOUNTED_READ_ONLY or
     * MEDIA_SHARED, gives false; the state is logged first.
     */
    public static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        LogUtils.logInfo("sdcard", "storageState:" + state);

        if (StringUtil.isEmpty(state))
            return true;

        if (StringUtil.equals(state, Environment.MEDIA_BAD_REMOVAL))
            return true;

        if (StringUtil.equals(state, Environment.MEDIA_REMOVED))
            return true;

        if (StringUtil.equals(state, Environment.MEDIA_MOUNTED))
            return true;

        return false;
    }

    public static String addFileExtension(String name) {
        return name + CommonSetting.fileExtension;
    }

    /**
     * Creates the folder when it is missing. The .nomedia marker, which hides the folder from
     * media scanning, is added only at that point and only when resloveable is true; a null flag
     * throws when unboxed.
     */
    public static File getCacheSubdir(String part, Boolean resloveable) {
        File dir = MediaFileManager.getCacheDirectory(BaseApplication.context, part);
        if (!dir.exists()) {
            dir.mkdirs();
            if (resloveable) {
                try {
                    File f = new File(dir, ".nomedia");
                    f.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return dir;
    }

    /**
     * Returns the given sub path inside the external cache directory,
     * or inside the internal cache when external storage is unavailable.
     *
     * @param part sub path below the cache directory
     */
    public static File getCacheDirectory(Context context, String part) {
        // Falls back to the internal cache when the external cache folder is null, or when storage
        // is unmounted and counts as removable; unmounted storage that is not removable keeps the
        // external path.
        File appCacheDir = getExternalCacheDirectory(context);

        String final2ndDir = "";
        boolean hasExternalStorage = true;
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState) && isExternalStorageRemovableCompat()) {
            hasExternalStorage = false;
        }
        if (!hasExternalStorage || appCacheDir == null) {
            // use the app internal cache
            final2ndDir = context.getCacheDir().getPath();
        } else {
            final2ndDir = appCacheDir.getPath();
        }
        // A part with a leading separator, like PathConfig's /pi/pic/, produces a doubled
        // separator, which java.io.File collapses.
        File targetCacheDir = new File(final2ndDir + File.separator + part);
        return targetCacheDir;
    }

    public static File getExternalCacheDirectory(Context context) {
        // getExternalCacheDir is null when shared storage is unavailable; on older platforms the
        // path is built under the external files folder instead.
        if (TiltSupport.hasExternalCacheDirApi()) {
            return context.getExternalCacheDir();
        } else {
            String dataDir = "/Android/data/" + context.getPackageName() + "/cache/";
            return new File(getExternalFilesDirectory(context).getPath() + dataDir);
        }
    }

    public static File getExternalFilesDirectory(Context context) {
        return context.getExternalFilesDir(null);
    }

    /**
     * Uses the GETCAI pattern, so 7 and 1000 give 7_1000.
     */
    public static String getCaiFileName(long userId, long captureDate) {
        return MediaFileManager.buildNameByType(PiImageType.GETCAI, userId, captureDate);
    }

    /**
     * temp holds one %s, which is filled with the yyyyMMdd_HHmmss text, so IMG_%s becomes IMG_
     * followed by that text.
     */
    public static String buildTimestampName(String temp, long timestamp) {
        String timeText = DateUtil.formatTimestamp(timestamp);
        return StringUtil.format(temp, timeText);
    }

    /**
     * A missing or non-numeric tag, the normal orientation, mirrored or transposed orientations,
     * and an unreadable file all give 0.
     */
    public static int readExifRotation(String filepath)
    {
        int degrees = 0;

        try {
            ExifInterface exif = new ExifInterface(filepath);

            String orientationString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if ( StringUtil.isNumeric(orientationString)) {
                int orientation = Integer.valueOf(orientationString);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degrees = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degrees = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degrees = 270;
                        break;
                }
            }

        } catch (IOException io) {
            io.printStackTrace();
        }

        return degrees;
    }

    /**
     * For 7 and 1000, AVATAR gives a_7_1000, PICAMERA gives p7_1000, and the last two cases give
     * 7_1000. Any other type returns null, and a null type throws NullPointerException from the
     * switch.
     */
    public static String buildNameByType(PiImageType type, long senderId, long timestamp) {
        String result = null;

        switch (type) {

            case AVATAR:
                result = StringUtil.format("a_%d_%d", senderId, timestamp);
                break;

            case PICAMERA:
                result = StringUtil.format("p%d_%d", senderId, timestamp);
                break;

            case TRIIM_PIC:
                result = StringUtil.format("%d_%d", senderId, timestamp);
                break;

            case GETCAI:
                result = StringUtil.format("%d_%d", senderId, timestamp);
                break;
        }

        return result;
    }

    public static String buildPicameraName(long userId, long captureDate) {
        return buildNameByType(PiImageType.PICAMERA, userId, captureDate);
    }

    public static File getPictureSubdir(Context context, String dirName) {
        String subdir = StringUtil.format("%s/%s/", Environment.DIRECTORY_PICTURES, dirName);
        File picturesDirectory = new File(getExternalFilesDirectory(context), subdir);

        if (!picturesDirectory.exists()) {
            picturesDirectory.mkdirs();
        }

        return picturesDirectory;
    }

    /**
     * userId 5 gives a_111_5, or 111_5 when cmType matches the checked value, because buildIdName
     * puts its second id first.
     */
    public static String buildAvatarName(long userId) {
        if(CommonSetting.cmType != CommonSetting.CmType.TRIIM) {
            return buildNameByType(PiImageType.AVATAR, 111, userId);
        } else {
            return buildIdName(userId, 111);
        }
    }

    /**
     * 5 and 111 give 111_5, while 5 with zero or a negative idSecond gives just 5.
     */
    public static String buildIdName(long idFirst, long idSecond) {
        String title = null;
        if (idSecond > 0) {
            title = StringUtil.format("%d_%d", idSecond, idFirst);
        } else {
            title = StringUtil.format("%d", idFirst);
        }
        return title;
    }

    public static String buildTriimPicName(long sendId, long timestamp) {
        return buildNameByType(PiImageType.TRIIM_PIC, sendId, timestamp);
    }

    /**
     * Without the platform query, storage counts as removable, so getCacheDirectory uses the
     * internal cache whenever storage is unmounted.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean isExternalStorageRemovableCompat() {
        if (TiltSupport.hasRemovableStorageApi()) {
            return Environment.isExternalStorageRemovable();
        }
        return true;
    }
}
