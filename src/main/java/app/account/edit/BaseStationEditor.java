/*
 * Drives a form for adding (mode 1) or editing (mode 2) a wireless base-station account. bindViews
 * must run first, because every later method reads the view fields it fills in. In mode 2 the
 * record is read on a worker thread and handed to populateForm on the UI thread. Saving either
 * runs PictureSaveTask to resolve picture paths first or goes straight to startAddAccount or
 * saveEdits, and the database writes then run on new threads that post their dialogs back with
 * runOnUiThread. The audio path in dataPath, the picture adapter, the progress dialog and the
 * paused flag are shared by the form code and the background work.
 */
package app.account.edit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.WirelessAccountDb;
import app.account.model.AccountInfo2;
import app.account.model.PictureItem;
import app.accounts.AddPictureAdapter;
import app.common.util.MediaFileManager;
import app.gallery.account.AccountDataProvider;
import app.image.CacheManager;
import app.safebox.storage.FileSecureImage;
import app.util.VaultUtils;
import app.vault.SecureVault;
import app.vault.VaultManager;
import app.ui.decoration.DividerDecoration;

import androidx.recyclerview.widget.DefaultItemAnimator;

import com.galtevex.android.R;
import com.galtevex.android.ThisApplication;
import com.galtevex.android.activity.MainActivity;
import com.galtevex.android.fragment.accountsfragment.DetailAccountFragment;
import com.galtevex.android.widget.NxDialogBuilder;
import com.galtevex.android.widget.RoundButton;
import com.galtevex.audio.AudioRecordButton;
import com.galtevex.media.storage.SecureSpaceException;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 创建修改无线账户信息
 */
public class BaseStationEditor {

    /**
     * Host activity used for resources, the window, runOnUiThread, broadcasts and as the context
     * of every WirelessAccountDb call.
     */
    public MainActivity activity;
    /**
     * Only 1 and 2 are acted on: 1 inserts a new record through startAddAccount, and 2 starts
     * read-only, loads accountId and saves through saveEdits.
     */
    public int mode; // 判断添加还是编辑账户
    /**
     * Passed on to AccountDataProvider.addChild and renameChild and to the AddPictureAdapter
     * constructor.
     */
    public int storageType;

    /**
     * The value -1 is treated as a record that is not stored yet: deleteTempFile only deletes in
     * that case, and updateDataPath then defers the write to the insert.
     */
    public long accountId;

    /**
     * Created only in saveAccount and nulled by dismissProgress, resetForm and releaseResources;
     * saveEdits and updateAccount call isShowing on it without a null check, so they expect
     * saveAccount to have run first.
     */
    public ProgressDialog progressDialog = null;
    /**
     * Serves as both the Edit and the Save button in mode 2, and the click handler decides which
     * by comparing its label with edit_label.
     */
    public RoundButton actionButton;
    /**
     * Used to pop back with a result string and to find the voice button that mirrors the action
     * button's label.
     */
    public DetailAccountFragment detailFragment;

    /**
     * Holds the last system UI flags applied by one of the result dialogs' buttons.
     */
    public int systemUiFlags;

    /**
     * The view fields below stay null until bindViews has run.
     */
    public TextInputLayout nameLayout;
    public TextInputEditText nameInput, passwordInput, serverIpInput, airportIdInput;
    public TextInputEditText networkNameInput, wirelessPasswordInput, storagePasswordInput;
    public Spinner securitySpinner;
    public RecyclerView pictureList;
    /**
     * The list position of each picture matches the index in PictureSaveTask.paths;
     * releaseResources sets this to null.
     */
    public AddPictureAdapter pictureAdapter;
    /**
     * Kept in step with the spinner by the listener added in bindViews, and read as the security
     * value on every save.
     */
    public String wirelessSecurity = null; // 初始化的Spinner选择值

    /**
     * Written by loadAccount on a worker thread and read by populateForm after it is posted to the
     * UI thread.
     */
    public AccountInfo2 accountData = null;


    // 录音文件的保存路径
    public String dataPath = null;
    // 是否已暂停
    public boolean paused;
    // 等待保存状态
    public boolean pendingSave = false;

    /**
     * Set to true by PictureSaveTask.onPreExecute and cleared by onPostExecute on its failure and
     * save branches.
     */
    public boolean saving = false;

    // 数据路径回调
    public ResultCallback pathHandler;
    /**
     * Receives dataPath just before resetForm or releaseResources clears it; it may be null, and
     * both callers check for that.
     */
    public OnPathReadyListener callback;

    /**
     * Called with the audio path the editor is letting go of, which may be null.
     */
    public interface OnPathReadyListener {
        public void onPathReady(String path);
    }

    /**
     * Only stores its arguments; no view is touched until bindViews.
     */
    public BaseStationEditor(MainActivity activity, int mode, int devType, long accountId, RoundButton actionButton, DetailAccountFragment detailFragment) {
        this.activity = activity;
        this.mode = mode;
        this.storageType = devType;
        this.accountId = accountId;
        this.actionButton = actionButton;
        this.detailFragment = detailFragment;
    }

    /**
     * Writes the current dataPath, which may be null, for accountId; populateForm runs it on a
     * worker thread.
     */
    private void persistPath() {
        WirelessAccountDb.updateAudioPath(activity, String.valueOf(accountId), dataPath);
    }

    /**
     * Runs the database read off the UI thread; the form is filled later through runOnUiThread.
     */
    public void loadAccountAsync() {
        new Thread(this::loadAccount).start();
    }

    /**
     * When no record is found, nothing is posted, so populateForm's missing-data branch is not
     * reached from this path.
     */
    private void loadAccount() {
        accountData = WirelessAccountDb.getAccount(activity, accountId);
        if (activity != null && accountData != null) {
            activity.runOnUiThread(this::populateForm);
        }
    }

    /**
     * Writes both photo paths in one call; a null argument is written as it is.
     */
    private void storeAttachments(String path1, String path2) {
        WirelessAccountDb.updatePhotoPaths(activity, String.valueOf(accountId), path1, path2);
    }

    /**
     * Performs the same write as persistPath; updateDataPath runs it on a worker thread for
     * records that already exist.
     */
    private void persistPathFromEdit() {
        WirelessAccountDb.updateAudioPath(activity, String.valueOf(accountId), dataPath);
    }



    /**
     * Handle image activity result.
     *
     * @param requestCode  the request identifier
     * @param resultCode   the result status
     * @param data  additional data
     */
    public void onCameraResult(int requestCode, int resultCode, Intent data) {

        // Request 102 is accepted but changes nothing here; only request 103 with RESULT_OK adds a
        // picture.
        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {

        }
        else if (requestCode == 103 && resultCode == Activity.RESULT_OK) {
            // Assumes the intent carries the camerabundle extra; picture_type later decides which
            // attachment the picture fills (1 for the first, any other value for the second).
            String record = data.getBundleExtra("camerabundle")
                    .getString("camera_result");
            int type = data.getBundleExtra("camerabundle").getInt("picture_type");
            PictureItem item = new PictureItem(record, type, true);
            pictureAdapter.addPicture(item);
            pictureAdapter.notifyDataSetChanged();
        }

    }

    /**
     * PictureSaveTask reads this flag: while paused, the remaining items are skipped and
     * onPostExecute closes the dialog without saving.
     */
    public void pause() {
        paused = true;
    }
    public void resume() {
        paused = false;
    }

    /**
     * White text marks the enabled state and grey text the disabled one.
     */
    public final void enableSaveButton() {
        actionButton.setEnabled(true);
        actionButton.setTextColor(activity.getResources().getColor(R.color.white));
    }
    public final void disableSaveButton() {
        actionButton.setEnabled(false);
        actionButton.setTextColor(activity.getResources().getColor(R.color.grey));
    }

    /**
     * Called by populateForm without a null check whenever the record has an audio path, so it
     * must be set before the record loads.
     */
    public void setPathHandler(ResultCallback cb) {
        pathHandler = cb;
    }
    /**
     * Optional; both callers check for null before using it.
     */
    public void setCallback(OnPathReadyListener cb) {
        callback = cb;
    }

    /**
     * Clear temp file if exists.
     */
    public void deleteTempFile() {
        // Only an unsaved form (accountId -1) deletes its audio file, so the file of a stored
        // record is kept.
        if (accountId != -1) {
            return;
        }
        if (dataPath != null) {
            MediaFileManager.deleteFileByPath(dataPath);
        }
    }

    /**
     * Update the data path and store it for an existing account.
     *
     * @param absoluteDataPath  the absolute path
     */
    public void updateDataPath(String absoluteDataPath) {
        // Empty input is ignored, and a path equal to the current one, ignoring case, causes no
        // write; for a new record the path waits in dataPath until addAccount passes it to
        // insertAccount, which also clears pendingSave.
        if (TextUtils.isEmpty(absoluteDataPath)) {
            return;
        }
        if (absoluteDataPath.equalsIgnoreCase(dataPath)) {
            return;
        }
        dataPath = absoluteDataPath;
        if (accountId == -1) {
            pendingSave = true;
        }
        else {
            new Thread(this::persistPathFromEdit).start();
        }
    }


    /**
     * Also re-enables the save button, so every failure path that calls this leaves the form ready
     * to save again.
     */
    public final void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        enableSaveButton();
    }

    /**
     * Used after a successful insert to prepare the next entry: fields, errors and pictures are
     * cleared while accountId stays unchanged.
     */
    public final void resetForm() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Making the name field focusable again before requestFocus places the cursor there for
        // the next entry.
        nameInput.setText(null);
        nameInput.setFocusable(true);

        nameInput.setFocusableInTouchMode(true);
        nameInput.requestFocus();
        nameLayout.setError(null);

        passwordInput.setText(null);
        serverIpInput.setText(null);
        airportIdInput.setText(null);
        networkNameInput.setText(null);
        wirelessPasswordInput.setText(null);
        storagePasswordInput.setText(null);

        disableSaveButton();

        pictureAdapter.clearPictures();
        pictureAdapter.notifyDataSetChanged();

        // Show soft keyboard
        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // The old path is handed to the callback before it is cleared, so the next account starts
        // with no audio file.
        if (callback != null) {
            callback.onPathReady(dataPath);
        }
        dataPath = null;
    }

    /**
     * Runs on the UI thread; it resolves the audio and photo paths, writes back any that changed,
     * and fills the inputs and the spinner.
     */
    public final void populateForm() {
        if (accountData == null) {
            Toast.makeText(ThisApplication.getInstance(), "Data isn't exist!",
                    Toast.LENGTH_SHORT).show();
            detailFragment.popBackWithResult(detailFragment.getView(), "failed");
            return;
        }
        // A non-empty result from getSecuredPath replaces the stored path and marks it for
        // rewriting.
        dataPath = accountData.getAudioFilepath();
        if (!TextUtils.isEmpty(dataPath)) {
            boolean needsSave = false;
            String decrypted = VaultUtils.getSecuredPath(activity, dataPath);
            if (!TextUtils.isEmpty(decrypted)) {
                dataPath = decrypted;
                needsSave = true;
            }

            // For example, a stored path whose file is gone and for which getSecuredPath returns
            // empty becomes null, null is written back, and pathHandler receives null.
            File f = new File(dataPath);
            boolean exists = f.exists();
            if (!exists || needsSave) {
                // 如果不是安全路径且文件不存在,则将数据库原路径设为空
                if (!needsSave) {
                    dataPath = null;
                }
                new Thread(this::persistPath).start();
            }

            // Only reached when the record had a non-empty audio path; an empty one leaves
            // pathHandler uncalled.
            pathHandler.onResult(dataPath);
        }

        nameInput.setText(accountData.getName());
        passwordInput.setText(accountData.getBaseStationPassword());
        serverIpInput.setText(accountData.getServerIpAddress());
        airportIdInput.setText(accountData.getAirportId());
        networkNameInput.setText(accountData.getNetworkName());
        wirelessPasswordInput.setText(accountData.getWirelessNetworkPassword());
        storagePasswordInput.setText(accountData.getAttachedStoragePassword());

        // 显示选中的安全选项
        String wireSecItem = accountData.getWirelessSecurity();
        // Finds the entry whose toString equals the stored value; with no match the spinner keeps
        // its current selection.
        SpinnerAdapter adapter = securitySpinner.getAdapter();
        int count = adapter.getCount();

        for (int i = 0; i < count; i++) {
            if (wireSecItem.equals(adapter.getItem(i).toString())) {
                securitySpinner.setSelection(i, true);
                break;
            }
        }

        // add pictures
        boolean needsEncryption = false;
        // A single needsEncryption flag covers both photos, so a change in either one rewrites
        // both paths together.
        String attach1Path = accountData.getPositivePhotoFilepath();
        if (!TextUtils.isEmpty(attach1Path)) {
            String path1 = VaultUtils.getSecuredPath(activity, attach1Path);
            if (!TextUtils.isEmpty(path1)) {
                attach1Path = path1;
                needsEncryption = true;
            }
            File f = new File(attach1Path);
            // A photo whose file is missing or is not a regular file is dropped from the list and
            // stored as null.
            if (TextUtils.isEmpty(attach1Path) || !f.exists() || !f.isFile()) {
                needsEncryption = true;
                attach1Path = null;
            }
            else {
                PictureItem item = new PictureItem(attach1Path,
                        1, true);
                pictureAdapter.addPicture(item);
            }

            // The adapter is only notified when at least one picture was added.
            if (pictureAdapter.getPictures().size() > 0) {
                pictureAdapter.notifyDataSetChanged();
            }
        }
        // Resolved like the first photo, but added as type 2.
        String attach2Path = accountData.getBackPhotoFilepath();

        if (!TextUtils.isEmpty(attach2Path)) {
            String path2 = VaultUtils.getSecuredPath(activity, attach2Path);
            if (!TextUtils.isEmpty(path2)) {
                attach2Path = path2;
                needsEncryption = true;
            }

            File f = new File(attach2Path);
            if (TextUtils.isEmpty(attach2Path) || !f.exists() || !f.isFile()) {
                needsEncryption = true;
                attach2Path = null;
            }
            else {
                PictureItem item = new PictureItem(attach2Path,
                        2, true);
                pictureAdapter.addPicture(item);
            }

            if (pictureAdapter.getPictures().size() > 0) {
                pictureAdapter.notifyDataSetChanged();
            }
        }

        // Example: photo one resolves to a secured path and photo two's file is missing, so both
        // are written, with photo two as null.
        if (needsEncryption) {
            // The lambda needs effectively final copies of the two reassigned paths.
            String photo1 = attach1Path;
            String photo2 = attach2Path;
            new Thread(() -> storeAttachments(photo1, photo2)).start();
        }
    }

    /**
     * Runs the insert and its dialog setup on a new thread, so it returns before the record
     * exists.
     */
    public final void startAddAccount(String name, String password, String serverIp, String airportId,
                                 String networkName, String wirelessSecurity,
                                 String wirelessPassword, String storagePassword,
                                 String attachmentPath1, String attachmentPath2) {

        new Thread(() -> addAccount(name, password, serverIp, airportId,
                networkName, wirelessSecurity, wirelessPassword, storagePassword,
                attachmentPath1, attachmentPath2)).start();
    }

    /**
     * Once the adapter is nulled, saveAccount and PictureSaveTask can no longer run on this
     * editor.
     */
    public final void releaseResources() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        pictureAdapter.clearPicturesQuietly();
        pictureAdapter = null;

        if (callback != null) {
            callback.onPathReady(dataPath);
        }
        dataPath = null;
    }

    // 保存照片
    public static class PictureSaveTask extends AsyncTask<Void, Object, Object> {

        /**
         * Obtained on first use from CacheManager's current vault; if no vault is available,
         * doInBackground returns null and the save fails.
         */
        public SecureVault secureStorage = null;
        public WeakReference<BaseStationEditor> ownerRef;
        /**
         * Parallel to the adapter's picture list: slot i holds the resolved path of picture i, or
         * null when it was skipped or not found.
         */
        public String[] paths;
        /**
         * Set after a SecureSpaceException, so every item still left is skipped.
         */
        public boolean aborted;

        public PictureSaveTask(BaseStationEditor owner) {
            ownerRef = new WeakReference<BaseStationEditor>(owner);
        }

        @Override
        public void onPreExecute() {
            BaseStationEditor owner = ownerRef.get();
            if (owner == null) {
                return;
            }
            owner.saving = true;
            aborted = false;
        }
        @Override
        public Object doInBackground(Void... params) {
            // With no editor left, this returns null and onPostExecute also stops early.
            BaseStationEditor owner = ownerRef.get();
            if (owner == null) {
                return null;
            }
            // Run at the lowest thread priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

            Exception ex = null;
            // Example: a SecureSpaceException from getCache, or a null current vault, returns null
            // while paths is still null, so onPostExecute shows the save-failed toast.
            if (secureStorage == null) {
                VaultManager manager;
                try {
                    CacheManager.getInstance();
                    manager = CacheManager.getCache();
                } catch (SecureSpaceException e) {
                    return null;
                }
                if ((secureStorage = manager.getCurrentVault()) == null) {
                    return null;
                }
            }

            // The adapter list is read from this background thread, and each slot is tied to the
            // index of its item.
            List<PictureItem> pictures = owner.pictureAdapter.getPictures();
            int count = pictures.size();
            // Allocated once, sized to the list; an empty list leaves paths null, which
            // onPostExecute treats as a failure.
            if (count > 0 && paths == null) {
                paths = new String[count];
            }
            int processed = 0;
            // Walks from the last index to the first; each item writes only its own slot, so the
            // order does not change the result.
            for (int i = count - 1; i >= 0; i--) {
                PictureItem item = pictures.get(i);
                // Posts dismissProgress for each skipped item and leaves its slot null.
                if (owner.paused || aborted) {
                    owner.activity.runOnUiThread(owner::dismissProgress);
                    continue;
                }

                String filePath = item.getPath();
                // Pictures already stored keep their path, with no vault lookup and no delete.
                if (item.isStored()) {
                    paths[i] = filePath;
                    continue;
                }

                try {
                    // Looks up the secured image by the file path; a failed cast lands in the
                    // RuntimeException catch below.
                    FileSecureImage image = (FileSecureImage) secureStorage.getImageByName(filePath);
                    if (image != null) {
                        File imgFile = image.getFile();
                        paths[i] = imgFile.getAbsolutePath();
                        item.setStored(true);
                    }
                    else {
                        owner.activity.runOnUiThread(() -> Toast.makeText(ThisApplication.getInstance(),
                                "This image is not exist.",
                                Toast.LENGTH_SHORT).show());
                    }
                } catch (SecureSpaceException e) {
                    // A vault failure skips all further items and becomes the task result. A
                    // RuntimeException only affects this one item, and the loop goes on to the
                    // delete check below.
                    ex = e;
                    e.getMessage();
                    aborted = true;
                    continue;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    e.getMessage();
                }

                // Reached for every unsecured item whose lookup did not throw
                // SecureSpaceException. The original is deleted only when a secured copy was found,
                // and the scan broadcast goes out only when deleteFileByPath returns 0.
                if (paths[i] != null && MediaFileManager.deleteFileByPath(filePath) == 0) {
                    // Let the media scanner know that the original file changed.
                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    // The scan intent points at the original path that was just deleted.
                    Uri imgUri = Uri.fromFile(new java.io.File(filePath));
                    scanIntent.setData(imgUri);
                    owner.activity.sendBroadcast(scanIntent);
                }

                // Counts only items that got this far; the progress updates are published but
                // onProgressUpdate ignores them.
                processed++;
                publishProgress(processed);
                publishProgress(item);
            }

            // Null unless a SecureSpaceException occurred, in which case onPostExecute treats the
            // run as failed.
            return ex;
        }

        @Override
        public void onProgressUpdate(Object... values) {

        }

        @Override
        public void onPostExecute(Object result) {
            BaseStationEditor owner = ownerRef.get();
            if (owner == null) {
                return;
            }
            // Closes the dialog and stops without saving; saving is left as it is on this branch.
            if (owner.paused) {
                owner.dismissProgress();
                return;
            }
            // A failed or skipped picture move writes nothing, so stored paths are kept.
            if (result instanceof Exception || paths == null) {
                owner.dismissProgress();
                Toast.makeText(ThisApplication.getInstance(),
                        ThisApplication.getInstance().getResources().getString(R.string.save_failed_tip),
                        Toast.LENGTH_SHORT).show();
                owner.saving = false;
                return;
            }

            // Form values are read now, when the task finishes, not when the save started.
            String name = owner.nameInput.getText().toString();
            String password = owner.passwordInput.getText().toString();
            String serverIp = owner.serverIpInput.getText().toString();
            String airportId = owner.airportIdInput.getText().toString();
            String networkName = owner.networkNameInput.getText().toString();
            String wirelessPassword = owner.wirelessPasswordInput.getText().toString();
            String storagePassword = owner.storagePasswordInput.getText().toString();

            String attachment1 = null;
            String attachment2 = null;


            // Type 1 fills attachment1 and any other type fills attachment2, and a later item of
            // the same type overwrites an earlier one. Example: types 1 and 2 at indices 0 and 1
            // give paths[0] and paths[1]; an image not found leaves its slot null, which saves
            // that attachment as null.
            List<PictureItem> pictures = owner.pictureAdapter.getPictures();
            int count = pictures.size();
            if (count != 0) {
                for (int i = 0; i < count; i++) {
                    PictureItem item = pictures.get(i);
                    if (item.getType() == 1) {
                        attachment1 = paths[i];
                    } else {
                        attachment2 = paths[i];
                    }
                }
            }

            // The security value comes from the editor's spinner field, not from this task.
            if (owner.mode == 1) {
                owner.startAddAccount(name, password, serverIp, airportId,
                        networkName, owner.wirelessSecurity, wirelessPassword,
                        storagePassword, attachment1, attachment2);

            }
            else if (owner.mode == 2) {
                owner.saveEdits(owner.accountId, name, password, serverIp, airportId,
                        networkName, owner.wirelessSecurity, wirelessPassword,
                        storagePassword, attachment1, attachment2);
            }

            // Cleared once the save has been handed off; the database work continues on its own
            // thread.
            owner.saving = false;
        }
    }

    /**
     * Reads the current record on the calling thread and only starts a background update when a
     * field differs. dataPath is not compared: for a stored record, updateDataPath has already
     * written the audio path.
     */
    public final void saveEdits(long accountId, String name, String password, String serverIp,
                           String airportId, String networkName, String wirelessSecurity,
                           String wirelessPassword, String storagePassword,
                           String attachment1, String attachment2) {
        // 在保存前, 对比是否跟现有存储在数据库的一致
        AccountInfo2 info = WirelessAccountDb.getAccount(activity, this.accountId);
        // equalsOrBothEmpty decides equality for every field, the two attachment paths included.
        if (!VaultUtils.equalsOrBothEmpty(name, info.getName())
                || !VaultUtils.equalsOrBothEmpty(password, info.getBaseStationPassword())
                || !VaultUtils.equalsOrBothEmpty(serverIp, info.getServerIpAddress())
                || !VaultUtils.equalsOrBothEmpty(airportId, info.getAirportId())
                || !VaultUtils.equalsOrBothEmpty(networkName, info.getNetworkName())
                || !VaultUtils.equalsOrBothEmpty(wirelessSecurity, info.getWirelessSecurity())
                || !VaultUtils.equalsOrBothEmpty(wirelessPassword, info.getWirelessNetworkPassword())
                || !VaultUtils.equalsOrBothEmpty(storagePassword, info.getAttachedStoragePassword())
                || !VaultUtils.equalsOrBothEmpty(attachment1, info.getPositivePhotoFilepath())
                || !VaultUtils.equalsOrBothEmpty(attachment2, info.getBackPhotoFilepath())) {

            Runnable task = () -> updateAccountExternal(accountId, name, password, serverIp,
                    airportId, networkName, wirelessSecurity, wirelessPassword,
                    storagePassword, attachment1, attachment2);
            new Thread(task).start();
        }
        else {
            // Nothing changed, so no write happens; the dialog is closed and the form returns to
            // read-only.
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            Toast.makeText(ThisApplication.getInstance(),
                    ThisApplication.getInstance().getResources().getString(R.string.edit_success_tip),
                    Toast.LENGTH_SHORT).show();
            switchToViewMode();
        }
    }

    /**
     * Runs on a worker thread; insertAccount returns the new id, with -1 meaning failure, and the
     * chosen dialog is built on the UI thread.
     */
    private void addAccount(String name, String password, String serverIp, String airportId,
                            String networkName, String wirelessSecurity,
                            String wirelessPassword, String storagePassword,
                            String attachmentPath1, String attachmentPath2) {

        long id = WirelessAccountDb.insertAccount(activity, name, password, serverIp, airportId,
                networkName, wirelessSecurity, wirelessPassword, storagePassword,
                attachmentPath1, attachmentPath2, dataPath);
        // On success the deferred audio path has been stored with the record, so pendingSave is
        // cleared and the account is added to the provider under storageType.
        if (id != -1) {
            pendingSave = false;
            AccountDataProvider.getInstance(activity).addChild(storageType, name, id);

            activity.runOnUiThread(() -> {
                new NxDialogBuilder(activity)
                        .setMessage(activity.getResources().getString(R.string.sava_success_tip))
                        .setPositiveButton(R.string.add_next, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // SYSTEM_UI_FLAG_IMMERSIVE exists only from API 19, so older
                                // devices get the hide-navigation flag alone.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    // 隐藏导航栏并进入沉浸模式
                                    systemUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE
                                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                }else {
                                    systemUiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                }
                                activity.getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);

                                // "Add next" keeps the editor alive and clears the form for
                                // another entry.
                                BaseStationEditor.this.resetForm();
                                dialog.dismiss();
                            }
                        })
                        .setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                        .setNegativeButton(R.string.finish_add, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    // 隐藏导航栏并进入沉浸模式
                                    systemUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE
                                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                }else {
                                    systemUiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                }
                                activity.getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);

                                // "Finish" releases the adapter and the dialog and pops back with
                                // the result string 100.
                                BaseStationEditor.this.releaseResources();
                                dialog.dismiss();
                                detailFragment.popBackWithResult(detailFragment.getView(),
                                        String.valueOf(100));
                            }
                        })
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(false)
                        .getDialog().show();
            });
        }
        else {
            // On failure the form is kept, and OK only closes the progress dialog and re-enables
            // saving.
            activity.runOnUiThread(() -> {
                new NxDialogBuilder(activity)
                        .setTitle(activity.getResources().getString(R.string.save_failed_tip))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    // 隐藏导航栏并进入沉浸模式
                                    systemUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE
                                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                }else {
                                    systemUiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                }
                                activity.getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);

                                BaseStationEditor.this.dismissProgress();
                                dialog.dismiss();
                            }
                        })
                        .setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(false)
                        .getDialog().show();
            });
        }
    }

    private void updateAccount(long id, String name, String password, String serverIp, String airportId,
                                 String networkName, String wirelessSecurity,
                                 String wirelessPassword, String storagePassword,
                                 String attachmentPath1, String attachmentPath2) {

        // Runs on a worker thread and passes the current dataPath with the fields; -1 signals
        // failure.
        long index = WirelessAccountDb.updateAccount(activity, String.valueOf(id), name, password,
                serverIp, airportId, networkName, wirelessSecurity, wirelessPassword,
                storagePassword, attachmentPath1, attachmentPath2, dataPath);
        if (index != -1) {
            // The provider entry is renamed to the saved name under storageType.
            AccountDataProvider.getInstance(activity).renameChild(storageType, name, id);

            activity.runOnUiThread(() -> {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                new NxDialogBuilder(activity)
                        .setTitle(activity.getResources().getString(R.string.edit_success_tip))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    // 隐藏导航栏并进入沉浸模式
                                    systemUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE
                                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                }else {
                                    systemUiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                }
                                activity.getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);

                                // The update has just written the path, so the field is cleared
                                // before returning to view mode.
                                dataPath = null;
                                switchToViewMode();
                                dialog.dismiss();
                            }
                        })
                        .setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(false)
                        .getDialog().show();
            });
        }
        else {
            activity.runOnUiThread(() -> {
                // Failure keeps edit mode, so the user can try the save again.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                new NxDialogBuilder(activity)
                        .setTitle(activity.getResources().getString(R.string.save_failed_tip))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    // 隐藏导航栏并进入沉浸模式
                                    systemUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE
                                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                }else {
                                    systemUiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                }
                                activity.getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);

                                BaseStationEditor.this.dismissProgress();
                                dialog.dismiss();
                            }
                        })
                        .setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(false)
                        .getDialog().show();
            });
        }
    }

    /**
     * Public entry point that delegates to updateAccount; saveEdits calls it on a new thread.
     */
    public void updateAccountExternal(long id, String name, String password, String serverIp, String airportId,
                               String networkName, String wirelessSecurity,
                               String wirelessPassword, String storagePassword,
                               String attachmentPath1, String attachmentPath2) {

        updateAccount(id, name, password, serverIp, airportId, networkName, wirelessSecurity,
                wirelessPassword, storagePassword, attachmentPath1, attachmentPath2);
    }

    /**
     * Validates the name, locks the button and shows the progress dialog, then saves with or
     * without a picture pass.
     */
    public void saveAccount() {
        // 检测输入合法性
        if (!validateNameInput()) {
            Toast.makeText(ThisApplication.getInstance(), "Save information failed",
                    Toast.LENGTH_LONG).show();
            enableSaveButton();
            return;
        }
        disableSaveButton();

        // Add spinner
        progressDialog = new ProgressDialog(activity, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Creating Account...");
        progressDialog.show();
        // 如果启动异步保存照片
        if (pictureAdapter.getPictures().size() > 0) {
            // With pictures, the task resolves their paths first and then calls startAddAccount or
            // saveEdits from onPostExecute.
            new PictureSaveTask(this).execute();
        }
        else {
            String name = nameInput.getText().toString();
            String password = passwordInput.getText().toString();
            String serverIp = serverIpInput.getText().toString();
            String airportId = airportIdInput.getText().toString();
            String networkName = networkNameInput.getText().toString();
            String wirelessPassword = wirelessPasswordInput.getText().toString();
            String storagePassword = storagePasswordInput.getText().toString();
            // With no pictures, both attachments are null, so in edit mode a record whose pictures
            // were all removed has both photo paths cleared.
            String attachmentPath1 = null;
            String attachmentPath2 = null;

            // Any mode other than 1 or 2 starts no save here.
            if (mode == 1) {
                startAddAccount(name, password, serverIp, airportId, networkName,
                        wirelessSecurity, wirelessPassword, storagePassword,
                        attachmentPath1, attachmentPath2);

            }
            else if (mode == 2) {
                saveEdits(accountId, name, password, serverIp, airportId, networkName,
                        wirelessSecurity, wirelessPassword, storagePassword,
                        attachmentPath1, attachmentPath2);
            }
        }
    }

    // 判断输入账户名的有效性
    public boolean validateNameInput() {
        boolean result = true;
        // The error is set on the EditText itself, while the live watcher sets it on the layout.
        if(TextUtils.isEmpty(nameInput.getText().toString())) {
            nameInput.setError(activity.getResources().getString(R.string.member_null_tip));
            result = false;
        }
        else {
            nameInput.setError(null);
        }

        return result;
    }

    /**
     * Must be called before any other view-using method; it finds the views, adds listeners,
     * builds the picture list, and in mode 2 starts read-only and loads the record.
     */
    public void bindViews(View v) {
        nameLayout = v.findViewById(R.id.textinputlayout_base_station_name);
        nameInput = v.findViewById(R.id.input_base_station_name);
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String csq = "charSequence=" + charSequence + " i=" + i + " i1=" + i1 + " i2=" + i2;
                // An empty name shows the layout error and disables save; any text clears the
                // error and enables save.
                if (charSequence == null || charSequence.length() < 1) {
                    nameLayout.setError("at least 1 characters");
                    nameLayout.setErrorEnabled(true);
                    disableSaveButton();
                }
                else {
                    nameLayout.setError(null);
                    nameLayout.setErrorEnabled(false);
                    enableSaveButton();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit also calls setFullscreen, as the other fields' watchers do.
                if (editable != null && editable.length() > 0)
                    enableSaveButton();
                VaultUtils.setFullscreen(activity);
            }
        });

        passwordInput = v.findViewById(R.id.input_base_station_password);
        // This watcher, like those on the server IP, airport ID and network name fields, only
        // calls setFullscreen after each change.
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                VaultUtils.setFullscreen(activity);
            }
        });
        serverIpInput = v.findViewById(R.id.input_server_ip_address);
        serverIpInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                VaultUtils.setFullscreen(activity);
            }
        });
        airportIdInput = v.findViewById(R.id.input_airport_id);
        airportIdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                VaultUtils.setFullscreen(activity);
            }
        });
        networkNameInput = v.findViewById(R.id.input_network_name);
        networkNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                VaultUtils.setFullscreen(activity);
            }
        });

        securitySpinner = v.findViewById(R.id.spinner_wireless_security);
        // Seeds the value from the current selection, so it is set even if the user never touches
        // the spinner.
        wirelessSecurity = securitySpinner.getAdapter().getItem(securitySpinner.getSelectedItemPosition()).toString();
        securitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                wirelessSecurity = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // These two inputs get no watchers.
        wirelessPasswordInput = v.findViewById(R.id.input_wireless_network_password);
        storagePasswordInput = v.findViewById(R.id.input_attached_storage_password);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // In mode 2 the label decides the action: Edit unlocks the form and the pictures, and
            // any other label saves; other modes always save.
            if (mode == 2) {
                if (actionButton.getText().toString().equalsIgnoreCase(activity.getString(R.string.edit_label))) {
                    switchToEditMode();
                    pictureAdapter.setEditable(true);
                }
                else {
                    saveAccount();
                }
            }
            else {
                BaseStationEditor.this.saveAccount();
            }
            }
        });

        pictureList= v.findViewById(R.id.picture_list);
        // Replaces the default measuring so the list, which lays out at full height, is sized from
        // its items.
        LinearLayoutManager manager = new LinearLayoutManager(activity) {
            /**
             * Measures the list tall enough to show every picture.
             *
             * @param recycler The recycler used to fetch the first child view
             * @param state    Transient state of RecyclerView
             * @param widthSpec       Horizontal space requirements as imposed by the parent
             * @param heightSpec       Vertical space requirements as imposed by the parent
             */
            @Override
            public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec,
                                                 int heightSpec) {
                // With more than one picture, item 0 is measured and the height is set to (child
                // height + 50) × count; for example, a 200-pixel row and three pictures give 750.
                int count = pictureAdapter.getItemCount();
                try{
                if (count > 1) {
                    // An empty state keeps the incoming specs as the measured size.
                    if (state.getItemCount() <= 0) {
                        setMeasuredDimension(widthSpec, heightSpec);
                        return;
                    }
                    View scrap = recycler.getViewForPosition(0);
                    measureChild(scrap, widthSpec, heightSpec);
                    setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), (scrap.getMeasuredHeight()+50)*count);
                }
                else {
                    // With one picture or none, measuring is left to the default implementation
                    // with heightSpec increased by 50.
                    super.onMeasure(recycler, state, widthSpec, heightSpec+50);
                }
                }catch (IndexOutOfBoundsException e){
                    e.printStackTrace();
                }
            }
        };

        pictureList.setHasFixedSize(false);
        pictureList.setLayoutManager(manager);
        pictureList.setItemAnimator(new DefaultItemAnimator());
        pictureList.addItemDecoration(new DividerDecoration(50,activity,1, R.drawable.divider_mileage));
        // The adapter starts empty; populateForm or camera results add the pictures.
        pictureAdapter = new AddPictureAdapter(activity, new ArrayList<PictureItem>(), mode, storageType);
        pictureList.setAdapter(pictureAdapter);

        // Edit mode starts read-only, before the record arrives on the worker thread.
        if (mode == 2) {
            switchToViewMode();
            loadAccountAsync();
        }

    }

    /**
     * Unlocks every input and changes the label to sava_info, so the next click saves; the caller
     * sets the adapter's editable state.
     */
    public void switchToEditMode() {
        nameInput.setEnabled(true);
        passwordInput.setEnabled(true);
        serverIpInput.setEnabled(true);
        airportIdInput.setEnabled(true);
        networkNameInput.setEnabled(true);
        wirelessPasswordInput.setEnabled(true);
        storagePasswordInput.setEnabled(true);
        // The voice button in the fragment's view is given the same label as the action button.
        actionButton.setText(activity.getResources().getString(R.string.sava_info));
        // Sets the label of the voice button.
        ((AudioRecordButton) detailFragment.getView().findViewById(R.id.em_tv_btn))
                .setRoundButton(activity.getResources().getString(R.string.sava_info));
    }

    /**
     * Locks every input and keeps the button enabled so Edit can be pressed; the edit_label text
     * set here is what the click handler compares against.
     */
    public void switchToViewMode() {
        nameInput.setEnabled(false);
        passwordInput.setEnabled(false);
        serverIpInput.setEnabled(false);
        airportIdInput.setEnabled(false);
        networkNameInput.setEnabled(false);
        wirelessPasswordInput.setEnabled(false);
        storagePasswordInput.setEnabled(false);
        enableSaveButton();
        actionButton.setText(activity.getResources().getString(R.string.edit_label));
        // Sets the label of the voice button.
        ((AudioRecordButton) detailFragment.getView().findViewById(R.id.em_tv_btn))
                .setRoundButton(activity.getResources().getString(R.string.edit_label));

        // Checks for null because releaseResources may already have cleared the adapter.
        if (pictureAdapter != null && pictureAdapter.getItemCount() > 0) {
            pictureAdapter.setEditable(false);
            pictureAdapter.notifyDataSetChanged();
        }

    }
}
