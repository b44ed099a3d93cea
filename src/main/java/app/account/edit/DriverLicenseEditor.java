/*
 * Drives a form that creates (mode 1) or shows and edits (mode 2) a driver-license account: a
 * name, a backup text, front and back pictures and one more media path, all stored through
 * DriverLicenseDao. bindViews must run first, because it finds the inputs, wires the save button
 * and builds the picture adapter that most other methods read; in mode 2 it also starts a
 * background load that fills the form on the UI thread. save() either writes straight away or,
 * when pictures are listed, goes through SaveTask, which swaps each picture for its copy in the
 * current SecureVault before the write. Database work runs on plain threads, and results come back
 * through runOnUiThread as dialogs, so picturePath and the suspended and pendingSave flags are
 * shared between the UI thread and those workers.
 */
package app.account.edit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.accounts.AddPictureAdapter;
import app.gallery.account.AccountDataProvider;
import app.image.CacheManager;
import app.account.DriverLicenseDao;
import app.account.model.AccountRecord;
import app.account.model.PictureItem;
import app.ui.decoration.DividerDecoration;
import app.vault.SecureVault;
import app.safebox.storage.FileSecureImage;
import app.util.VaultUtils;
import app.common.util.MediaFileManager;

import com.galtevex.android.R;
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
 * The host calls onActivityResult, suspend and resume on this object. The suspended flag is read
 * only inside SaveTask, which stops vault work and resets the buttons while it is set.
 */
public class DriverLicenseEditor {
    public MainActivity activity;
    public boolean suspended;
    /**
     * Created by save(), then dismissed and nulled by finish, resetForm and closeEditor. The
     * callbacks in updateAccount and the no-change branch of saveAccountChanges call isShowing
     * without a null check, so they depend on save() having created it first.
     */
    public ProgressDialog progressDialog = null;
    /**
     * Written by loadAccount on a worker thread and read afterwards by loadAccountData, which
     * runOnUiThread posts to the UI thread.
     */
    public AccountRecord accountRecord = null;
    public DetailAccountFragment fragment;
    /**
     * 1 inserts a new record and 2 shows and updates an existing one. save() and
     * SaveTask.onPostExecute start a write only for these two values.
     */
    public int mode;
    /**
     * Passed on to AccountDataProvider after a successful insert or update, and to the picture
     * adapter.
     */
    public int category;
    /**
     * -1 marks an account that has no row yet: onPathChanged then defers the path write, and
     * deleteTempFile only deletes in that case. In mode 2 this is the row that is read and
     * updated.
     */
    public long accountId;

    // UI widgets
    public RoundButton saveButton;
    public TextInputLayout nameLayout;
    public RecyclerView pictureList;
    public TextInputEditText nameInput;
    public TextInputEditText backupInput;
    /**
     * Receives picturePath from resetForm and closeEditor just before that field is cleared.
     */
    public CreditCardEditor.OnSaveListener listener;
    public AddPictureAdapter pictureAdapter;

    /**
     * Starts as the record's getAudioFilePath value and is replaced by onPathChanged. It is passed
     * to every insert and update, and it is also synced by itself through updateAudioPath.
     */
    public String picturePath = null;
    /**
     * loadAccountData calls this without a null check whenever the record has a non-empty audio
     * path, so setCallback has to happen before the background load posts its result.
     */
    public ResultCallback callback;

    // Flag
    public boolean pendingSave = false;
    /**
     * Set to true by SaveTask.onPreExecute, and set back to false only at the end of onPostExecute
     * after a write was started.
     */
    public boolean saving = false;
    /**
     * Holds the system UI flags that the last dialog button applied to the decor view.
     */
    public int uiVisibility;

    /**
     * Only stores its arguments. Views, listeners and the picture adapter do not exist until
     * bindViews runs.
     */
    public DriverLicenseEditor(MainActivity activity, int mode, int category, long accountId, RoundButton saveButton, DetailAccountFragment fragment) {
        progressDialog = null;
        accountRecord = null;
        picturePath = null;
        pendingSave = false;
        saving = false;
        this.mode = mode;
        this.category = category;
        this.accountId = accountId;
        this.activity = activity;
        this.saveButton = saveButton;
        this.fragment = fragment;
    }

    public void loadAccountInBackground() {
        new Thread(this::loadAccount).start();
    }

    /**
     * Reads the row on the calling worker thread. The UI is filled only when both the activity and
     * the record are non-null, so a missing row posts nothing here.
     */
    private void loadAccount() {
        accountRecord = DriverLicenseDao.getAccount(activity, accountId);
        if ((activity != null) && (accountRecord != null)) {
            activity.runOnUiThread(this::loadAccountData);
        }
    }

    /**
     * Copies the record into the form. Each stored path may be remapped by
     * VaultUtils.getSecuredPath or dropped when its file is gone, and any change is written back
     * to the database on a background thread. With a null record it shows a toast and pops the
     * fragment with "failed".
     */
    public final void loadAccountData() {
        if (accountRecord != null) {
            picturePath = accountRecord.getAudioFilePath();
            if (!TextUtils.isEmpty(picturePath)) {
                boolean clrIcon = false;
                // A non-empty result means the file now lives at a secured location. The form uses
                // that path, and clrIcon records that the database copy is out of date.
                String securedPath = VaultUtils.getSecuredPath(activity, picturePath);
                if (!TextUtils.isEmpty(securedPath)) {
                    picturePath = securedPath;
                    clrIcon = true;
                }
                File path = new File(picturePath);
                // Syncs when the path was remapped, whatever the file state, or when the original
                // file is missing. In the second case the stored path is first cleared to null, so
                // the database stops pointing at a missing file.
                if (!path.exists() || (clrIcon == true)) {
                    if (clrIcon == false) {
                        picturePath = null;
                    }
                    new Thread(this::syncPicture).start();
                }
                // Gives the host the path it should show: the remapped path, the original path, or
                // null when the file was gone.
                callback.onResult(picturePath);
            }
            nameInput.setText(accountRecord.getName());
            backupInput.setText(accountRecord.getDriverBackup());
            String frontPath = accountRecord.getPositivePhotoFilePath();
            String backPath = null;
            boolean renew = false;

            // An empty front path adds no picture and leaves frontPath as the record returned it.
            // A non-empty one is either shown as a type 1 item or, when no regular file exists
            // there, turned into null.
            if (!TextUtils.isEmpty(frontPath)) {
                boolean clrIcon = false;
                String securedPath = VaultUtils.getSecuredPath(activity, frontPath);
                if (TextUtils.isEmpty(securedPath) == false) {
                    clrIcon = true;
                    frontPath = securedPath;
                }
                // renew collects whether either picture path differs from what the database holds.
                // The front branch sets it first, and the back branch can only set it to true.
                renew = clrIcon;
                File path = new File(frontPath);
                if (TextUtils.isEmpty(frontPath) == false && path.exists() && path.isFile()) {
                    pictureAdapter.addPicture(new PictureItem(frontPath, 1, true));
                } else {
                    frontPath = null;
                    renew = true;
                }
                if (pictureAdapter.getPictures().size() > 0)
                    pictureAdapter.notifyDataSetChanged();
            }
            // Same handling as the front picture, with type 2. For example, if the back file no
            // longer exists, backPath becomes null and renew forces a write that clears the back
            // path in the database.
            if (!TextUtils.isEmpty((backPath = accountRecord.getBackPhotoFilePath()))) {
                String securedPath = VaultUtils.getSecuredPath(activity, backPath);
                if (TextUtils.isEmpty(securedPath) == false) {
                    backPath = securedPath;
                    renew = true;
                }
                File path = new File(backPath);
                if (TextUtils.isEmpty(backPath) == false && path.exists() && path.isFile()) {
                    pictureAdapter.addPicture(new PictureItem(backPath, 2, true));
                } else {
                    backPath = null;
                    renew = true;
                }
                if (pictureAdapter.getPictures().size() > 0)
                    pictureAdapter.notifyDataSetChanged();
            }
            // The captured values are the paths the form ended with, so the database afterwards
            // matches what the adapter shows.
            if (renew) {
                final String eraseFront = frontPath;
                final String eraseBack = backPath;
                new Thread(() -> updatePictures(eraseFront, eraseBack)).start();
            }
        } else {
            Toast.makeText(activity, "Data isn't exist!", Toast.LENGTH_SHORT).show();
            fragment.popBackWithResult(fragment.getView(), "failed");
        }
    }

    private void updatePictures(String frontPath, String backPath) {
        DriverLicenseDao.updatePhotoPaths(activity, String.valueOf(accountId), frontPath, backPath);
    }

    /**
     * syncPicture and syncPictureAfterEdit both write the current picturePath for accountId. The
     * field is read when the thread runs, not when it is started.
     */
    private void syncPicture() {
        DriverLicenseDao.updateAudioPath(activity, String.valueOf(accountId), picturePath);
    }

    private void syncPictureAfterEdit() {
        DriverLicenseDao.updateAudioPath(activity, String.valueOf(accountId), picturePath);
    }

    /**
     * Runs the insert off the UI thread. The callers are save() when no pictures are listed and
     * SaveTask.onPostExecute after the vault lookup.
     */
    public final void startInsertThread(final String name, final String curBackup, final String curFront, final String curBack) {
        new Thread(() -> insertAccount(name, curBackup, curFront, curBack)).start();
    }

    private void insertAccount(String name, String backup, String frontPath, String backPath) {
        long rowId = DriverLicenseDao.insertAccount(activity, name, backup, frontPath, backPath, picturePath);
        // A return of -1 means the insert failed. Any other value is the new row id, which goes to
        // AccountDataProvider so the new entry appears under category.
        if (rowId != -1) {
            // The deferred path from onPathChanged was written with this insert, so nothing is
            // pending any more.
            pendingSave = false;
            AccountDataProvider.getInstance(activity).addChild(category, name, rowId);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NxDialogBuilder builder = new NxDialogBuilder(DriverLicenseEditor.this.activity)
                            .setMessage(DriverLicenseEditor.this.activity.getResources().getString(R.string.sava_success_tip))
                            .setPositiveButton(R.string.add_next, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dlg, int which) {
                                    // The immersive flag is added only on API 19 and newer. Older
                                    // versions just hide the navigation bar again after the
                                    // dialog.
                                    if (Build.VERSION.SDK_INT >= 19) {
                                        uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_IMMERSIVE;
                                    } else {
                                        uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    }
                                    activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
                                    // Add next clears the form and leaves the editor open for
                                    // another entry. Finish (below) releases the adapter and
                                    // returns to the fragment with result "100".
                                    resetForm();
                                    dlg.dismiss();
                                }
                            }).setButtonBackground(R.id.button1, R.drawable.button_large_red_bg).setNegativeButton(R.string.finish_add, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dlg, int which) {
                                    if (Build.VERSION.SDK_INT >= 19) {
                                        uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_IMMERSIVE;
                                    } else {
                                        uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    }
                                    activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
                                    closeEditor();
                                    dlg.dismiss();
                                    fragment.popBackWithResult(fragment.getView(), String.valueOf(100));
                                }
                            });
                    builder.setCancelable(true);
                    builder.setCanceledOnTouchOutside(false);
                    builder.getDialog().show();
                }
            });

        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NxDialogBuilder builder = new NxDialogBuilder(DriverLicenseEditor.this.activity)
                            .setTitle(DriverLicenseEditor.this.activity.getResources().getString(R.string.save_failed_tip))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dlg, int which) {
                                    if (Build.VERSION.SDK_INT >= 19) {
                                        uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_IMMERSIVE;
                                    } else {
                                        uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    }
                                    activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
                                    // finish() closes the progress dialog and re-enables Save, so
                                    // the user can try again with the same input.
                                    finish();
                                    dlg.dismiss();
                                }
                            }).setButtonBackground(R.id.button1, R.drawable.button_large_red_bg);
                    builder.setCancelable(true);
                    builder.setCanceledOnTouchOutside(false);
                    builder.getDialog().show();
                }
            });

        }
    }

    /**
     * Updates the row with all fields, including picturePath. On success the entry is renamed in
     * AccountDataProvider. Both outcomes close the progress dialog on the UI thread and then show
     * a dialog.
     */
    private void updateAccount(long rowId, String name, String backup, String frontPath, String backPath) {
        long updateRow = DriverLicenseDao.updateAccount(activity, String.valueOf(rowId), name, backup, frontPath, backPath, picturePath);
        if (updateRow != -1) {
            AccountDataProvider.getInstance(activity).renameChild(category, name, rowId);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    NxDialogBuilder builder = new NxDialogBuilder(DriverLicenseEditor.this.activity)
                            .setTitle(DriverLicenseEditor.this.activity.getResources().getString(R.string.edit_success_tip))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dlg, int which) {
                                    if (Build.VERSION.SDK_INT >= 19) {
                                        uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_IMMERSIVE;
                                    } else {
                                        uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    }
                                    activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
                                    // The path has just been saved with the row. Clearing it keeps
                                    // it from being handed on again when the form returns to view
                                    // mode.
                                    picturePath = null;
                                    enterViewMode();
                                    dlg.dismiss();
                                }
                            }).setButtonBackground(R.id.button1, R.drawable.button_large_red_bg);
                    builder.setCancelable(true);
                    builder.setCanceledOnTouchOutside(false);
                    builder.getDialog().show();
                }
            });

        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    NxDialogBuilder builder = new NxDialogBuilder(DriverLicenseEditor.this.activity)
                            .setTitle(DriverLicenseEditor.this.activity.getResources().getString(R.string.save_failed_tip))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dlg, int which) {
                                    if (Build.VERSION.SDK_INT >= 19) {
                                        uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_IMMERSIVE;
                                    } else {
                                        uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    }
                                    activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
                                    finish();
                                    dlg.dismiss();
                                }
                            }).setButtonBackground(R.id.button1, R.drawable.button_large_red_bg);
                    builder.setCancelable(true);
                    builder.setCanceledOnTouchOutside(false);
                    builder.getDialog().show();
                }
            });

        }
    }

    /**
     * Request 103 adds a picture from the returned bundle's path and picture_type. Request 102 is
     * accepted without any action.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {

        } else if (requestCode == 103 && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getBundleExtra("camerabundle");
            String path = bundle.getString("camera_result");
            final int type = bundle.getInt("picture_type");
            pictureAdapter.addPicture(new PictureItem(path, type, true));
            pictureAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The flag only takes effect inside a running SaveTask, which then skips the remaining
     * pictures and writes nothing.
     */
    public void suspend() {
        suspended = true;
    }

    public void resume() {
        suspended = false;
    }

    public final void disableSaveButton() {
        saveButton.setEnabled(false);
        saveButton.setTextColor(activity.getResources().getColor(R.color.grey));
    }

    public final void enableSaveButton() {
        saveButton.setEnabled(true);
        saveButton.setTextColor(activity.getResources().getColor(R.color.white));
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    public void setListener(CreditCardEditor.OnSaveListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores an empty path or one equal to the current path, compared without case. For an
     * existing row (accountId not -1) the new path is written at once. Otherwise pendingSave is
     * set, and the path is carried by the later insert.
     */
    public void onPathChanged(String path) {
        if (TextUtils.isEmpty(path))
            return;
        if (path.equalsIgnoreCase(picturePath)) {
            return;
        }
        picturePath = path;
        if (accountId != -1) {
            new Thread(this::syncPictureAfterEdit).start();
        } else {
            pendingSave = true;
        }
    }

    /**
     * Puts the buttons back after a failed or stopped save: the progress dialog is dismissed and
     * dropped, and Save is enabled.
     */
    public final void finish() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        enableSaveButton();
    }

    /**
     * Clears the form after a successful insert so another account can be entered.
     */
    public final void resetForm() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Setting null text fires the name watcher, which puts the empty-name error on nameLayout
        // and disables Save. The setError(null) below runs after it and removes that error from
        // the fresh form.
        nameInput.setText(null);
        nameInput.setFocusable(true);
        nameInput.setFocusableInTouchMode(true);
        nameInput.requestFocus();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        nameLayout.setError(null);
        backupInput.setText(null);
        disableSaveButton();
        pictureAdapter.clearPictures();
        pictureAdapter.notifyDataSetChanged();
        // The listener gets the path of the account that was just saved before the field is reset.
        if (listener != null)
            listener.onSaved(picturePath);
        picturePath = null;
    }

    /**
     * After this call pictureAdapter is null. Of the methods here, only enterViewMode checks for
     * that, so save, onActivityResult and list measuring must not run on this editor again.
     */
    public final void closeEditor() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        pictureAdapter.clearPicturesQuietly();
        pictureAdapter = null;
        if (listener != null)
            listener.onSaved(picturePath);
        picturePath = null;
    }

    /**
     * An empty name stops the save and leaves Save enabled. Otherwise the button stays disabled
     * until finish, resetForm or enterViewMode enables it again.
     */
    public void save() {
        if (!validateName()) {
            Toast.makeText(activity, "Save information failed", Toast.LENGTH_LONG).show();
            enableSaveButton();
            return;
        }
        disableSaveButton();
        progressDialog = new ProgressDialog(activity, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Creating Account...");
        progressDialog.show();

        // Get files from adapter
        List<PictureItem> pictures = pictureAdapter.getPictures();
        // Listed pictures first need their vault copies, so SaveTask does the write when it
        // completes. Without pictures both photo paths are saved as null.
        if (pictures.size() > 0) {
            new SaveTask(this).execute();
        } else {
            final String name = nameInput.getText().toString();
            final String curBackup = backupInput.getText().toString();
            if (mode == 1) {
                startInsertThread(name, curBackup, null, null);
            } else if (mode == 2) {
                saveAccountChanges(accountId, name, curBackup, null, null);
            }
        }
    }

    /**
     * Runs on the UI thread and reads the stored row for accountId synchronously; the rowId
     * argument is used only for the update. When name, backup and both photo paths all match,
     * ignoring null versus empty, no write happens. picturePath is not compared, because
     * onPathChanged already syncs it for existing rows.
     */
    public final void saveAccountChanges(long rowId, String name, String backup, String frontPath, String backPath) {

        final AccountRecord member = DriverLicenseDao.getAccount(activity, accountId);
        if (VaultUtils.equalsOrBothEmpty(name, member.getName()) &&
                VaultUtils.equalsOrBothEmpty(backup, member.getDriverBackup()) &&
                VaultUtils.equalsOrBothEmpty(frontPath, member.getPositivePhotoFilePath()) &&
                VaultUtils.equalsOrBothEmpty(backPath, member.getBackPhotoFilePath())) {
            {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                Toast.makeText(activity, activity.getResources().getString(R.string.edit_success_tip), Toast.LENGTH_SHORT).show();
                enterViewMode();

            }
        } else {
            new Thread(() -> updateAccount(rowId, name, backup, frontPath, backPath)).start();
        }

    }

    /**
     * Shows the error on nameInput itself, while the text watcher shows it on nameLayout. Only an
     * empty name fails; spaces alone pass.
     */
    public boolean validateName() {
        boolean valid = false;
        String name = nameInput.getText().toString();

        if (TextUtils.isEmpty(name)) {
            nameInput.setError(activity.getResources().getString(R.string.member_null_tip));
        } else {
            valid = true;
            nameInput.setError(null);
        }
        return valid;
    }

    /**
     * Only a path chosen for an account that was never inserted is deleted. A saved row still
     * refers to its file.
     */
    public void deleteTempFile() {
        if (accountId != -1)
            return;
        if (picturePath != null)
            MediaFileManager.deleteFileByPath(picturePath);
    }

    /**
     * Must be called once with the inflated form before any other method. In mode 2 it also shows
     * the view-mode state and starts loading the row.
     */
    public void bindViews(View view) {
        nameLayout = view.findViewById(R.id.textinputlayout_driver_name);
        nameInput = view.findViewById(R.id.input_driver_name);
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String Log = "charSequence=" + charSequence + " i=" + i + " i1=" + i1 + " i2=" + i2;
                // Save is enabled exactly when the name has at least one character. The error is
                // shown or hidden together with it.
                if (charSequence != null && charSequence.length() >= 1) {
                    nameLayout.setError(null);
                    nameLayout.setErrorEnabled(false);
                    enableSaveButton();
                } else {
                    nameLayout.setError(activity.getResources().getString(R.string.member_null_tip));
                    nameLayout.setErrorEnabled(true);
                    disableSaveButton();
                }
            }

            // Runs after onTextChanged, so Save is enabled again only while the name is not
            // empty. save() checks the name again with validateName.
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable != null && editable.length() > 0)
                    enableSaveButton();
                VaultUtils.setFullscreen(activity);
            }
        });
        // The backup text has no checks. Its watcher only restores fullscreen after each edit.
        backupInput = view.findViewById(R.id.input_driver_backup);
        backupInput.addTextChangedListener(new TextWatcher() {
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

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label holds the mode state: in mode 2 the edit label means view mode,
                // so a click unlocks the fields and pictures. Any other label, or mode 1, saves.
                if (mode == 2 && (saveButton.getText().toString()).equalsIgnoreCase(activity.getString(R.string.edit_label))) {
                    enterEditMode();
                    pictureAdapter.setEditable(true);
                } else
                    save();
            }
        });
        pictureList = view.findViewById(R.id.picture_list);
        // With more than one picture, the height is the first item's measured height plus 50 per
        // item. For example, 3 items of 200 px give (200 + 50) * 3 = 750. The 50 is the same value
        // passed to DividerDecoration below.
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(activity) {
            @Override
            public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
                int count = pictureAdapter.getItemCount();
                try {
                    if (count > 1) {
                        if (state.getItemCount() <= 0) {
                            setMeasuredDimension(widthSpec, heightSpec);
                            return;
                        }
                        View adapterView = recycler.getViewForPosition(0);
                        measureChild(adapterView, widthSpec, heightSpec);
                        int width = View.MeasureSpec.getSize(widthSpec);
                        int height = adapterView.getMeasuredHeight();
                        setMeasuredDimension(width, (height + 50) * count);
                    } else {
                        // Adding 50 to the packed MeasureSpec raises its size part by 50 and keeps
                        // the mode bits, as long as the size does not reach them.
                        super.onMeasure(recycler, state,
                                widthSpec, heightSpec + 50);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        };
        pictureList.setHasFixedSize(false);
        pictureList.setLayoutManager(layoutManager1);
        pictureList.setItemAnimator(new DefaultItemAnimator());
        pictureList.addItemDecoration(new DividerDecoration(50, activity, 1, R.drawable.divider_mileage));
        // Starts empty. In mode 2 loadAccountData fills it once the background read completes.
        pictureAdapter = new AddPictureAdapter(activity, new ArrayList<>(), mode, category);
        pictureList.setAdapter(pictureAdapter);
        if (mode == 2) {
            enterViewMode();
            loadAccountInBackground();
        }
    }

    /**
     * Locks both inputs and the pictures and puts the edit label on both Save and the
     * AudioRecordButton, which the save click handler then reads as view mode. fragment.getView()
     * must be non-null here.
     */
    public void enterViewMode() {
        nameInput.setEnabled(false);
        backupInput.setEnabled(false);
        enableSaveButton();
        saveButton.setText(activity.getResources().getString(R.string.edit_label));
        AudioRecordButton tv = fragment.getView().findViewById(R.id.em_tv_btn);
        tv.setRoundButton(activity.getResources().getString(R.string.edit_label));
        if (pictureAdapter != null) {
            if (pictureAdapter.getItemCount() > 0) {
                pictureAdapter.setEditable(false);
                pictureAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Unlocks only the text inputs. The save click handler makes the picture adapter editable
     * right after this call.
     */
    public void enterEditMode() {
        nameInput.setEnabled(true);
        backupInput.setEnabled(true);
        saveButton.setText(activity.getResources().getString(R.string.sava_info));
        AudioRecordButton tv = fragment.getView().findViewById(R.id.em_tv_btn);
        tv.setRoundButton(activity.getResources().getString(R.string.sava_info));
    }

    /**
     * Is static and keeps only a WeakReference to the editor, so a pending task does not hold the
     * editor alive. Each callback stops when the editor has been collected.
     */
    public static class SaveTask extends AsyncTask<Void, Object, Object> {
        public WeakReference<DriverLicenseEditor> owner;
        public SecureVault vault = null;
        /**
         * Set when the vault throws, and then every later picture in the loop is skipped.
         */
        public boolean cancelled;
        /**
         * Parallel to the adapter list: paths[i] is the stored path for pictures.get(i), or null
         * when no vault image was found. It stays null when the vault is missing, which
         * onPostExecute takes as the signal not to save.
         */
        public String paths[];


        public SaveTask(DriverLicenseEditor editor) {
            owner = new WeakReference<>(editor);
        }

        @Override
        public void onPreExecute() {
            final DriverLicenseEditor editor = owner.get();
            if (editor == null)
                return;
            editor.saving = true;
            cancelled = false;
        }

        @Override
        public Object doInBackground(Void... params) {
            final DriverLicenseEditor editor = owner.get();
            if (editor == null)
                return null;
            // Lowers the worker thread's priority so vault lookups and file deletes compete less
            // with the UI.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
            // A missing vault, or an exception while getting it, returns before paths is created.
            if (vault == null) {
                try {
                    CacheManager.getInstance();
                    vault = CacheManager.getCache().getCurrentVault();
                    if (vault == null) {
                        return null;
                    }
                } catch (SecureSpaceException e0) {
                    return null;
                }
            }

            Object value = null;
            int count = 0;
            List<PictureItem> pictures = editor.pictureAdapter.getPictures();
            int fileNumber = pictures.size();
            if (fileNumber > 0 && paths == null)
                paths = new String[fileNumber];
            for (int i = fileNumber - 1; i >= 0; i--) {

                PictureItem item = pictures.get(i);
                // Each remaining item posts its own finish() call and is skipped, so no path is
                // filled in for it and no file is deleted.
                if (editor.suspended || cancelled) {
                    editor.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            editor.finish();
                        }
                    });
                    continue;
                }

                String file = item.getPath();
                // Items already stored keep their path and are neither looked up again nor
                // deleted.
                if (item.isStored()) {
                    paths[i] = file;
                    continue;
                }
                try {
                    // Looks up the vault copy by the item's path. When one is found, its absolute
                    // file path replaces the item's path and the item is marked stored, so a
                    // second run skips it.
                    FileSecureImage fsi = (FileSecureImage) vault.getImageByName(file);
                    if (fsi == null) {
                        editor.activity.runOnUiThread(() -> Toast.makeText(editor.activity, "This image is not exist.", Toast.LENGTH_SHORT).show());
                    } else {
                        paths[i] = fsi.getFile().getAbsolutePath();
                        item.setStored(true);
                    }
                } catch (SecureSpaceException e) {
                    // The exception becomes the task result, which onPostExecute takes as failure.
                    // The delete and the progress count are skipped for this item.
                    value = e;
                    String msg = e.getMessage();
                    cancelled = true;
                    continue;
                } catch (RuntimeException e) {
                    // Other runtime errors are only printed. paths[i] then stays null, so the
                    // source file is kept.
                    e.printStackTrace();
                    String msg = e.getMessage();
                }
                // The source file is deleted only once its vault copy was found. When the delete
                // returns 0, the media scanner is told about the path so media indexes drop it.
                if (paths[i] != null && MediaFileManager.deleteFileByPath(file) == 0) {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(file)));
                    editor.activity.sendBroadcast(intent);
                }

                // Notify each update operation
                count++;
                // Publishes the count and then the item. onProgressUpdate does nothing with
                // either.
                publishProgress(count);
                publishProgress(item);
            }
            return value;
        }

        @Override
        public void onProgressUpdate(Object... item) {
        }

        /**
         * Splits paths by picture type, saves the form and clears the saving flag.
         */
        @Override
        public void onPostExecute(Object result) {
            final DriverLicenseEditor editor = owner.get();
            if (editor == null)
                return;
            // A suspended editor, a vault error or a missing vault only resets the buttons, and
            // nothing is written.
            if (editor.suspended || result != null || paths == null) {
                editor.finish();
                return;
            }
            final String name = editor.nameInput.getText().toString();
            final String newBackup = editor.backupInput.getText().toString();
            List<PictureItem> pictures = editor.pictureAdapter.getPictures();

            int fileNumber = pictures.size();

            String curFront = null;
            String curBack = null;
            if ((fileNumber == 0)) {

            } else {
                // Type 1 fills the front path and any other type fills the back path. If two items
                // share a type, the one with the higher index wins. For example, types [2, 1] give
                // curBack = paths[0] and curFront = paths[1].
                for (int i = 0; i < fileNumber; i++) {
                    int type = pictures.get(i).getType();
                    if (type == 1) {
                        curFront = paths[i];
                    } else {
                        curBack = paths[i];
                    }
                }
            }
            // Mode 1 inserts on a new thread. Mode 2 compares with the stored row on this thread
            // and updates only when something changed.
            if (editor.mode == 1) {
                editor.startInsertThread(name, newBackup, curFront, curBack);
            } else if (editor.mode == 2) {
                editor.saveAccountChanges(editor.accountId, name, newBackup, curFront, curBack);
            }
            editor.saving = false;
        }
    }
}
