/*
 * Restores a vault backup from Dropbox in the background, keeping a fragment's progress bar, file
 * name label and a Callback updated. When the fragment has no prepared file list,
 * resolveDownloadTarget scans the subfolders of the remote "/.secured" folder for a ".config"
 * file, loads key data, password hash and mode from it with loadConfig, and checks the mode and
 * password before choosing a direct or merge target directory. listRemoteFiles then maps every
 * remote file under that target to a local path, and downloadEntry fetches each one in key order,
 * re-encrypting images found under ".baseview" and importing the account database. The fields
 * keyData, passwordHash, configMode and cryptKey are filled during resolution and read by every
 * later download. After the loop, checkConfig installs the downloaded config, and onPostExecute
 * reports either lastException or the returned status.
 */
package app.dropbox;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.account.AccountBackup;
import app.account.AccountDao;
import app.account.AccountDao2;
import app.account.AccountDao3;
import app.account.AccountDatabase;
import app.account.AccountStore;
import app.account.AccountStore2;
import app.account.BankCardDao;
import app.account.CreditCardDao;
import app.account.DriverLicenseDao;
import app.account.EmailAccountDb;
import app.account.IdentityAccountDb;
import app.account.MembershipAccountDao;
import app.account.OutdoorLicenseStore;
import app.account.PassportDao;
import app.account.WirelessAccountDb;
import app.common.util.StringUtil;
import app.image.CacheManager;
import app.util.Base64Util;
import app.util.VaultUtils;
import app.vault.SecureVault;

import com.galtevex.android.R;
import com.galtevex.crypto.CryptoApiException;
import com.lambdaworks.crypto.SCryptUtil;
import com.galtevex.media.storage.SecureSpaceException;
import com.galtevex.network_backup.DropBox_BackFragment;
import com.galtevex.util.Constants;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The String parameters are download root directories, and only the first is read. Progress values
 * are the marker "status", a local file path, or an Integer count of processed files. The result
 * is the merge status handed to Callback.onComplete.
 */
public class DropBoxDownloadTask extends AsyncTask<String, Object, Constants.MergeStatus> {

    public String logTag = "DownloadFileTask";
    /**
     * Holds the number of entries in the fragment's download map. The constructor sets it first
     * and doInBackground sets it again once the map is built, and it is used as the progress bar
     * maximum.
     */
    public int totalCount = 0;

    public final DbxClientV2 dbxClient;
    public final Callback callback;
    /**
     * Holds the most recent failure from resolution, listing or a download. If it is non-null when
     * onPostExecute runs, onError is called instead of onComplete. doInBackground clears it only
     * when a direct or merge target has been resolved.
     */
    public Exception lastException;

    /**
     * Kept as a plain reference next to fragmentRef. resolveLocalPath and onProgressUpdate use it
     * without the null check that applies to the weak reference.
     */
    public final DropBox_BackFragment backFragment;
    public WeakReference<DropBox_BackFragment> fragmentRef;
    public ProgressBar progressBar;
    public TextView filenameView = null;
    /**
     * Holds the third field of the config line. Only the value "3" (any case) counts as full mode
     * in resolveDownloadTarget. A null value counts as not full.
     */
    public String configMode = null;
    /**
     * passwordHash is the second config field and is checked with SCryptUtil. password is set only
     * after a successful verifyPassword.
     */
    public String password, passwordHash;
    /**
     * keyData is the Base64-decoded first config field. cryptKey is keyData decrypted with a key
     * derived from the verified password. Comparing cryptKey with the vault's key bytes decides
     * whether files are restored, whether the vault is renamed, and whether the import merges.
     */
    public byte[] keyData, cryptKey;

    /**
     * Pairs the local ".tmp_config" path with a flag saying whether that file already exists, plus
     * the remote ".config" entry to download when it does not.
     */
    public class CheckResult{
        public String path;
        public boolean exists = false;
        public Metadata entry;

        public CheckResult(final String tmpPath, boolean exist, Metadata logEntry){
            this.path = tmpPath;
            this.exists = exist;
            this.entry = logEntry;
        }

        public boolean isExists(){
            return exists;
        }
        public Metadata getEntry(){
            return entry;
        }
        public String getPath(){
            return path;
        }
    }

    /**
     * Carries the resolution result. target is a local directory for DIRECT_DOWNLOAD and
     * MERGE_DOWNLOADING, and null for ERROR, DO_NOTHING and PASSWORD_ERROR.
     */
    public class MergeState{
        public Constants.MergeStatus status;
        public String target = null;
        public MergeState(Constants.MergeStatus status, String target){
            this.status = status;
            this.target = target;
        }
        public Constants.MergeStatus getStatus(){
            return this.status;
        }

        public String getTarget(){
            return this.target;
        }
    }

    /**
     * Runs on the thread that creates the task and dereferences the fragment's view at once, so
     * the fragment must still have a view. It shows the filename label with the loading text
     * before execution starts.
     */
    public DropBoxDownloadTask(DropBox_BackFragment fragment, DbxClientV2 client, Callback callback) {
        this.backFragment = fragment;
        this.dbxClient = client;
        this.callback = callback;

        fragmentRef = new WeakReference<DropBox_BackFragment>(fragment);
        if(fragmentRef.get().downloadFiles != null) {
            totalCount = fragmentRef.get().downloadFiles.size();
        }
        filenameView = fragmentRef.get().getView().findViewById(R.id.update_filename);
        if (filenameView != null) {
            filenameView.setVisibility(View.VISIBLE);
            filenameView.setText(fragment.getString(R.string.loading));
        }
    }

    /**
     * Installs the downloaded config by moving <path>/.tmp_config to <path>/.config. Any existing
     * .config is deleted first so the rename can take its place. If the rename fails, or no vault
     * is open, nothing else happens. If the decrypted backup key differs from the open vault's
     * key, the vault is renamed to path.
     */
    public final void checkConfig(final String path){

        File configFile = new File(path, ".config");
        String dstPath = configFile.getAbsolutePath();
        if(configFile.exists()) {
            dstPath = configFile.getAbsolutePath();
            configFile.delete();
        }
        if(!VaultUtils.renameFile(path + File.separator + ".tmp_config", dstPath))
            return;
        try{
            SecureVault vault = CacheManager.getInstance().getCache().getCurrentVault();
            if(vault == null)
                return;
            if(!Arrays.equals(this.cryptKey, vault.getKeyBytes())){

                storeSessionKey(path);
            }
        }catch(final SecureSpaceException e){
            e.printStackTrace();
        }
    }

    /**
     * Runs resolveDownloadTarget and then prepares the local target before listing. For
     * MERGE_DOWNLOADING, restoreFiles always runs. For DIRECT_DOWNLOAD, it runs only when the
     * backup key differs from the vault key. In the direct case the result is null if no vault is
     * open.
     */
    public final MergeState resolveMergeState(){

        final MergeState ret = resolveDownloadTarget();

        switch(ret.getStatus()){
            case DIRECT_DOWNLOAD:{
                try{
                    SecureVault vault = CacheManager.getInstance().getCache().getCurrentVault();
                    if(vault == null)
                        return null;
                    if(!Arrays.equals(cryptKey, vault.getKeyBytes())){
                        restoreFiles(ret.getTarget());
                    }
                }catch (SecureSpaceException e){
                    e.printStackTrace();
                }
                break;
            }
            case MERGE_DOWNLOADING:
                restoreFiles(ret.getTarget());
                break;
            default:break;
        }
        return ret;
    }

    /**
     * Requires loadConfig to have set passwordHash and keyData first. An empty candidate returns
     * false without hashing. On a scrypt match the candidate is kept as password, and cryptKey
     * becomes keyData decrypted with the key derived from it.
     */
    public boolean verifyPassword(final String pw) throws CryptoApiException{
        if(StringUtil.isEmpty(pw)){
            return false;
        }
        if(SCryptUtil.check(pw, passwordHash)){
            // creating kek, decrypt keyData
            this.password = pw;
            this.cryptKey = com.galtevex.crypto.CryptoHelper.crypt(false, com.galtevex.crypto.CryptoHelper.getKey(this.password),this.keyData);
            return true;
        }else{
            return false;
        }
    }


    @Override
    public Constants.MergeStatus doInBackground(String... downLoadRootDirs) {

        DropBox_BackFragment fragment = fragmentRef.get();
        if (fragment == null) {
            return null;
        }

        String url = "file:" + downLoadRootDirs[0];
        boolean isDirect = false;
        String tmpPath = null;
        MergeState mergeState = null;
        // If the fragment already holds a download map, resolution is skipped. In that case
        // tmpPath stays null, isDirect stays false and checkConfig is not called at the end.
        if((fragment.downloadFiles == null) || (fragment.downloadFiles.size() == 0)){

            mergeState = resolveMergeState();
            if(mergeState.getStatus() == Constants.MergeStatus.DIRECT_DOWNLOAD || mergeState.getStatus() == Constants.MergeStatus.MERGE_DOWNLOADING) {
                isDirect = (mergeState.getStatus() == Constants.MergeStatus.DIRECT_DOWNLOAD) ? true : false;
                tmpPath = mergeState.getTarget();
                // Clearing the error here drops failures recorded for earlier .config candidates
                // once one of them has been accepted.
                this.lastException = null;
            }else{
                return mergeState.getStatus();
            }

            fragment.downloadFiles = listRemoteFiles(tmpPath);
            if(fragment.downloadFiles == null)
                return null;
        }
        totalCount = fragment.downloadFiles.size();
        // An empty map ends the task with a null status. onPostExecute then passes null to
        // onComplete unless an error was recorded.
        if(totalCount == 0)
            return null;

        // The progress bar belongs to the UI thread, so its maximum is updated through
        // runOnUiThread, using the count taken from the freshly built map.
        fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setMax(DropBoxDownloadTask.this.totalCount);
                    progressBar.invalidate();
                }
            }
        });

        // This marker makes onProgressUpdate call callback.onStatus instead of showing a file
        // name.
        publishProgress("status");
        int i = 0;
        // The map is a TreeMap keyed by local path, so files download in ascending path order.
        for (Map.Entry<String, FileMetadata> entry : fragment.downloadFiles.entrySet()) {
            // The stop flag is checked only between files. Breaking out here still lets
            // checkConfig run below for a resolved target.
            if (fragment.stopped)
                break;

            publishProgress(entry.getKey());
            downloadEntry(entry, tmpPath, isDirect);
            // The counter advances after every entry, including ones whose download failed.
            publishProgress(++i);
        }

        if(mergeState != null &&
                ((mergeState.getStatus() == Constants.MergeStatus.DIRECT_DOWNLOAD) || (mergeState.getStatus() == Constants.MergeStatus.MERGE_DOWNLOADING))) {
            checkConfig(mergeState.getTarget());
        }

        // DO_NOTHING is returned even after files were downloaded. Failures reach the callback
        // only through lastException.
        return Constants.MergeStatus.DO_NOTHING;
    }

    /**
     * Downloads the recorded revision of a remote file into localPath. The cast means entry must
     * be a file entry, and the only caller passes a ".config" file entry. Returns true only when
     * the download and the write both finish without exception.
     */
    public final boolean downloadFile(String localPath, Metadata entry) {
        File target = new File(localPath);
        FileMetadata file = (FileMetadata) entry;
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(target);
            this.dbxClient.files().download(file.getPathDisplay(), file.getRev()).download(outputStream);
        } catch (DbxException | IOException e) {
            // On failure the partial file is removed, so a later run downloads it again. The
            // stream is still closed in finally.
            lastException = e;
            target.delete();
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                    ignored.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * The entry key is the local destination path and the value is the remote file. After a
     * successful download, the file is post-processed according to its remote folder and name.
     */
    public final void downloadEntry(Map.Entry<String, FileMetadata> entry, final String targetPath, boolean isDirect) {

        File target = new File(entry.getKey());
        FileMetadata file = entry.getValue();
        FileOutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(target);
            this.dbxClient.files().download(file.getPathDisplay(), file.getRev()).download(outputStream);
        } catch (DbxException | IOException e) {
            // A failed download is recorded, the partial file removed and the post-processing
            // below skipped.
            lastException = e;
            target.delete();
            return;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                    ignored.printStackTrace();
                }
            }
        }

        DropBox_BackFragment backFragment = fragmentRef.get();
        // Takes the suffix from the last dot onward. For example "photo.JPG" gives ".JPG", and a
        // name with no dot gives "".
        String extension = target.getName().lastIndexOf(".") >= 0 ? target.getName().substring(target.getName().lastIndexOf(".")) : "";
        // Images under a remote ".baseview" path are encrypted with cryptKey and passed to the
        // vault as an image. The intermediate encrypted file is then deleted.
        if (entry.getValue().getPathDisplay().contains(".baseview") && (extension.equalsIgnoreCase(".jpg")
                || extension.equalsIgnoreCase(".jpeg") || extension.equalsIgnoreCase(".png")
                || extension.equalsIgnoreCase(".bmp"))) {
            if (target.exists()) {
                try {
                    SecureVault vault = CacheManager.getInstance().getCache().getCurrentVault();
                    if(vault != null) {
                        final String encryptedPath = vault.encryptWithKey(backFragment.getContext(), this.cryptKey, target.getAbsolutePath(), false);
                        vault.createImage(backFragment.getContext(), encryptedPath, this.cryptKey, target.getName());
                        File enfile = new File(encryptedPath);
                        if (enfile.exists())
                            enfile.delete();
                    }
                }catch (final SecureSpaceException e){
                    e.printStackTrace();
                }
            }
        } else {
            // resolveLocalPath stores the remote AccountManage.db under this local name, so this
            // branch handles the downloaded account database.
            if (target.getName().equals("netdbname.db")) {
                // isMerge starts as isDirect and is replaced by the key comparison when a vault is
                // open. If reading the vault throws, it keeps isDirect. If no vault is open, the
                // import is skipped entirely.
                boolean isMerge = isDirect;
                try{
                    SecureVault vault = CacheManager.getInstance().getCache().getCurrentVault();
                    if(vault == null)
                        return;
                    isMerge = Arrays.equals(this.cryptKey, vault.getKeyBytes());
                }catch(final SecureSpaceException e){
                    e.printStackTrace();
                }
                // The resolved target directory is passed as the dbName argument of
                // importAccounts.
                importAccounts(backFragment.getContext(), targetPath, isMerge);
                // rename netdbname.db to AccountManage.db
                String path = target.getAbsolutePath();
                // For example "/a/b/netdbname.db" becomes "/a/b/AccountManage.db" in the same
                // directory.
                path = path.substring(0, path.lastIndexOf(File.separator) + 1) + "AccountManage.db";
                File dstFile = new File(path);
                // The rename happens only when an existing AccountManage.db was deleted. If none
                // existed, delete returns false and the file keeps the name netdbname.db.
                boolean result = dstFile.delete();
                if (result) {
                    VaultUtils.renameFile(target.getAbsolutePath(), path);
                }
            }
        }
    }

    /**
     * Lists the remote tree recursively with the client from DbxClientHolder, not with dbxClient.
     * Only file entries that resolveLocalPath maps to a non-empty path are kept. Entries whose
     * local file already exists, or whose directory cannot be made, are left out. On a listing
     * error the map filled so far is returned.
     */
    public TreeMap<String, FileMetadata> listRemoteFiles(final String srcPath) {

        final DbxClientV2 client = DbxClientHolder.getClient();
        final TreeMap<String, FileMetadata> files = new TreeMap<String, FileMetadata>();
        // Starts one character before ".secured" so the leading separator is kept. For example
        // "/x/.secured/abc" gives "/.secured/abc".
        final String remotePath = srcPath.substring(srcPath.indexOf(".secured") - 1);
        try {
            ListFolderResult listFolderResult = client.files().listFolderBuilder(remotePath).withRecursive(true).start();
            // Results come in pages, and listFolderContinue with the cursor fetches the next page
            // until getHasMore is false.
            while (true) {
                for (Metadata child : listFolderResult.getEntries()) {
                    if (child instanceof FileMetadata) {
                        final String path = resolveLocalPath(child);
                        if (!TextUtils.isEmpty(path)) {
                            files.put(path, (FileMetadata) child);
                        }
                    }
                }
                if (!listFolderResult.getHasMore()) {
                    break;
                }
                listFolderResult = client.files().listFolderContinue(listFolderResult.getCursor());
            }
        } catch (DbxException e) {
            e.printStackTrace();
            this.lastException = e;
        }catch(Exception e){
            e.printStackTrace();
        }
        return files;
    }

    /**
     * Picks the local directory the backup should land in. It returns at the first .config
     * candidate that passes the mode check: with a directory when the password verifies, or
     * PASSWORD_ERROR when it does not. Candidates that fail the mode check are discarded and the
     * scan continues.
     */
    public final MergeState resolveDownloadTarget() {
        //find out where target Path is and map target to a temp dir
        try {
            SecureVault vault = CacheManager.getInstance().getCache().getCurrentVault();
            if(vault == null)
                return new MergeState(Constants.MergeStatus.ERROR, null);

            String targetPath = vault.getPathKey();
            // Splits the vault's path key at the last separator. For example "/data/v/abc" gives
            // targetName "abc" and targetDir "/data/v/". A separator at index 0 or none, or a
            // trailing separator, is treated as an error.
            int off = targetPath.lastIndexOf(File.separator);
            if (off <= 0 || (off + 1) >= targetPath.length()) {
                return new MergeState(Constants.MergeStatus.ERROR, null);
            }
            final String targetName = targetPath.substring(off + 1);
            final String targetDir = targetPath.substring(0, off + 1);

            String secureDir = File.separator + ".secured";
            if (TextUtils.isEmpty(targetName)) {
                return new MergeState(Constants.MergeStatus.ERROR, null);
            }
            // Only the top level of "/.secured" is listed. Each subfolder other than ".config" is
            // then listed one level deep to look for a ".config" file.
            final ListFolderResult folderResult = this.dbxClient.files().listFolder(secureDir);
            List<Metadata> remoteEntryList = Collections.unmodifiableList(new ArrayList<>(folderResult.getEntries()));
            // An empty remote folder means there is nothing to restore, and this is not reported
            // as an error.
            if (remoteEntryList == null || remoteEntryList.size() == 0) {
                return new MergeState(Constants.MergeStatus.DO_NOTHING, null);
            }
            for (Metadata entry : remoteEntryList) {
                if (entry instanceof FolderMetadata) {
                    FolderMetadata folder = (FolderMetadata) entry;
                    if(folder.getName().equalsIgnoreCase(".config"))
                        continue;
                    final ListFolderResult subFolderList = this.dbxClient.files().listFolder(((FolderMetadata) entry).getPathDisplay());
                    for (Metadata subEntry : Collections.unmodifiableList(new ArrayList<>(subFolderList.getEntries()))) {


                        if (subEntry instanceof FileMetadata && subEntry.getName().equals(".config")) {
                            // Each .config file in a remote folder is tried as the config, always at the
                            // same local path, <targetPath>/.tmp_config. If that file already
                            // exists locally it is parsed instead of downloading. The first
                            // candidate that passes the mode check decides the result.
                            CheckResult checkResult = buildCheckResult(subEntry, targetPath);
                            // All candidates share the same ".tmp_config" path. Once a rejected
                            // candidate has deleted that file, the next candidate downloads its
                            // own copy again.
                            if(checkResult.isExists()){
                                // load config
                                if(loadConfig(checkResult.getPath())){

                                    // Accepted when the mode agrees with the vault state: full
                                    // mode with an empty vault, or non-full mode with a non-empty
                                    // vault. For example full mode with a non-empty vault makes
                                    // the XOR true, so the temp config is deleted and its key data
                                    // and hash are cleared. configMode itself is left as loaded.
                                    final boolean isFull = ((configMode == null) ? false : configMode.equalsIgnoreCase("3"));
                                    if(isFull ^ vault.isEmpty()){
                                        new File(checkResult.getPath()).delete();
                                        this.keyData = null;
                                        this.passwordHash = null;
                                    }else{
                                        // The vault's root path value is passed as the password
                                        // candidate. A mismatch stops the whole scan with
                                        // PASSWORD_ERROR.
                                        if(verifyPassword(vault.getRootPath())){

                                            // A remote folder named like the vault restores
                                            // directly into the vault path. Otherwise the target
                                            // is a sibling directory, for example "/data/v/" plus
                                            // "other" gives "/data/v/other".
                                            if(folder.getName().equals(targetName)){
                                                return new MergeState(Constants.MergeStatus.DIRECT_DOWNLOAD, targetPath);
                                            }else {
                                                return new MergeState(Constants.MergeStatus.MERGE_DOWNLOADING, targetDir + folder.getName());
                                            }
                                        }else{
                                            return new MergeState(Constants.MergeStatus.PASSWORD_ERROR, null);
                                        }
                                    }
                                }
                            }else{
                                // A failed download stores lastException and the scan moves on.
                                // The stored exception is cleared in doInBackground if a later
                                // candidate succeeds.
                                if (downloadFile(checkResult.getPath(), checkResult.getEntry())) {
                                    // This branch applies the same mode and password rules as the
                                    // branch for an existing file, but to a freshly downloaded
                                    // config.
                                    if(loadConfig(checkResult.getPath())){

                                        final boolean isFull = ((this.configMode == null) ? false : this.configMode.equalsIgnoreCase("3"));

                                        if(isFull ^ vault.isEmpty()){
                                            new File(checkResult.getPath()).delete();
                                            this.keyData = null;
                                            this.passwordHash = null;
                                        }else{
                                            if(verifyPassword(vault.getRootPath())){
                                                if(folder.getName().equals(targetName)){
                                                    return new MergeState(Constants.MergeStatus.DIRECT_DOWNLOAD, targetPath);
                                                }else {
                                                    return new MergeState(Constants.MergeStatus.MERGE_DOWNLOADING, targetDir + folder.getName());
                                                }
                                            }else{
                                                return new MergeState(Constants.MergeStatus.PASSWORD_ERROR, null);
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }
            // Reached when no candidate was accepted, for example when every .config failed the
            // mode check or could not be downloaded.
            return new MergeState(Constants.MergeStatus.DO_NOTHING, null);
        } catch (SecureSpaceException e) {
            e.printStackTrace();
            this.lastException = e;
        } catch (DbxException e) {
            this.lastException = e;
        } catch (CryptoApiException e) {
            e.printStackTrace();
        }
        return new MergeState(Constants.MergeStatus.DO_NOTHING, null);
    }

    @Override
    public void onPostExecute(Constants.MergeStatus mergeStatus) {
        super.onPostExecute(mergeStatus);

        if (this.lastException != null) {
            callback.onError(this.lastException);
        } else {
            callback.onComplete(mergeStatus);
        }
    }

    /**
     * onStatus receives only the "status" marker. onError and onComplete are called from
     * onPostExecute.
     */
    public interface Callback {
        void onStatus(String status);
        void onError(Exception e);
        void onComplete(Constants.MergeStatus mergeStatus);
    }

    /**
     * Moves the open vault's current directory to dstPath and then processes its ".baseview"
     * images. If no vault is open or the rename fails, the images are left untouched.
     */
    public final void restoreFiles(final String dstPath){
        try{
            SecureVault vault = CacheManager.getInstance().getCache().getCurrentVault();
            if(vault == null)
                return;
            String srcPath = vault.getPathKey();
            if(!VaultUtils.renameFile(srcPath, dstPath))
                return;
            decryptAttachments(dstPath, vault);

        }catch (SecureSpaceException e){
            e.printStackTrace();
        }
    }

    /**
     * Reads each plain file in <securePath>/.baseview, encrypts it with the vault's own key, and
     * passes the result to createImage together with cryptKey. The intermediate encrypted file is
     * deleted afterwards. Subdirectories are skipped, and an exception on one file does not stop
     * the loop.
     */
    public final void decryptAttachments(final String securePath, final SecureVault vault){
        if(TextUtils.isDigitsOnly(securePath))
            return;
        File attach = new File(securePath, ".baseview");
        if(!attach.exists() || !attach.isDirectory()){
            return;
        }
        DropBox_BackFragment backFragment = fragmentRef.get();
        if(backFragment == null){
            return;
        }
        for (final File file : attach.listFiles()) {

            if(file.isFile()){
                try{
                    final String encryptedPath = vault.encryptWithKey(backFragment.getContext(), vault.getKeyBytes(), file.getAbsolutePath(), false);
                    vault.createImage(backFragment.getContext(), encryptedPath, this.cryptKey, file.getName());
                    File enfile = new File(encryptedPath);
                    if(enfile.exists())
                        enfile.delete();
                }catch (final SecureSpaceException e){
                    e.printStackTrace();
                }
            }
        }
    }
   
    /**
     * Expects the first line to have exactly three comma-separated fields in the form
     * "<key>,<hash>,<mode>". Returns false only when the file is missing. A missing line, a wrong
     * field count or a read error throws SecureSpaceException. On success it overwrites keyData,
     * passwordHash and configMode.
     */
    public final boolean loadConfig(final String path) throws SecureSpaceException{

        BufferedReader br = null;
        try{

            File file = new File(path);
            if(!file.exists())
                return false;
            String line = null;

            br = new BufferedReader(new FileReader(path));
            line = br.readLine();
            if(line == null)
                throw new SecureSpaceException("Invalid config file format", null);

            final String[] segs = line.split(",");
            if(segs.length != 3)
                throw new SecureSpaceException("Invalid config file format", null);
            this.keyData = Base64Util.decode(segs[0]);
            this.passwordHash = segs[1];
            if(segs.length == 3)
                this.configMode = segs[2];
            else {
                this.configMode = "3";
            }
            return true;
        }catch(final FileNotFoundException e){
            throw new SecureSpaceException("Cannot find config file", e);
        }catch(final IOException e){
            throw new SecureSpaceException("IO error", e);
        }finally{
            if(br != null) {
                try{
                    br.close();
                }catch(final IOException e){}
            }
        }
    }

    /**
     * Asks the cache to rename the open vault using targetPath and the vault's root path, and does
     * nothing when no vault is open.
     */
    public final void storeSessionKey(final String targetPath){

        try{

            SecureVault vault = CacheManager.getInstance().getCache().getCurrentVault();
            if(vault == null)
                return;
            CacheManager.getInstance().getCache().renameVault(targetPath, vault.getRootPath());

        }catch (SecureSpaceException e){
            e.printStackTrace();
        }
    }

    /**
     * Calls one store's import for each index of the account_type array, in order, passing
     * cryptKey, the source name and the merge flag. Indices above 15 match no case, and a shorter
     * array skips the later stores. Index 0 is the only call that does not receive plainName.
     */
    public final void importAccounts(final Context context,
                                final String dbName, boolean isMerge) {
        final String[] resNames = context.getResources().getStringArray(R.array.account_type);
        String plainName = null;
        try {
            SecureVault vault = CacheManager.getInstance().getCache().getCurrentVault();
            if(vault == null)
                return;
            plainName = vault.getPathKey();
        }catch (SecureSpaceException e){
            e.printStackTrace();
        }
        // Keeps the last path segment of the path key. For example "/data/v/abc" gives "abc".
        plainName = plainName.substring(plainName.lastIndexOf(File.separator) + 1);
        for (int i = 0; i < resNames.length; i++) {
            switch (i) {
                case 0:
                    AccountStore.migrateAccounts(context, this.cryptKey, dbName, isMerge);
                    break;
                case 1:
                    BankCardDao.migrateAccounts(context, this.cryptKey, plainName, dbName, isMerge);
                    break;
                case 2:
                    CreditCardDao.migrateCards(context, this.cryptKey, plainName, dbName, isMerge);
                    break;
                case 3:
                    AccountDatabase.importAccounts(context, this.cryptKey, plainName, dbName, isMerge);
                    break;
                case 4:
                    AccountDao2.restoreAccounts(context, this.cryptKey, plainName, dbName, isMerge);
                    break;
                case 5:
                    IdentityAccountDb.migrateAccounts(context, this.cryptKey, plainName, dbName, isMerge);
                    break;
                case 6:
                    AccountBackup.migrateAccounts(context, this.cryptKey, plainName, dbName, isMerge);
                    break;
                case 7:
                    MembershipAccountDao.migrateAccounts(context, this.cryptKey, plainName, dbName, isMerge);
                    break;
                case 8:
                    PassportDao.migrateAccounts(context, this.cryptKey, plainName, dbName, isMerge);
                    break;
                case 9:
                    WirelessAccountDb.restoreAccounts(context, this.cryptKey, plainName, dbName, isMerge);
                    break;
                case 10:
                    EmailAccountDb.copyAccounts(context, this.cryptKey, plainName, dbName, isMerge);
                    break;
                case 11:
                    AccountDao3.copyAccounts(context, this.cryptKey, plainName, dbName, isMerge);
                    break;
                case 12:
                    DriverLicenseDao.migrateAccounts(context, this.cryptKey, plainName, dbName, isMerge);
                    break;
                case 13:
                    OutdoorLicenseStore.restoreLicenses(context, this.cryptKey, plainName, dbName, isMerge);
                    break;
                case 14:
                    AccountStore2.migrateAccounts(context, this.cryptKey, plainName, dbName, isMerge);
                    break;
                case 15:
                    AccountDao.migrateAccounts(context, this.cryptKey, plainName, dbName, isMerge);
                    break;

            }
        }

    }


    @Override
    public void onPreExecute() {

        DropBox_BackFragment fragment = fragmentRef.get();
        if (fragment == null) {
            return;
        }

        progressBar = fragment.getView().findViewById(R.id.update_progressbar);
        progressBar.setProgress(0);
        progressBar.setMax(totalCount);
        progressBar.setVisibility(View.VISIBLE);

        View line = fragment.getView().findViewById(R.id.pro_line);
        line.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProgressUpdate(Object... progress) {
        DropBox_BackFragment fragment = fragmentRef.get();
        if (fragment == null) {
            return;
        }
        Object object = progress[0];

        if (fragment.stopped) {
            return;
        }

        if (object instanceof Integer) {
            progressBar.setProgress(((Integer) object).intValue());
        } else if (object instanceof String) {

            String path = (String) object;
            if(path.equalsIgnoreCase("status")){
                callback.onStatus(path);
                return;
            }

            // Only the final name is shown. For example "/x/y/a.jpg" shows as the download_name
            // text followed by "a.jpg".
            File f = new File(path);
            String name = f.getName();

            if (filenameView != null) {
                filenameView.setText(backFragment.getString(R.string.download_name) + name);
            } else {
                // If the constructor found no label, it is looked up again here so later updates
                // can still show the name.
                filenameView = fragment.getView().findViewById(R.id.update_filename);
                if (filenameView != null) {
                    filenameView.setText(backFragment.getString(R.string.download_name) + name);
                }
            }
        }
    }

    /**
     * The path depends only on targetDir, never on logEntry. For example targetDir "/d/abc" always
     * gives "/d/abc/.tmp_config", and the flag tells the caller whether a download is still
     * needed.
     */
    public final CheckResult buildCheckResult(Metadata logEntry, final String targetDir){

        final File tmpFile = new File(targetDir, ".tmp_config");
        if(tmpFile.exists()){
            return new CheckResult(tmpFile.getAbsolutePath(), true, logEntry);
        }else{
            return new CheckResult(tmpFile.getAbsolutePath(), false, logEntry);
        }
    }

    /**
     * Mirrors the remote parent directory under the app's external files directory and returns the
     * local file path. For example "/.secured/abc/n/a.txt" maps to "<ext>/.secured/abc/n/a.txt".
     * Returns null when the directory cannot be made or the file already exists, and the caller
     * then leaves the entry out.
     */
    public final String resolveLocalPath(Metadata logEntry) {
        File localFile = backFragment.getActivity().getExternalFilesDir(null);

        String mLogPath = logEntry.getPathDisplay();
        // Cuts the remote path at the last occurrence of the file name, leaving the parent
        // directory. An entry at the remote root gives an empty prefix and is skipped.
        String path = mLogPath.substring(0, mLogPath.lastIndexOf(logEntry.getName()));
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // 按文件夹log路径创建storage path
        File file = new File(localFile.getAbsolutePath(), path);

        // 如果不存在则创建，存在但不是目录则删除后重建
        if (!file.exists()) {
            // If the directory cannot be created, the entry is skipped rather than downloaded into
            // a missing folder.
            if (!file.mkdirs()) {
                return null;
            }
        } else if (!file.isDirectory()) {
            // A plain file standing where the directory belongs is deleted and replaced with a
            // directory. If that delete fails, the method continues with the path unchanged.
            if (file.delete()) {
                if (!file.mkdirs()) {
                    return null;
                }
            }
        }

        String name = logEntry.getName();
        // The account database is stored locally under another name so that downloadEntry imports
        // it. Only after the import is it renamed back.
        if (name.equals("AccountManage.db")) {
            name = "netdbname.db";
        }

        File f = new File(file.getAbsoluteFile(), name);

        // Files already present locally are not downloaded again.
        if (f.exists()) {
            return null;
        } else {
            return f.getAbsolutePath();
        }
    }
}
