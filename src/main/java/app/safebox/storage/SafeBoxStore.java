/*
 * Keeps a password-protected media store in one root directory on disk. The root holds a config
 * line with a wrapped master key and a scrypt password hash, plus hidden folders for encrypted
 * originals (.baseview), previews, thumbnails, voice files and credentials photos. An existing
 * root is opened by the File constructor, which reads the config and moves stray files into
 * .baseview; unlock then recovers the master key. The other constructors create a new root with a
 * fresh key. The entries list mirrors .baseview and is exposed newest-first; removals and imports
 * change the disk at once, but their list changes are queued as PendingTasks and applied by
 * clearAll.
 */
package app.safebox.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.text.TextUtils;

import app.common.util.BitmapUtils;
import app.common.util.MediaFileManager;
import app.common.util.StringUtil;
import app.crypto.bitmap.BitmapCrypt;
import app.util.Base64Util;
import app.util.FileUtils;
import app.util.VaultUtils;
import app.vault.SecureImage;
import app.vault.SecureVault;
import app.vault.VaultListener;

import com.galtevex.crypto.CryptoApiException;
import com.galtevex.crypto.CryptoHelper;
import com.galtevex.crypto.FileCrypto;
import com.lambdaworks.crypto.SCryptUtil;
import com.galtevex.media.storage.SecureSpaceException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * Only entries and pendingTasks are ever locked, each on its own monitor; every other field is
 * read and written without synchronization.
 */
public class SafeBoxStore implements SecureVault, FileKeyProvider {

    /**
     * Raw 16-byte master key. It is null until a creating constructor generates it or unlock
     * decrypts it, and the methods that check it throw SecureSpaceException while it is null.
     */
    public byte[] key;
    /**
     * Master key encrypted under a key derived from the password; this is the first field of the
     * config line.
     */
    public byte[] encryptedKey;
    /**
     * scrypt hash string that forms the second config field; isValidName checks passwords against
     * it.
     */
    public String passwordHash;
    public String rootPath;
    public File baseViewDir;
    /**
     * Password from the first constructor, the last successful unlock or renameImage.
     */
    public String password;
    public File previewDir;
    public File thumbnailDir;
    public File tmpPreviewDir;
    public File credentialsDir;
    public File voiceDir;
    public File tmpVoiceDir;
    /**
     * Base64 of the salt handed out by addListener; verifyOrUnlock consumes it once.
     */
    public String challenge;
    public String configPath;
    /**
     * Size passed to the bitmap decode helpers, so pictures are sampled down before they are
     * shrunk further.
     */
    public final int targetSize = 1224;
    /**
     * Types 1 and 2 use the getOldKey derivation and 3 and 4 use getKey; unlock turns 1 into 3 and
     * 2 into 4.
     */
    public String keyType = null;

    /**
     * Returns rootPath, the absolute directory from which initPaths derives every subfolder.
     */
    @Override
    public String getPathKey() {
        return rootPath;
    }

    /**
     * Returns the key field itself, so callers share the live array, which is null before unlock.
     */
    @Override
    public byte[] getKey() {
        return key;
    }

    /**
     * Same array as getKey.
     */
    @Override
    public byte[] getKeyBytes() {
        return key;
    }

    /**
     * Returns the stored password string, not a directory; the root path comes from getPathKey.
     */
    @Override
    public String getRootPath() {
        return password;
    }

    /**
     * Writes a copy of the file named by password through FileCrypto.Audio_crypt, into .voice when
     * encodeVoice is true and into .tmpvoice otherwise, and returns the copy's absolute path. An
     * empty path, a missing file or a directory gives null, as does a result of -1; the source
     * file is left in place.
     */
    @Override
    public String createRoot(Context context, String password, boolean encodeVoice) {
        if (key == null) {
            throw new SecureSpaceException("Key not loaded", null);
        }

        if (TextUtils.isEmpty(password)) {
            return null;
        }

        String encryptedPath = null;
        File file = new File(password);
        if (file.exists() && file.isFile()) {

            try {
                if (encodeVoice) {
                    encryptedPath = voiceFile(file).getAbsolutePath();
                } else {
                    encryptedPath = tmpVoiceFile(file).getAbsolutePath();
                }
                File target = new File(encryptedPath);
                // A same-named file already in the target folder is deleted first, so the crypt
                // writes a fresh output.
                if (target.exists()) {
                    target.delete();
                }

                long ret = FileCrypto.Audio_crypt(context, key, file, target, encodeVoice);
                if (ret == -1) {
                    return null;
                }
            } catch (Exception e) {
                // The failure is logged, replaced by its cause when there is one, and rethrown as
                // SecureSpaceException, which must be unchecked since this method declares no
                // throws. Most methods below repeat this pattern.
                e.printStackTrace();
                Throwable scrambledException = e;
                if (e.getCause() != null) {
                    scrambledException = e.getCause();
                }

                throw new SecureSpaceException("put file failed", scrambledException);
            }
        }
        return encryptedPath;
    }

    /**
     * Makes sure dir exists as a directory, replacing a plain file of the same name, and returns a
     * path inside it built from the name of file alone; the parent of file is ignored. For
     * example, /x/a.jpg and /r/.preview give /r/.preview/a.jpg. The returned file itself is not
     * created.
     */
    public static File resolveIn(File file, File dir) {
        if (dir.exists()) {
            // if the directory path is taken by a plain file
            if (!dir.isDirectory()) {
                // remove it
                if (!dir.delete()) {
                    throw new SecureSpaceException("Remove same named preview directory file failed: " + dir, null);
                }
                // make preview directory
                if (!dir.mkdirs()) {
                    throw new SecureSpaceException("Create preview directory failed: " + dir, null);
                }
            }
        } else if (!dir.mkdirs()) {
            throw new SecureSpaceException("Create preview directory failed: " + dir, null);
        }
        return new File(dir, file.getName());
    }

    /**
     * Each wrapper below maps a file to the same name in one fixed subfolder and creates that
     * folder on first use.
     */
    public final File previewFile(File sourceFile) {
        return resolveIn(sourceFile, previewDir);
    }

    public final File tmpVoiceFile(File sourceFile) {
        return resolveIn(sourceFile, tmpVoiceDir);
    }

    public final File tmpPreviewFile(File sourceFile) {
        return resolveIn(sourceFile, tmpPreviewDir);
    }

    public final File credentialsFile(File sourceFile) {
        return resolveIn(sourceFile, credentialsDir);
    }

    public final File thumbnailFile(File sourceFile) {
        return resolveIn(sourceFile, thumbnailDir);
    }

    public final File baseViewFile(File sourceFile) {
        return resolveIn(sourceFile, baseViewDir);
    }

    public final File voiceFile(File sourceFile) {
        return resolveIn(sourceFile, voiceDir);
    }


    /**
     * Builds a fresh name from FileUtils.nextUniqueId plus the source extension. With no
     * extension, the fallback ".jpg" is appended with its dot, so the id is never joined to a bare
     * suffix.
     */
    public final String newFileName(String originalPath) {
        String ext = FileUtils.getExtension(originalPath);
        if (TextUtils.isEmpty(ext)) {
            ext = ".jpg";
        }

        String fileName = FileUtils.nextUniqueId() + ext;
        return fileName;
    }

    /**
     * Creates rootName/<unique id> with any missing parents and returns its absolute path. A
     * folder that already exists is reused without error.
     */
    public final String createStorageRoot(String rootName)
            throws SecureSpaceException {
        String rootPath = new File(rootName, FileUtils.nextUniqueId()).getAbsolutePath();
        File root = new File(rootPath);
        if (!root.exists()) {
            if (!root.mkdirs()) {
                throw new SecureSpaceException("Make root storage directory failed", null);
            }
        }

        return rootPath;
    }


    /**
     * 正常的解锁密钥过程
     */
    public boolean unlock(String password) throws CryptoApiException {
        // A password that fails the scrypt check returns false before any key work, leaving
        // password and key untouched.
        if(!isValidName(password)){
            return false;
        }
        this.password = password;
        byte[] newKey = null;
        // keyType must be non-null here, as readConfig or a constructor leaves it. Types 1 and 2
        // were wrapped with the getOldKey derivation; every other value uses getKey.
        if (keyType.equalsIgnoreCase("1") || keyType.equalsIgnoreCase("2")) {
            newKey = CryptoHelper.getOldKey(password);
        } else {
            newKey = CryptoHelper.getKey(password);
        }

        // false decrypts: encryptedKey is unwrapped with the derived key to recover the master
        // key.
        key = CryptoHelper.crypt(false, newKey, encryptedKey);
        // Old types are rewrapped with getKey and written back, so the next unlock takes the
        // getKey branch. If the rewrite fails it only logs and returns false, which is ignored
        // here; unlock still succeeds with the old config kept.
        if (keyType.equalsIgnoreCase("1")) {
            rewriteConfig(password, true, key);
        } else if (keyType.equalsIgnoreCase("2")) {
            rewriteConfig(password, false, key);
        }
        // Only here and in the creating constructors does the store open; addListener refuses
        // while it is closed.
        closed = false;
        return true;
    }

    /**
     * Wraps key under getKey(password), hashes password with scrypt (N 4096, r 8, p 1) and writes
     * both to configPath. Only after the write succeeds does it update encryptedKey, passwordHash
     * and keyType (3 for isNewType, else 4). A crypto or IO failure leaves those fields as they
     * were and returns false.
     */
    public final boolean rewriteConfig(String password, boolean isNewType, byte[] key) {
        try {
            byte[] sec = CryptoHelper.crypt(true, CryptoHelper.getKey(password), key);
            String tag = SCryptUtil.scrypt(password, 4096, 8, 1);
            writeConfig(configPath, sec, tag, isNewType);
            encryptedKey = sec;
            passwordHash = tag;
            if (isNewType) {
                keyType = "3";
            } else {
                keyType = "4";
            }
            return true;
        } catch (CryptoApiException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Accepts either the challenge last returned by addListener or a real password. The == test
     * compares references, so only that same String instance matches. A match clears the
     * challenge, so it works once, and it neither checks the hash nor loads the key.
     */
    public boolean verifyOrUnlock(String password) throws CryptoApiException {
        if (password == null) {
            return false;
        }
        if (challenge == password) {
            challenge = null;
            return true;
        }
        return unlock(password);
    }

    /**
     * Set by loadEntries before it scans and cleared only by clearListing; importImage requires
     * it.
     */
    public boolean listed = false;
    /**
     * Holds the items oldest-first. A removed item becomes a null slot until clearAll drops it, so
     * slot positions stay fixed in between. Public indexes count from the newest end.
     */
    public ArrayList<SecureImage> entries = new ArrayList<SecureImage>();

    public final void loadEntries() {

        // Entries are listed once until clearListing clears the flag, so files added on disk later are
        // not picked up by calling this again.
        if (listed) {
            return;
        }
        // The flag is set before listing, so an empty or unreadable folder still counts as listed
        // and is not scanned again.
        listed = true;

        // list files
        File[] files = baseViewDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File child) {
                // exclude hidden files
                return !child.isHidden();
            }
        });

        // An empty folder returns without assigning entries. After clearListing the list therefore
        // stays null, which getCount guards against.
        if (files == null || files.length <= 0) {
            return;
        }

        // sort by modify date, oldest first
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
            }
        });

        // Leaves spare room for imports: 10 files give 200 slots and 300 files give 450.
        int capacity = Math.max(200, files.length * 3 / 2);
        entries = new ArrayList<>(capacity);

        for (File file : files) {
            // Each file is only wrapped, not decrypted, so listing cost does not depend on file
            // size.
            SecureImage entry = FileSecureImage.create(file, this);
            entries.add(entry);
        }
    }

    /**
     * Lists lazily on the first call. The count includes null slots left by remove or
     * createFromResource, because the list only shrinks in clearAll.
     */
    @Override
    public int getCount() {
        loadEntries();

        if(entries == null){
            return 0;
        }else {
            return entries.size();
        }

    }

    /**
     * Runs CryptoHelper.crypt with the master key. The flag is the direction: true encrypts, as in
     * rewriteConfig, and false decrypts, as in unlock.
     */
    @Override
    public byte[] cryptData(boolean blocked, byte[] data) {
        if (key == null) {
            throw new SecureSpaceException("Key not loaded", null);
        }

        try {
            return CryptoHelper.crypt(blocked, key, data);
        } catch (Exception e) {
            e.printStackTrace();
            Throwable scrambledException = e;
            if (e.getCause() != null) {
                scrambledException = e.getCause();
            }
            throw new SecureSpaceException("put file failed", scrambledException);
        }
    }

    // return the preview file of an original file
    @Override
    public File getEncryptedFile(File originalFile) {
        // Only the name of originalFile is used. If the preview folder cannot be prepared, the
        // failure is logged and null is returned.
        try {
            File file = previewFile(originalFile);
            return file;
        } catch (SecureSpaceException e) {
            e.printStackTrace();
        }
        return null;
    }

    // return the decoded file path
    @Override
    public String createFromResource(Context context, int index, boolean encodeVoice) {
        // index is a public, newest-first index and becomes a slot as in get; for example, with 5
        // entries index 0 is slot 4.
        int count = entries.size();
        if (index < 0 || index >= count) {
            return null;
        }
        index = count - 1 - index;
        File originalFile = ((FileSecureImage) entries.get(index)).getFile();
        File targetFile = null;
        String targetPath = null;
        try {
            // With encodeVoice true, the item is only decrypted into .tmppreview and kept, and
            // that temporary path is returned before the deletion steps.
            if (encodeVoice) {
                targetFile = tmpPreviewFile(originalFile);
                if (targetFile.exists()) {
                    targetFile.delete();
                }

                long ret = FileCrypto.crypt(context, key, originalFile, targetFile, false);
                if (ret == -1) {
                    return null;
                }

                return targetFile.getAbsolutePath();
            } else {
                // Otherwise the item is decrypted into the safeDirName folder of the external
                // directory and handed to the gallery, and the gallery's path is returned.
                File dir = new File(FileUtils.getExternalDir(context), safeDirName);
                if (!dir.exists()) {
                    dir.mkdir();
                }
                File outFile = new File(dir, originalFile.getName());
                if (outFile.exists()) {
                    outFile.delete();
                }

                long ret = FileCrypto.crypt(context, key, originalFile, outFile, false);
                if (ret == -1) {
                    return null;
                }

                targetPath = MediaFileManager.insertImageToGallery(context, outFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Throwable scrambledException = e;
            if (e.getCause() != null) {
                scrambledException = e.getCause();
            }
            throw new SecureSpaceException("put file failed", scrambledException);
        }
        // This export path moves the item out of the store. Its preview, thumbnail and encrypted
        // original are deleted and its slot is nulled, and the list removal waits for clearAll, as
        // in remove.
        File encryptedCopy = getEncryptedFile(originalFile);
        encryptedCopy.delete();

        File thumbnailCopy = getThumbnailFile(originalFile);
        thumbnailCopy.delete();
        // remove original
        originalFile.delete();
        // remove from entries
        synchronized (entries) {
            entries.set(index, null);
        }
        // add pending task to remove entry
        synchronized (pendingTasks) {
            pendingTasks.add(new RemoveEntryTask(index));
        }
        return targetPath;
    }


    /**
     * Reports true when no keyType is loaded or the type is "3"; it looks at neither entries nor
     * the disk.
     */
    @Override
    public boolean isEmpty() {
        if (keyType == null) {
            return true;
        }
        return keyType.contentEquals("3");
    }

    /**
     * Like getEncryptedFile, but resolves the name in .thumbnail.
     */
    @Override
    public File getThumbnailFile(File originalFile) {
        try {
            return thumbnailFile(originalFile);
        } catch (SecureSpaceException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stores an encrypted, downscaled copy of the picture at originalImagePath in
     * .credentials_photo under a new unique name and returns an entry for it. The entry is not
     * added to entries.
     */
    @Override
    public SecureImage getImageByName(String originalImagePath) {
        if (key == null) {
            throw new SecureSpaceException("Key not loaded", null);
        }

        File encryptedFile = null;
        Bitmap bitmapResource = null;
        Bitmap decodedBitmap = null;

        FileSecureImage entry = null;
        try {
            int i = 0;
            // Up to 10 generated names are tried. The counter is declared outside the loop, so
            // reaching 10 shows that every name was taken.
            for (; i < 10; i++) {
                String fileName = newFileName(originalImagePath);
                // credentials photo file
                encryptedFile = new File(credentialsDir, fileName);
                // if not exists, a usable file name has been found
                if (!encryptedFile.exists()) {
                    break;
                }
            }

            if (i >= 10) {
                throw new SecureSpaceException("Cannot find a usable file name", null);
            }

            entry = FileSecureImage.create(encryptedFile, this);

            // Called to create .credentials_photo before the output stream opens; the path it
            // returns is the same as encryptedFile.
            credentialsFile(encryptedFile);

            // A picture that cannot be decoded gives null, and no file is written.
            if (!StringUtil.isEmpty(originalImagePath)) {

                bitmapResource = BitmapUtils.decodeSampledPath(originalImagePath, targetSize);
                if (bitmapResource == null) {
                    return null;
                }
            }
            // Fits the picture within 900 by 600. The isRecycled checks in finally keep a bitmap
            // from being recycled twice when shrinkIfLarger hands back the same object.
            decodedBitmap = BitmapUtils.shrinkIfLarger(bitmapResource, 900, 600, true);
            // crypt image file
            BitmapCrypt.encryptBitmap(
                    key,
                    decodedBitmap,
                    95,
                    new FileOutputStream(encryptedFile));

        } catch (Exception e) {
            e.printStackTrace();
            Throwable scrambledException = e;
            if (e.getCause() != null) {
                scrambledException = e.getCause();
            }

            throw new SecureSpaceException("put file failed", scrambledException);
        } finally {

            if (bitmapResource != null && !bitmapResource.isRecycled()) {
                bitmapResource.recycle();
            }

            if (decodedBitmap != null && !decodedBitmap.isRecycled()) {
                decodedBitmap.recycle();
            }
        }
        return entry;
    }

    /**
     * Reverses the index so that 0 is the newest file: with 5 slots, index 0 reads slot 4 and
     * index 4 reads slot 0. The slot can be null after a remove until clearAll runs.
     */
    @Override
    public SecureImage get(int index) {
        int count = entries.size();
        if (index < 0 || index >= count) {
            return null;
        }
        return entries.get(count - 1 - index);
    }

    /**
     * Wraps any path; it neither checks that the file exists nor adds it to entries.
     */
    @Override
    public SecureImage getImageByPath(String path) {
        File file = new File(path);
        FileSecureImage outFile = FileSecureImage.create(file, this);
        return outFile;
    }

    /**
     * Deletes the file at path and returns whether the deletion happened. An empty path or a
     * missing file gives false, and entries is not updated.
     */
    @Override
    public boolean hasImage(String path) {
        entries.size();
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Prepares rootPath/.data the same way resolveIn prepares a folder and returns its absolute
     * path.
     */
    @Override
    public String getRootName() throws SecureSpaceException {
        File dir = new File(rootPath, ".data");
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                if (!dir.delete()) {
                    throw new SecureSpaceException("Remove same named preview directory file failed: " + dir, null);
                }
                if (!dir.mkdirs()) {
                    throw new SecureSpaceException("Create preview directory failed: " + dir, null);
                }
            }
        } else if (!dir.mkdirs()) {
            throw new SecureSpaceException("Create preview directory failed: " + dir, null);
        }
        return dir.getAbsolutePath();
    }

    /**
     * Stores a file under .baseview as a new item named fileName, using the key argument rather
     * than the field. An encrypted preview bounded to 612 by 612 and a 150 by 150 thumbnail go
     * beside it under the same name. Nothing is added to entries.
     */
    @Override
    public SecureImage createImage(Context context, String originalPath, byte[] key, String fileName) {
        if (key == null) {
            throw new SecureSpaceException("Key not loaded", null);
        }

        // originalPath must contain ".baseview", and the root is the text before its first
        // occurrence; for example, /r/.baseview/x.jpg gives /r/. Without it indexOf is -1 and
        // substring throws before the try, so the exception is not wrapped.
        String rootFlay = originalPath.substring(0, originalPath.indexOf(".baseview"));
        Bitmap bitmapResource = null;
        Bitmap decodedBitmap = null;
        Bitmap previewBitmap = null;

        try {
            // Each target is resolved inside its folder under that root, which creates the folder
            // when needed.
            File baseViewFile = resolveIn(new File(rootFlay + ".baseview" + File.separator + fileName),
                    new File(rootFlay + ".baseview"));
            File previewFile = resolveIn(new File(rootFlay + ".preview" + File.separator + fileName),
                    new File(rootFlay + ".preview"));
            File thumbnailFile = resolveIn(new File(rootFlay + ".thumbnail" + File.separator + fileName),
                    new File(rootFlay + ".thumbnail"));
            FileSecureImage entry = FileSecureImage.create(baseViewFile, this);

            // true encrypts, matching the direction used when importImage stores an item.
            long ret = FileCrypto.crypt(context, key, new File(originalPath), entry.getFile(), true);
            if (ret == -1) {
                return null;
            }

            // The picture is decoded from the plaintext original, not from the encrypted copy
            // written just above.
            if (!StringUtil.isEmpty(originalPath)) {
                bitmapResource = BitmapUtils.decodeSampledPath(originalPath, targetSize);
                if (bitmapResource == null) {
                    return null;
                }
            }
            // The thumbnail below is cut from this already shrunk bitmap, not from the full
            // decode.
            decodedBitmap = BitmapUtils.shrinkIfLarger(bitmapResource, 612, 612, true);
            // crypt preview image file
            BitmapCrypt.encryptBitmap(
                    key,
                    decodedBitmap,
                    95,
                    new FileOutputStream(previewFile));

            // generate thumbnail
            previewBitmap = ThumbnailUtils.extractThumbnail(decodedBitmap, 150, 150);
            // crypt thumbnail image file
            BitmapCrypt.encryptBitmap(
                    key,
                    previewBitmap,
                    95,
                    new FileOutputStream(thumbnailFile));

            return entry;
        } catch (Exception e) {
            e.printStackTrace();
            Throwable scrambledException = e;
            if (e.getCause() != null) {
                scrambledException = e.getCause();
            }

            throw new SecureSpaceException("put file failed", scrambledException);
        } finally {

            if (bitmapResource != null && !bitmapResource.isRecycled()) {
                bitmapResource.recycle();
            }

            if (decodedBitmap != null && !decodedBitmap.isRecycled()) {
                decodedBitmap.recycle();
            }

            if (previewBitmap != null && !previewBitmap.isRecycled()) {
                previewBitmap.recycle();
            }
        }
    }

    /**
     * Makes sure .tmpvoice exists as a directory, replacing a same-named plain file, and returns
     * its absolute path.
     */
    @Override
    public String getBasePath() throws SecureSpaceException {
        if (tmpVoiceDir.exists()) {
            if (!tmpVoiceDir.isDirectory()) {
                if (!tmpVoiceDir.delete()) {
                    throw new SecureSpaceException("Remove same named voicefolder directory file failed: " + tmpVoiceDir, null);
                }
                if (!tmpVoiceDir.mkdirs()) {
                    throw new SecureSpaceException("Create voicefolder directory failed: " + tmpVoiceDir, null);
                }
            }
        } else if (!tmpVoiceDir.mkdirs()) {
            throw new SecureSpaceException("Create voicefolder directory failed: " + tmpVoiceDir, null);
        }
        return tmpVoiceDir.getAbsolutePath();
    }

    /**
     * Changes the password. It rewraps the in-memory master key under getKey(password), hashes the
     * new password and writes the config, with flag 3 for types 3 and 1 and flag 4 otherwise.
     * keyType itself is left as it was, and the fields change only after the write succeeds.
     */
    @Override
    public boolean renameImage(String username, String password) {
        byte[] sec = null;
        try {
            sec = CryptoHelper.crypt(true, CryptoHelper.getKey(password), key);
            String tag = SCryptUtil.scrypt(password, 4096, 8, 1);

            boolean newMode = keyType.equalsIgnoreCase("3") || keyType.equalsIgnoreCase("1");

            writeConfig(configPath, sec, tag, newMode);
            this.password = password;
            encryptedKey = sec;
            passwordHash = tag;
            return true;
        } catch (CryptoApiException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes an item's preview, thumbnail and encrypted original, then nulls its slot and queues
     * the list removal, so other indexes stay valid until clearAll. index is newest-first and is
     * converted as in get.
     */
    @Override
    public void remove(int index) {
        int count = entries.size();
        if (index < 0 || index >= count) {
            return;
        }
        int realIndex = count - 1 - index;

        // get original file
        File originalFile = ((FileSecureImage) entries.get(realIndex)).getFile();

        // remove preview
        File encryptedFile = getEncryptedFile(originalFile);
        encryptedFile.delete();

        // remove thumbnail
        File thumbnailFile = getThumbnailFile(originalFile);
        thumbnailFile.delete();

        // remove original
        originalFile.delete();

        // remove from entries
        synchronized (entries) {
            entries.set(realIndex, null);
        }

        // add pending task to remove entry
        synchronized (pendingTasks) {
            pendingTasks.add(new RemoveEntryTask(realIndex));
        }
    }

    @Override
    public void clearAll() {
        // Removals run first, highest slot index first, then restores newest first. A
        // RemoveEntryTask removes by the slot index it recorded, and a
        // RestoreEntryTask appends at the end, which makes that entry index 0.
        synchronized (pendingTasks) {
            // Restore tasks sort with key -1, below every slot index, and the sort is stable. For
            // example, Remove(2), Restore(A), Remove(5) sorts to Restore(A), Remove(2), Remove(5)
            // and runs Remove(5), Remove(2), Restore(A), so removing slot 5 first leaves slot 2 in
            // place.
            Collections.sort(pendingTasks, new Comparator<PendingTask>() {
                @Override
                public int compare(PendingTask a, PendingTask b) {
                    int ia = a instanceof RemoveEntryTask ? ((RemoveEntryTask) a).index : -1;
                    int ib = b instanceof RemoveEntryTask ? ((RemoveEntryTask) b).index : -1;
                    return Integer.compare(ia, ib);
                }
            });
            // The pendingTasks lock is held for the whole drain and each task takes the entries
            // lock, so the lock order is pendingTasks, then entries.
            while (!pendingTasks.isEmpty()) {
                // get last task
                PendingTask task = pendingTasks.removeLast();
                // run task
                task.run();
            }
        }
    }

    /**
     * Reads the content at uri, stores it encrypted in .baseview under a new unique name, writes
     * an encrypted preview and thumbnail, and queues the new entry to be appended by clearAll. The
     * returned entry is a separate wrapper of the same file. It requires a loaded key and a list
     * made by loadEntries.
     */
    @Override
    public SecureImage importImage(Context context, Uri uri, String originalPath, boolean encodeVoice) {
        if (key == null) {
            throw new SecureSpaceException("Key not loaded", null);
        }

        if (!listed) {
            throw new SecureSpaceException("Space not opened", null);
        }

        if (entries == null) {
            throw new SecureSpaceException("Space file list is null", null);
        }

        File baseViewFile = null;
        Bitmap bitmapResource = null;
        Bitmap decodedBitmap = null;
        Bitmap previewBitmap = null;

        FileSecureImage entry = null;
        try {
            int i = 0;
            for (; i < 10; i++) {
                // The extension comes from originalPath, or from the uri's path when originalPath
                // is empty.
                String fileName = newFileName(TextUtils.isEmpty(originalPath) ? uri.getPath() : originalPath);
                // base view file
                baseViewFile = baseViewFile(new File(fileName));
                // if not exists, a usable file name has been found
                if (!baseViewFile.exists()) {
                    break;
                }
            }

            if (i >= 10) {
                throw new SecureSpaceException("Cannot find a usable file name", null);
            }

            // Both files share the base file's name, which is how remove and the thumbnail and
            // preview lookups find them later.
            File previewFile = previewFile(baseViewFile);
            File thumbnailFile = thumbnailFile(baseViewFile);
            entry = FileSecureImage.create(baseViewFile, this);

            // A result of -1 returns null, and nothing is queued.
            long ret = FileCrypto.import_crypt(context, key, uri, entry.getFile(), true, encodeVoice);
            if (ret == -1) {
                return null;
            }

            if (uri != null) {

                bitmapResource = BitmapUtils.loadFromUri(context,uri,targetSize,encodeVoice);
                if (bitmapResource == null) {
                    return null;
                }
            }
            decodedBitmap = BitmapUtils.shrinkIfLarger(bitmapResource, 612, 612, true);
            // crypt preview image file
            BitmapCrypt.encryptBitmap(
                    key,
                    decodedBitmap,
                    95,
                    new FileOutputStream(previewFile));

            // generate thumbnail
            previewBitmap = ThumbnailUtils.extractThumbnail(decodedBitmap, 150, 150);
            // crypt thumbnail image file
            BitmapCrypt.encryptBitmap(
                    key,
                    previewBitmap,
                    95,
                    new FileOutputStream(thumbnailFile));


            // add pending task to add entry
            synchronized (pendingTasks) {
                // The append is deferred like a removal so that slot positions stay fixed; until
                // clearAll runs, getCount does not include the import.
                pendingTasks.add(new RestoreEntryTask(FileSecureImage.create(baseViewFile, this)));
            }


        } catch (Exception e) {
            e.printStackTrace();
            Throwable scrambledException = e;
            if (e.getCause() != null) {
                scrambledException = e.getCause();
            }

            throw new SecureSpaceException("put file failed", scrambledException);
        } finally {

            if (bitmapResource != null && !bitmapResource.isRecycled()) {
                bitmapResource.recycle();
            }

            if (decodedBitmap != null && !decodedBitmap.isRecycled()) {
                decodedBitmap.recycle();
            }

            if (previewBitmap != null && !previewBitmap.isRecycled()) {
                previewBitmap.recycle();
            }
        }
        return entry;
    }

    /**
     * Starts true. The creating constructors and unlock set it false, and close sets it true
     * again; among the methods here, only addListener acts on it.
     */
    public boolean closed = true;


    /**
     * Checks the password against the stored hash.
     */
    @Override
    public boolean isValidName(String name) {
        // With no hash loaded, because no config has been read or its field is empty, every
        // password fails.
        if (TextUtils.isEmpty(passwordHash)) {
            return false;
        }
        return SCryptUtil.check(name, passwordHash);
    }

    /**
     * Folder under the external directory that receives exported, decrypted copies.
     */
    public String safeDirName = "safebox";

    // pending tasks
    public LinkedList<PendingTask> pendingTasks = new LinkedList<PendingTask>();

    /**
     * A deferred list change, run by clearAll while the pendingTasks lock is held.
     */
    public interface PendingTask {
        void run();
    }

    /**
     * Recreates a missing config file from the in-memory encryptedKey and passwordHash, creating
     * rootPath if needed. An existing config is left alone, and nothing is written while either
     * value is absent.
     */
    @Override
    public void reset() {

        if (!new File(configPath).exists()) {

            File dir = new File(rootPath);
            if (!dir.exists()) {
                // make directory
                if (!dir.mkdirs()) {
                    // A failed mkdirs is only logged; the write below then fails with an
                    // IOException, which is also only logged.
                    try {
                        throw new SecureSpaceException("Create preview directory failed: " + rootPath, null);
                    } catch (SecureSpaceException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Flag 3 is written only for keyType "3"; every other type writes 4.
            boolean newMode = keyType.equalsIgnoreCase("3");

            try {
                if (encryptedKey == null || encryptedKey.length == 0 || TextUtils.isEmpty(passwordHash)) {
                    return;
                }
                writeConfig(configPath, encryptedKey, passwordHash, newMode);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Makes the next loadEntries rescan. entries becomes null, so get, remove, importImage and
     * createFromResource need loadEntries to assign a list again, which it does only when the
     * folder holds files.
     */
    public void clearListing() {
        listed = false;
        if (entries != null) {
            entries.clear();
            entries = null;
        }
    }

    // remove a entry, must be modify last
    public class RemoveEntryTask implements PendingTask {

        /**
         * Slot position recorded at removal time; it stays valid only while no higher slot has
         * been removed first.
         */
        public int index;

        public RemoveEntryTask(int index) {
            this.index = index;
        }

        @Override
        public void run() {
            synchronized (entries) {
                // The int overload removes by position, not by value.
                entries.remove(index);
            }
        }

    }

    // add a entry, must be modify last
    public class RestoreEntryTask implements PendingTask {

        public FileSecureImage entry;

        public RestoreEntryTask(FileSecureImage entry) {
            this.entry = entry;
        }

        @Override
        public void run() {
            synchronized (entries) {
                entries.add(entry);
            }
        }

    }

    /**
     * Transforms originalPath into encPath with the given key and direction, replacing any file
     * already at encPath, then deletes the source and returns the target's absolute path. Empty
     * paths, a missing source or a directory give null, as does a result of -1, in which case the
     * source is kept.
     */
    @Override
    public String encryptFile(Context context, byte[] key, String originalPath, String encPath, boolean isEncrypt) {
        if (TextUtils.isEmpty(originalPath) || TextUtils.isEmpty(encPath)) {
            return null;
        }

        String filepath = null;

        File originalFile = new File(originalPath);
        if (originalFile.exists() && !originalFile.isDirectory()) {


            filepath = encPath;
            File targetFile = new File(filepath);
            if (targetFile.exists()) {
                targetFile.delete();
            }

            long ret;
            try {
                ret = FileCrypto.crypt(context, key, originalFile, targetFile, isEncrypt);
            } catch (Exception e) {
                e.printStackTrace();
                Throwable scrambledException = e;
                if (e.getCause() != null) {
                    scrambledException = e.getCause();
                }
                throw new SecureSpaceException("put file failed", scrambledException);
            }
            if (ret == -1) {
                return null;
            }
            originalFile.delete();
            return targetFile.getAbsolutePath();

        }
        return null;
    }

    /**
     * 加密解密文件
     */
    @Override
    public String encryptWithKey(Context context, byte[] key, String filepath, boolean isEncrypt) {

        // Writes the transformed copy beside the source as tmp_<name>, then deletes the source
        // together with its preview and thumbnail under the same root and returns the tmp path.
        // The source must therefore lie under a .baseview folder.
        if (TextUtils.isEmpty(filepath)) {
            return null;
        }
        String encryptedPath = null;
        File file = new File(filepath);
        if (file.exists() && !file.isDirectory()) {

            // Only the last occurrence of the name, the file's own, is changed. For example,
            // "/r/.baseview/a.jpg" gives "/r/.baseview/tmp_a.jpg".
            encryptedPath = filepath.substring(0, filepath.lastIndexOf(file.getName())) + "tmp_" + file.getName();
            if (TextUtils.isEmpty(encryptedPath)) {
                return null;
            }
            File target = new File(encryptedPath);
            if (target.exists()) {
                target.delete();
            }

            long ret;
            try {
                ret = FileCrypto.crypt(context, key, file, target, isEncrypt);
            } catch (Exception e) {
                e.printStackTrace();
                Throwable scrambledException = e;
                if (e.getCause() != null) {
                    scrambledException = e.getCause();
                }
                throw new SecureSpaceException("put file failed", scrambledException);
            }
            if (ret == -1) {
                return null;
            }
            //previewFile
            String filePath = file.getAbsolutePath();
            // The root is taken from the first ".baseview" in the absolute path. A path without it
            // makes substring throw here, after the copy is written but before anything is
            // deleted.
            String rootFlay = filePath.substring(0, filePath.indexOf(".baseview"));

            // Only the matching preview and thumbnail files are deleted, never their folders.
            File newTarget = new File(rootFlay + ".preview" + File.separator + file.getName());
            if (newTarget.exists()) {
                newTarget.delete();
            }
            //thumbnailFile
            File thumbnailFile = new File(rootFlay + ".thumbnail" + File.separator + file.getName());
            if (thumbnailFile.exists()) {
                thumbnailFile.delete();
            }
            file.delete();
            return target.getAbsolutePath();
        }

        return encryptedPath;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * Sends the listener random 16-byte nonce and salt, the master key encrypted with salt as the
     * key, and a SHA-256 digest over nonce then salt, as Base64 joined by commas; a second call
     * sends rootPath. Returns Base64 of the salt, also kept as challenge. Returns null when
     * closed, with no key or listener, or on crypto failure.
     */
    @Override
    public String addListener(VaultListener listener) {

        if (closed) {
            return null;
        }

        if (key == null) {
            return null;
        }

        if (listener == null) {
            return null;
        }

        byte[] salt = new byte[16];
        CryptoHelper.getSecureRandom().nextBytes(salt);
        byte[] nonce = new byte[16];
        CryptoHelper.getSecureRandom().nextBytes(nonce);

        byte[] encryptedSalt = null;
        try {
            encryptedSalt = CryptoHelper.crypt(true, salt, key);
        } catch (CryptoApiException e) {
            e.printStackTrace();
            return null;
        }

        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        // Order matters: the digest covers the nonce bytes, then the salt bytes, and swapping the
        // two updates would give a different hash.
        messageDigest.update(nonce);
        messageDigest.update(salt);
        byte[] digest = messageDigest.digest();

        String responseData = Base64Util.encode(nonce) + "," + Base64Util.encode(encryptedSalt) + "," + Base64Util.encode(digest);

        listener.onVaultChanged("GsxTR1lxeBZSsOUHKzAOPn3tykHDm3vyNdbfOQhKkBI", responseData);

        listener.onVaultChanged("a17GMZuNsGnUmbALsUhkN5E5DJkBvGyYV1um7ZJHPMo", rootPath);

        // The same String instance is both stored and returned, which verifyOrUnlock's == test
        // needs in order to match.
        challenge = Base64Util.encode(salt);

        return challenge;

    }

    /**
     * Creates a new storage root with a random key protected by the password.
     */
    public SafeBoxStore(Named name, String password)
            throws CryptoApiException, SecureSpaceException, IOException {
        // The root is a new unique folder under name.getName(), so each call creates a fresh,
        // empty store.
        this.password = password;
        rootPath = createStorageRoot(name.getName());
        initPaths(rootPath);

        // rand and key are one array, which is filled in place with 16 random bytes.
        byte[] rand = new byte[16];
        key = rand;
        CryptoHelper.getSecureRandom().nextBytes(key);

        // This local shadows the field: it is the password-derived wrapping key, and this.key
        // below is the master key.
        byte[] key = CryptoHelper.getKey(password);

        encryptedKey = CryptoHelper.crypt(true, key, this.key);

        // scrypt with N 4096, r 8, p 1; isValidName checks passwords against this string.
        String tag = SCryptUtil.scrypt(password, 4096, 8, 1);

        passwordHash = tag;

        keyType = "3";
        // Written with flag 3, matching keyType, so a later open uses the getKey derivation.
        writeConfig(configPath, encryptedKey, tag, true);
        closed = false;
    }

   /**
    * Creates a store the same way as the constructor above, but does not store password, and
    * keyType and the config flag follow createResInt: true gives 3 and false gives 4.
    */
   public SafeBoxStore(Named name,String password,boolean createResInt)
            throws CryptoApiException, SecureSpaceException, IOException {
       rootPath = createStorageRoot(name.getName());
       initPaths(rootPath);

       byte[] rand = new byte[16];
       key = rand;
       CryptoHelper.getSecureRandom().nextBytes(key);

       byte[] key = CryptoHelper.getKey(password);

       encryptedKey = CryptoHelper.crypt(true, key, this.key);

       String tag = SCryptUtil.scrypt(password, 4096, 8, 1);

       passwordHash = tag;

       if(createResInt){
           keyType = "3";
       }else{
           keyType = "4";
       }

       writeConfig(configPath, encryptedKey, tag, createResInt);
       closed = false;
    }

    /**
     * Overwrites path with a single line without a newline: Base64 of encryptedKey, the hash, and
     * 3 or 4, joined by commas. readConfig splits on commas, so neither of the first two values
     * may contain one.
     */
    public final void writeConfig(String path, byte[] encryptedKey, String passwordHash, boolean writeHints) throws IOException {
        BufferedWriter bw = new BufferedWriter(new FileWriter(path));
        try {
            String first = Base64Util.encode(encryptedKey);
            bw.write(first);
            bw.write(',');
            bw.write(passwordHash);

            bw.write(',');
            if (writeHints) {
                bw.write("3");
            } else {
                bw.write("4");
            }
        } finally {
            bw.close();
        }
    }

    /**
     * Loads the first line of .config into encryptedKey, passwordHash and keyType. A missing file
     * returns quietly and leaves the fields as they were, and fewer than two fields throws.
     */
    public final void readConfig() {
        BufferedReader br = null;
        try {
            File file = new File(configPath);
            if (!file.exists()) {
                return;
            }
            br = new BufferedReader(new FileReader(configPath));
            String line = br.readLine();
            String[] split = line == null ? new String[0] : line.split(",");
            if (split.length < 2) {
                throw new SecureSpaceException("Invalid config file format", null);
            }

            encryptedKey = Base64Util.decode(split[0]);
            passwordHash = split[1];
            // Two fields mark the oldest format, type 1; with more than three fields keyType is
            // not assigned.
            if (split.length == 3) {
                keyType = split[2];
            } else if (split.length == 2) {
                keyType = "1";
            }
        } catch (FileNotFoundException e) {
            throw new SecureSpaceException("Cannot find config file", e);
        } catch (IOException e) {
            throw new SecureSpaceException("IO error", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Only computes paths; the folders are made on first use by resolveIn and the getters that
     * prepare directories.
     */
    public void initPaths(String rootPath) {
        configPath = new File(rootPath, ".config").getAbsolutePath();
        previewDir = new File(rootPath, ".preview");
        thumbnailDir = new File(rootPath, ".thumbnail");
        tmpPreviewDir = new File(rootPath, ".tmppreview");
        credentialsDir = new File(rootPath, ".credentials_photo");
        voiceDir = new File(rootPath, ".voice");
        tmpVoiceDir = new File(rootPath, ".tmpvoice");
        baseViewDir = new File(rootPath, ".baseview");
    }

    /**
     * Order matters: readConfig and migrateRootFiles use the paths that initPaths sets. The key
     * stays unloaded and closed stays true until unlock.
     */
    public void setRootDir(File dir) {
        rootPath = dir.getAbsolutePath();
        initPaths(rootPath);
        readConfig();
        // 迁移数据
        migrateRootFiles();
    }

    /**
     * Moves plain files lying directly in the root, except .config and .tmp_config, into .baseview
     * under the same name by copying and then deleting; subfolders are skipped. For example,
     * /r/a.jpg becomes /r/.baseview/a.jpg.
     */
    public final void migrateRootFiles() {
        File rootDir = new File(rootPath);
        File[] files = rootDir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (!f.isFile()) {
                continue;
            }
            if (f.getName().equals(".config") || f.getName().equals(".tmp_config")) {
                continue;
            }
            try {
                // A failed copy leaves the source in place and moves on to the next file.
                if (!VaultUtils.copyFile(f, baseViewFile(f))) {
                    continue;
                }
            } catch (SecureSpaceException e) {
                e.printStackTrace();
                continue;
            }
            // A failed delete ends the pass, so the remaining files stay in the root until the
            // next open.
            if (!f.delete()) {
                break;
            }
        }
    }

    /**
     * Opens an existing root; unlock must succeed before the key-dependent methods work.
     */
    public SafeBoxStore(File rootPath) throws IOException {
        setRootDir(rootPath);
    }
}
