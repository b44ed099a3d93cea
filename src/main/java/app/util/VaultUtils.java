/*
 * Static helpers for the app's secure vault. They look up the current SecureVault through
 * CacheManager, encrypt strings and bytes with the vault's key or a given key plus URL-safe
 * Base64, and copy, rename and re-encrypt files. They also cover small UI and system tasks: the
 * keyboard, full-screen mode, a date picker, storage permission prompts and which launcher
 * component is enabled. Each vault lookup calls CacheManager.getInstance() before
 * CacheManager.getCache() and turns a SecureSpaceException into null or false. The only static
 * state is lastPermissionTime, written by markPermissionRequest and read by isPermissionRecent.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.icu.util.Calendar;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;

import app.account.edit.StringCallback;
import app.image.CacheManager;
import app.permission.PermissionRequester;
import app.vault.SecureVault;
import app.vault.VaultManager;

import com.galtevex.android.activity.LandingActivity;
import com.galtevex.crypto.CryptoHelper;
import com.galtevex.media.storage.SecureSpaceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;

public class VaultUtils {
    /**
     * Uptime in milliseconds of the last storage permission request, or 0 when none is recent.
     * isPermissionRecent writes 0 back once the mark has expired.
     */
    public static long lastPermissionTime = 0;

    public static SecureVault requireVault() {
        VaultManager cache = null;
        try {
            CacheManager.getInstance();
            cache = CacheManager.getCache();
        } catch (SecureSpaceException e) {
            // A SecureSpaceException from the cache is treated as having no vault, so callers get
            // null instead of an exception.
            return null;
        }
        return cache.getCurrentVault();
    }

    public static SecureVault getVault(boolean fingerprint) {
        SecureVault vault = findVault();
        return vault;
    }

    /**
     * Unlike requireVault, this also returns null when the cache itself is null, and it logs the
     * exception before returning null.
     */
    public static SecureVault findVault() {
        SecureVault vault = null;
        try {
            CacheManager.getInstance();
            VaultManager cache = CacheManager.getCache();
            if (cache == null) {
                return null;
            }
            vault = cache.getCurrentVault();
            if (vault == null) {
                return null;
            }
        } catch (SecureSpaceException e) {
            e.printStackTrace();
            return null;
        }

        return vault;
    }

    /**
     * Equals or both empty boolean.
     *
     * @param text1 the text 1
     * @param text2 the text 2
     * @return the boolean
     */
    public static boolean equalsOrBothEmpty(String text1, String text2) {
        // Null and "" count as equal here, so ("", null) is true. A non-empty text1 needs an exact
        // match, so ("a", null) is false.
        if (TextUtils.isEmpty(text1)) {
            if (TextUtils.isEmpty(text2)) {
                return true;
            } else {
                return false;
            }
        }
        return text1.equals(text2);
    }

    /**
     * Sets fullscreen.
     *
     * @param activity the activity
     */
    public static void setFullscreen(Activity activity) {
        //hide nav bar
        int uiOptions = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT ?
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE
                : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // On KitKat and later, the immersive flag keeps the navigation bar hidden while the user
        // interacts. Older versions get only the hide flag, which the system clears on the next
        // touch.
        activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    /**
     * Hide keyboard.
     *
     * @param activity the activity
     * @param view     the view
     */
    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view only supplies the window token. A flags value of 0 hides the keyboard however
        // it was shown.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isVaultOpen() {
        SecureVault vault = null;
        try {
            CacheManager.getInstance();
            vault = CacheManager.getCache().getCurrentVault();
        } catch (SecureSpaceException e) {
            e.printStackTrace();
            return false;
        }

        if (vault == null) {
            return false;
        }

        return vault.isEmpty();
    }

    public static boolean isCurrentVault(SecureVault vault) {
        SecureVault currentVault = null;

        try {
            CacheManager.getInstance();
            VaultManager cache = CacheManager.getCache();
            if (cache == null) {
                return false;
            }
            currentVault = cache.getCurrentVault();
            if (currentVault == null) {
                return false;
            }
        } catch (SecureSpaceException e) {
            e.printStackTrace();
            return false;
        }
        // Compares object identity rather than equals, so only the exact instance the cache holds
        // as current matches.
        return vault == currentVault;
    }

    public static String getVaultDirectory() {
        String selectedPath = null;

        SecureVault vault = null;
        try {
            CacheManager.getInstance();
            vault = CacheManager.getCache().getCurrentVault();
        } catch (SecureSpaceException e) {
        }

        if (vault != null) {
            try {
                // For example, a root named "main" gives "main/" with Android's separator. The
                // result is null when there is no vault or its name can't be read.
                selectedPath = vault.getRootName() + File.separator;
            } catch (SecureSpaceException e) {
                e.printStackTrace();
            }
        }

        return selectedPath;
    }

    public static String getSecuredPath(Context context, String path) {
        String externalDir = FileUtils.getExternalDir(context).getAbsolutePath();
        // Rebases a path onto the app's external files directory, starting from its ".secured"
        // segment. A path already under that directory gives null.
        if (path.contains(externalDir)) {
            return null;
        }
        int startIndex = path.indexOf(".secured");
        // A missing ".secured" (-1), or one at index 0, gives null.
        if (startIndex <= 0) {
            return null;
        }
        String secured = path.substring(startIndex);

        // Example: with external dir "/sdcard/Android/data/pkg/files" and path
        // "/sdcard/old/.secured/a/b.jpg", the result is
        // "/sdcard/Android/data/pkg/files/.secured/a/b.jpg". The separator is added only when the
        // dir lacks a trailing one.
        if (externalDir.endsWith(File.separator))
            return externalDir + secured;
        else
            return externalDir + File.separator + secured;
    }

    public static void requestStoragePermission(final Context context, final String... permissions) {
        // Prompts only when either the write or the read storage permission is denied. The prompt
        // itself asks for whatever permissions were passed in.
        if (PermissionRequester.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED ||
                PermissionRequester.checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            // Records the time of this request for isPermissionRecent.
            markPermissionRequest(context);
            PermissionRequester.requestPermissions(context, new PermissionRequester.PermissionCallback() {
                @Override
                public void onGranted() {}
                @Override
                public void onDenied(int info) {
                    // A denial with info 0 ends the prompting. Any other denial calls this method
                    // again, so it keeps asking until the user grants, cancels or denies with 0.
                    if(info == 0) {
                        return;
                    }
                    requestStoragePermission(context, permissions);
                }
                @Override
                public void onCanceled() {
                }
            }, permissions);
        }
    }

    public static void markPermissionRequest(Context context) {
        lastPermissionTime = SystemClock.uptimeMillis();
    }

    public static boolean isPermissionRecent() {
        if (lastPermissionTime == 0) {
            return false;
        }
        // Returns true only within 10 seconds of markPermissionRequest, measured in uptime, which
        // does not count deep sleep. Once the mark is older, it is cleared so later calls return
        // false straight away.
        if (SystemClock.uptimeMillis() - lastPermissionTime > 10000) {
            lastPermissionTime = 0;
            return false;
        }
        return true;
    }

    public static boolean copyFile(File srcFile, File destFile) {
        if (srcFile == null || destFile == null ||
                !srcFile.exists() || !srcFile.isFile() ||
                !srcFile.canRead()) {
            return false;
        }

        // An existing destination is deleted and recreated empty before copying, so its old
        // contents are gone even if the copy then fails.
        if (destFile.exists()) {
            destFile.delete();
        }
        try {
            destFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(srcFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            // Copies from offset 0 for the source's length as measured at the time of this call.
            source.transferTo(0, source.size(), destination);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (source != null) {
                    source.close();
                }
                if (destination != null) {
                    destination.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public static boolean renameFile(String sourceFileName, String destFileName) {
        File sourceFile = new File(sourceFileName);
        File destFile = new File(destFileName);
        // Returns File.renameTo's result, which is false when the rename did not happen.
        return sourceFile.renameTo(destFile);
    }

    public static void showDatePicker(Context context, String value, StringCallback listener) {
        String[] params = null;
        int yy = 0, mm = 0, dd = 0;
        if (!TextUtils.isEmpty(value)) {
            // Expects year-month-day with a 1-based month, the same form onDateSet writes.
            // Calendar months are 0-based, hence the minus one.
            params = value.split("-");
            if (params.length == 3) {
                yy = Integer.parseInt(params[0]);
                mm = Integer.parseInt(params[1]) - 1;
                dd = Integer.parseInt(params[2]);
            }
        }

        Calendar c = Calendar.getInstance();
        // yy stays 0 unless the value split into exactly three parts, so any other input opens the
        // picker on today.
        if (!TextUtils.isEmpty(value) && yy > 0) {
            c.set(yy,mm,dd);
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                // The month is shifted back to 1-based and nothing is zero-padded, so single-digit
                // months and days stay one digit.
                String date_selected = String.valueOf(selectedyear + "-" + (selectedmonth + 1) + "-" + selectedday);
                listener.onValueReady(date_selected);
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    public static void openLanding(Context context) {
        Intent intent = new Intent(context, LandingActivity.class);
        // CLEAR_TOP means that if a landing instance is already in the task, the activities above
        // it are closed instead of a new one being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Crypt string.
     *
     * @param crypt      the crypt
     * @param plainInput the plain input
     * @return the string
     */
    public static String cryptString(boolean crypt, String plainInput) {
        // The result is null for empty or null input or when there is no current vault. It is also
        // null when a SecureSpaceException is thrown, since outputString is still unset then.
        if (TextUtils.isEmpty(plainInput)) {
            return null;
        }

        String outputString = null;
        try {
            SecureVault selectedSpace = requireVault();
            if (selectedSpace == null) {
                return null;
            }
            if (crypt) {
                // The text is turned into bytes with the platform default charset, and decryption
                // rebuilds the string with that same default.
                byte[] encrptedBytes = selectedSpace.cryptData(true, plainInput.getBytes());
                outputString = Base64Util.encode(encrptedBytes);

            } else {
                // Decryption expects text made by the crypt branch: URL-safe, unpadded Base64 of
                // the ciphertext.
                byte[] encrptedBytes = Base64Util.decode(plainInput);
                encrptedBytes = selectedSpace.cryptData(false, encrptedBytes);
                outputString = new String(encrptedBytes);
            }
        } catch (SecureSpaceException e) {
        }
        return outputString;
    }

    /**
     * Crypt byte [ ].
     *
     * @param crypt   the crypt
     * @param path    the bytes to crypt
     * @param keyByte the key byte
     * @return the byte [ ]
     * @throws SecureSpaceException if the key is missing or crypting fails
     */
    public static byte[] crypt(boolean crypt, byte[] path, byte[] keyByte) throws SecureSpaceException {
        if (keyByte == null) {
            throw new SecureSpaceException("Key not loaded", null);
        }

        // Locking on the key array serializes calls that share the same array instance. Separate
        // arrays with equal bytes do not block each other.
        synchronized (keyByte) {
            try {
                return CryptoHelper.crypt(crypt, keyByte, path);
            } catch (Exception e) {
                e.printStackTrace();
                // Every failure is rewrapped as SecureSpaceException carrying the underlying cause
                // when there is one, so callers handle a single type.
                throw new SecureSpaceException("put file failed", e.getCause() != null ? e.getCause() : e);
            }
        }
    }

    /**
     * Same round trip as cryptString but with a caller-supplied key. A null key makes crypt throw,
     * which ends in a null result.
     */
    public static String cryptWithKey(boolean crypt, String plainInput, byte[] keyBytes) {
        if (TextUtils.isEmpty(plainInput)) {
            return null;
        }

        String outputString = null;
        try {
            if (crypt) {
                byte[] encryptedBytes = crypt(true, plainInput.getBytes(), keyBytes);
                outputString = Base64Util.encode(encryptedBytes);

            } else {
                byte[] encryptedBytes = Base64Util.decode(plainInput);
                encryptedBytes = crypt(false, encryptedBytes, keyBytes);
                outputString = new String(encryptedBytes);
            }
        } catch (SecureSpaceException e) {
        }
        return outputString;
    }

    public static boolean encryptFileInPlace(final Context context, String actualPath, byte[] passwordBytes) {
        try {
            CacheManager.getInstance();
            SecureVault selectedSpace = CacheManager.getCache().getCurrentVault();

            if (selectedSpace == null) {
                return false;
            }

            // Example: for "/a/b/photo.jpg", fileName is "photo.jpg" and tempPath is
            // "/a/b/tmp_photo.jpg", a sibling in the same folder.
            String fileName = actualPath.substring(actualPath.lastIndexOf(File.separator) + 1);
            String tempFileName = "tmp_" + fileName;
            String tempPath = actualPath.substring(0, actualPath.length() - fileName.length()) + tempFileName;
            if (TextUtils.isEmpty(tempPath)) {
                return false;
            }

            // Pass the file through a temp copy with the vault key, then back to its path with the given key.
            String actualName = selectedSpace.encryptFile(context, selectedSpace.getKeyBytes(), actualPath, tempPath, false);
            // The second pass reads from the path the first pass returned and writes back over
            // actualPath using passwordBytes.
            selectedSpace.encryptFile(context, passwordBytes, actualName, actualPath, true);

            // Deletes the intermediate copy once the file is back at actualPath.
            File tempFile = new File(tempPath);
            if (tempFile.exists()) {
                tempFile.delete();
            }
        } catch (SecureSpaceException ioe) {
            ioe.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Gets media duration.
     *
     * @param path the path
     * @return the media duration
     */
    public static long getMediaDuration(String path) {
        long duration = 0;
        // A null or empty path gives 0, and so does a file whose opening or preparing throws
        // IOException.
        if (path == null || path.isEmpty()) {
            return duration;
        }
        MediaPlayer mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(path);
            mPlayer.prepare();
            // getDuration reports milliseconds as an int, which is widened here to long.
            duration =  mPlayer.getDuration();
            mPlayer.stop();
            mPlayer.reset();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // release runs on every path, so the player's native resources are freed even after an
            // IOException.
            mPlayer.release();
        }
        return duration;
    }

    public static void setLauncherIcon(Context context,int type) {
        // Types above 3 are ignored. Type 2 enables only the first component, type 3 only the
        // second, and any other value up to 3 disables both.
        if(type>3) {
            return;
        }
        try {
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            ComponentName componentName = new ComponentName(context.getPackageName(), "com.galtevex.android.activity.StartActivityshow");
            int change1 = type==2? PackageManager.COMPONENT_ENABLED_STATE_ENABLED: PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            // Writes only when the state differs. DONT_KILL_APP keeps the running app alive while
            // the component state changes.
            if (packageManager.getComponentEnabledSetting(componentName) != change1) {
                packageManager.setComponentEnabledSetting(componentName, change1, PackageManager.DONT_KILL_APP);
            }

            componentName = new ComponentName(context.getPackageName(), "com.galtevex.compass.CompassActivityshow");
            int change2 = type==3? PackageManager.COMPONENT_ENABLED_STATE_ENABLED:PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            if (packageManager.getComponentEnabledSetting(componentName) != change2) {
                packageManager.setComponentEnabledSetting(componentName, change2, PackageManager.DONT_KILL_APP);
            }

        }catch (Exception e){
        }

    }

    public static class ContextThread extends Thread{
        public Context context;

        public WeakReference<Context> contextRef;

        public String path;

        public String name;


        public ContextThread(Context context, String path,String name){
            this.context = context;
            this.path = path;
            this.name = name;

            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public void run() {
        }
    }
}
