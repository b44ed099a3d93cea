/*
 * Runs a form that adds or edits one account record, with five text inputs, a list of pictures and
 * one action button that either unlocks the form or saves it. bindViews wires the views and, in
 * edit mode (mode 2), locks the form and loads the stored record on a background thread, then
 * fills the form on the UI thread. Saving checks the name and shows a progress dialog. Pictures
 * that are not yet stored go into the current vault through SaveImagesTask first. The record is
 * then inserted or updated through OutdoorLicenseStore on a worker thread, and a dialog reports
 * the outcome. The methods share mutable state (picturePath, progressDialog, paused, saving,
 * pictureAdapter) across the UI thread and worker threads, and bindViews must run before any
 * method that touches the views.
 */
package app.account.edit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.OutdoorLicenseStore;
import app.account.model.AccountRecord5;
import app.account.model.PictureItem;
import app.accounts.AddPictureAdapter;
import app.common.util.MediaFileManager;
import app.gallery.account.AccountDataProvider;
import app.image.CacheManager;
import app.ui.decoration.DividerDecoration;
import app.safebox.storage.FileSecureImage;
import app.util.VaultUtils;
import app.vault.SecureVault;
import app.vault.VaultManager;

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
 * Implements StringCallback so the date picker opened from the expires date field can return the
 * chosen date through onValueReady.
 */
public class AccountEditHelper implements StringCallback {

    public MainActivity activity;

    /**
     * saveAccount and SaveImagesTask.onPostExecute act only on 1 (insert) and 2 (update).
     */
    public int mode; // 1 = add, 2 = edit
    public int groupId;
    /**
     * -1L is treated as "no stored row": deleteTempPicture only deletes in that case, and
     * updatePicturePath defers its write.
     */
    public long accountRowId;
    public RoundButton actionButton;
    /**
     * Holds the last system UI flags applied when a result dialog button is pressed.
     */
    public int savedUiVisibility;
    /**
     * Created by saveAccount and dismissed and nulled by dismissAndEnable, resetForm and
     * releaseAll. updateAccount and applyEdit call isShowing on it without a null check, so they
     * rely on saveAccount having created it.
     */
    public ProgressDialog progressDialog = null;
    /**
     * Toggled by pause and resume. SaveImagesTask reads it for each picture and again in
     * onPostExecute to abandon a save.
     */
    public boolean paused;
    /**
     * Set true in SaveImagesTask.onPreExecute and set false only at the end of onPostExecute, once
     * it has handed off to insert or edit.
     */
    public boolean saving;

    public RecyclerView pictureList;
    public AddPictureAdapter pictureAdapter;

    public TextInputEditText nameInput;
    public TextInputLayout nameLayout;
    public TextInputEditText expiresDateInput;
    public TextInputLayout expiresDateLayout;
    public TextInputEditText approvedWildlifeInput;
    public TextInputEditText maximumQuotaInput;
    public TextInputEditText outdoorStateInput;

    /**
     * Written by fetchAccount on a background thread and read by populateFields after that method
     * is posted to the UI thread.
     */
    public AccountRecord5 accountData = null;
    /**
     * populateFields invokes this without a null check whenever the record has a non-empty audio
     * path, so setPathCallback must be called before an edit-mode load.
     */
    public ResultCallback pathCallback;
    /**
     * resetForm and releaseAll pass the current picturePath to this listener just before clearing
     * it.
     */
    public ResultListener resultListener;
    /**
     * Holds the value from getAudioPath. It is passed as the last argument to insertLicense and
     * updateLicense and written alone through updateAudioPath.
     */
    public String picturePath = null;
    /**
     * Set when updatePicturePath gets a new path before any row exists. Cleared after a successful
     * insert, because insertLicense already received picturePath.
     */
    public boolean pendingPathUpdate = false;
    public DetailAccountFragment fragment;

    /**
     * Only stores references. No view is looked up until bindViews runs.
     */
    public AccountEditHelper(MainActivity activity, int mode, int groupId, long accountRowId, RoundButton button, DetailAccountFragment fragment) {
        this.activity = activity;
        this.mode = mode;
        this.groupId = groupId;
        this.accountRowId = accountRowId;
        this.actionButton = button;
        this.fragment = fragment;
    }

    /**
     * Removes the file at picturePath only for an unsaved record (row id -1). For a stored row the
     * file is left in place.
     */
    public void deleteTempPicture() {
        if (accountRowId != -1L) {
            return;
        }
        if (picturePath != null) {
            MediaFileManager.deleteFileByPath(picturePath);
        }
    }

    /**
     * Makes the form read-only for edit mode but enables the button, because in this state the
     * button works as the "edit" toggle. The edit_label text set here is the exact value the click
     * handler compares against. The fragment must have a view, because the AudioRecordButton label
     * is set through it.
     */
    public void lockFields() {
        nameInput.setEnabled(false);
        expiresDateInput.setEnabled(false);
        approvedWildlifeInput.setEnabled(false);
        maximumQuotaInput.setEnabled(false);
        outdoorStateInput.setEnabled(false);
        enableSaveButton();
        actionButton.setText(activity.getResources().getString(R.string.edit_label));
        AudioRecordButton audioRecordButton =  fragment.getView().findViewById(R.id.em_tv_btn);
        audioRecordButton.setRoundButton(activity.getResources().getString(R.string.edit_label));
        // The adapter is refreshed only when it holds pictures.
        if (pictureAdapter != null && pictureAdapter.getItemCount() > 0) {
            pictureAdapter.setEditable(false);
            pictureAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Does not touch the picture adapter. The click handler makes it editable right after calling
     * this. The sava_info label makes the next click go to saveAccount.
     */
    public void unlockFields() {
        nameInput.setEnabled(true);
        expiresDateInput.setEnabled(true);
        approvedWildlifeInput.setEnabled(true);
        maximumQuotaInput.setEnabled(true);
        outdoorStateInput.setEnabled(true);
        actionButton.setText(activity.getResources().getString(R.string.sava_info));
        AudioRecordButton audioRecordButton =  fragment.getView().findViewById(R.id.em_tv_btn);
        audioRecordButton.setRoundButton(activity.getResources().getString(R.string.sava_info));
    }


    /**
     * Must run once before the other methods use the input fields, the button or pictureAdapter,
     * because they are all assigned here.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void bindViews(View rootView) {

        nameLayout = rootView.findViewById(R.id.textinputlayout_full_name);
        nameInput = rootView.findViewById(R.id.input_full_name);
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                String description = "charSequence=" + charSequence + " i=" + start + " i1=" + before +" i2=" + count;

                // An empty name shows member_null_tip on the layout and disables the button, and
                // any character clears the error and enables it. For example, deleting the last
                // character gives length 0, so the button is disabled.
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

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit re-applies VaultUtils.setFullscreen, and the other three text
                // watchers do the same.
                VaultUtils.setFullscreen(activity);
            }
        });
        expiresDateLayout = rootView.findViewById(R.id.textinputlayout_expires_date);
        expiresDateInput = rootView.findViewById(R.id.input_expires_date);
        // ACTION_DOWN opens the date picker seeded with the current text and consumes the event.
        // The picked value comes back through onValueReady, not through typing.
        expiresDateInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    VaultUtils.showDatePicker(activity, expiresDateInput.getText().toString(), AccountEditHelper.this);
                    return true;
                }

                return false;
            }
        });
        // Opens the picker when focus arrives without a touch, for example through requestFocus or
        // key navigation.
        expiresDateInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    VaultUtils.showDatePicker(activity, expiresDateInput.getText().toString(), AccountEditHelper.this);
                }
            }
        });
        approvedWildlifeInput = rootView.findViewById(R.id.input_approved_wildlife);
        approvedWildlifeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                VaultUtils.setFullscreen(activity);
            }
        });
        maximumQuotaInput = rootView.findViewById(R.id.input_maximum_quota);
        maximumQuotaInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                VaultUtils.setFullscreen(activity);
            }
        });
        outdoorStateInput = rootView.findViewById(R.id.input_outdoor_state);
        outdoorStateInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                VaultUtils.setFullscreen(activity);
            }
        });
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In edit mode the button's current label decides its action: if it equals
                // edit_label (ignoring case), the form and pictures are unlocked, otherwise the
                // record is saved. In add mode every click saves.
                if (mode == 2 && actionButton.getText().toString().equalsIgnoreCase(activity.getString(R.string.edit_label))) {
                    unlockFields();
                    pictureAdapter.setEditable(true);
                } else {
                    saveAccount();
                }
            }
        });
        pictureList = rootView.findViewById(R.id.picture_list);
        // With more than one adapter item, the height is (first child's measured height + 50) ×
        // item count and the width is the size from widthSpec. For example, a 200 px row with 3
        // items gives (200+50)×3 = 750 px. With 0 or 1 item it defers to the default measure with
        // heightSpec + 50, which raises the encoded size by 50.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity){
            @Override
            public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
                int itemCount = pictureAdapter.getItemCount();
                try {
                    if (itemCount > 1) {
                        // When the state has no items, the incoming specs are passed to
                        // setMeasuredDimension unchanged.
                        if (state.getItemCount() <= 0) {
                            setMeasuredDimension(widthSpec, heightSpec);
                            return;
                        }

                        // Only position 0 is measured, and its height is used for every row.
                        View firstChild = recycler.getViewForPosition(0);
                        measureChild(firstChild, widthSpec, heightSpec);

                        // 指定RecyclerView的宽和高
                        int w =  View.MeasureSpec.getSize(widthSpec);
                        int measuredHeight = firstChild.getMeasuredHeight();
                        int h = (measuredHeight + 50) * itemCount;
                        setMeasuredDimension(w, h);
                    } else {
                        super.onMeasure(recycler, state, widthSpec, heightSpec + 50);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        };
        pictureList.setHasFixedSize(false);
        pictureList.setLayoutManager(layoutManager);
        pictureList.setItemAnimator(new DefaultItemAnimator());
        // The 50 passed to the divider is the same per-row extra that onMeasure adds.
        pictureList.addItemDecoration(new DividerDecoration(50,
                activity, 1,  R.drawable.divider_mileage));
        // The adapter starts empty. populateFields or onCameraResult fills it later.
        pictureAdapter = new AddPictureAdapter(activity, new ArrayList<PictureItem>(), mode, groupId);
        pictureList.setAdapter(pictureAdapter);
        // Locks the form before loading, so the fields stay read-only while the background fetch
        // runs.
        if (mode == 2) {
            lockFields();
            loadAccountInBackground();
        }
    }

    /**
     * Runs the lookup on a plain Thread. The result is posted back to the UI thread.
     */
    public void loadAccountInBackground() {
        new Thread(this::fetchAccount).start();
    }

    private void fetchAccount() {
        // If the lookup returns null, nothing is posted and the locked form stays empty.
        accountData = OutdoorLicenseStore.getLicense(activity, accountRowId);
        if (activity != null && accountData != null) {
            activity.runOnUiThread(this::populateFields);
        }
    }

    /**
     * Runs on the UI thread. Each stored path is resolved through VaultUtils.getSecuredPath, the
     * inputs are filled, existing picture files are added to the adapter, and corrected paths are
     * written back on worker threads.
     */
    public final void populateFields() {
        if (accountData != null) {
            boolean needUpdatePicture = false;
            picturePath = accountData.getAudioPath();
            // Audio path cases: a non-empty secured path replaces picturePath and is written back.
            // A missing file with no secured path sets picturePath to null, and that null is
            // written back. An existing file with no secured path causes no write. pathCallback
            // receives the result in every case.
            if (!TextUtils.isEmpty(picturePath)) {
                String securedPath = VaultUtils.getSecuredPath(activity, picturePath);
                boolean pathExist = false;
                if (!TextUtils.isEmpty(securedPath)) {
                    picturePath = securedPath;
                    pathExist = true;
                }

                boolean exist = new File(picturePath).exists();
                if (!exist || pathExist == true) {
                    if (pathExist == false) picturePath = null;
                    new Thread(this::uploadPicture).start();
                }
                pathCallback.onResult(picturePath);
            }
            nameInput.setText(accountData.getFullName());
            expiresDateInput.setText(accountData.getExpiresDate());
            approvedWildlifeInput.setText(accountData.getApprovedWildlife());
            maximumQuotaInput.setText(accountData.getMaximumQuota());
            outdoorStateInput.setText(accountData.getOutdoorState());
            // A non-empty secured path marks the photo for a write-back even if the file then
            // turns out to exist.
            String picture1 = accountData.getPositivePhotoPath();
            if(!TextUtils.isEmpty(picture1)) {
                String securedPath1 = VaultUtils.getSecuredPath(activity, picture1);
                if (!TextUtils.isEmpty(securedPath1)) {
                    picture1 = securedPath1;
                    needUpdatePicture = true;
                }

                File file1 = new File(picture1);
                // A missing or non-regular file is dropped and null is written for it. A valid one
                // is shown as a type 1 item.
                if (TextUtils.isEmpty(picture1)|| !file1.exists() || !file1.isFile()) {
                    needUpdatePicture = true;
                    picture1 = null;
                } else {
                    pictureAdapter.addPicture(new PictureItem(picture1, 1, true));
                }

                // The adapter is notified only when it holds at least one picture.
                if(pictureAdapter.getPictures().size() > 0) {
                    pictureAdapter.notifyDataSetChanged();
                }
            }

            // Same handling as the front photo, for the back photo as type 2.
            String picture2 = accountData.getBackPhotoPath();
            if(!TextUtils.isEmpty(picture2)) {
                String securedPath1 = VaultUtils.getSecuredPath(activity, picture2);
                if (!TextUtils.isEmpty(securedPath1)) {
                    picture2 = securedPath1;
                    needUpdatePicture = true;
                }

                File file2 = new File(picture2);
                if (!TextUtils.isEmpty(picture2) && file2.exists() && file2.isFile()) {
                    pictureAdapter.addPicture(new PictureItem(picture2, 2, true));
                } else {
                    picture2 = null;
                    needUpdatePicture = true;
                }

                if(pictureAdapter.getPictures().size() > 0) {
                    pictureAdapter.notifyDataSetChanged();
                }
            }

            // The values are copied into effectively final locals for the lambda. Both photo paths
            // are written together, and a photo whose stored value was empty keeps that original
            // value.
            if (needUpdatePicture == true) {
                String picture1Path = picture1;
                String picture2Path = picture2;
                new Thread(() ->{
                    uploadPictureFiles(picture1Path, picture2Path);
                }).start();
            }
        } else {
            // Shows a toast and pops the fragment with "failed" when there is no record.
            Toast.makeText(activity, "Data isn't exist!", Toast.LENGTH_SHORT).show();
            fragment.popBackWithResult(fragment.getView(), "failed");
        }
    }

    /**
     * Writes picturePath as this row's audio path. It runs on a worker thread started by
     * populateFields.
     */
    private void uploadPicture() {
        OutdoorLicenseStore.updateAudioPath(activity, String.valueOf(accountRowId), picturePath);
    }

    private void uploadPictureFiles(String picture1Path, String picture2Path) {
        OutdoorLicenseStore.updatePhotoPaths(activity, String.valueOf(accountRowId), picture1Path, picture2Path);
    }

    /**
     * Same write as uploadPicture, started by updatePicturePath.
     */
    private void refreshPicture() {
        OutdoorLicenseStore.updateAudioPath(activity, String.valueOf(accountRowId), picturePath);
    }


    /**
     * Every value is captured at call time, so later edits to the form do not affect this insert.
     */
    public final void startInsertThread(String fullName, String expiresDate, String approvedWildlife, String maximumQuota, String outdoorState, String positivePhotoPath, String backPhotoPath) {
        new Thread(() -> insertAccount(fullName, expiresDate, approvedWildlife, maximumQuota, outdoorState, positivePhotoPath, backPhotoPath)).start();
    }

    /**
     * For request 103 with RESULT_OK, the path and type are read from the "camerabundle" extras
     * and added as a new picture. Request 102 with RESULT_OK does nothing. Other results are
     * ignored.
     */
    public void onCameraResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
        } else if (requestCode == 103 && resultCode == Activity.RESULT_OK) {
            String accountPhotoPath = data.getBundleExtra("camerabundle").getString("camera_result");
            int accountPhotoType = data.getBundleExtra("camerabundle").getInt("picture_type");
            PictureItem pictureItem = new PictureItem(accountPhotoPath, accountPhotoType, true);
            pictureAdapter.addPicture(pictureItem);
            pictureAdapter.notifyDataSetChanged();
        }
    }

    /**
     * SaveImagesTask picks this up on its next picture and in onPostExecute.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /**
     * Runs on a worker thread, and -1 from insertLicense means failure. On success the name is
     * added under groupId in AccountDataProvider and a dialog follows: add_next clears the form
     * for another entry, while finish_add releases everything and pops back with "100".
     */
    private void insertAccount(String fullName, String expiresDate, String approvedWildlife, String maximumQuota, String outdoorState, String positivePhotoPath, String backPhotoPath) {

        long id = OutdoorLicenseStore.insertLicense(activity, fullName, expiresDate, approvedWildlife, maximumQuota, outdoorState, positivePhotoPath, backPhotoPath, picturePath);

        if (id != -1) {
            // insertLicense already stored picturePath, so no separate path write is pending.
            pendingPathUpdate = false;
            AccountDataProvider.getInstance(activity).addChild(groupId, fullName, id);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new NxDialogBuilder(activity)
                            .setMessage(activity.getResources().getString(R.string.sava_success_tip))
                            .setPositiveButton(R.string.add_next, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // On API 19 and above, IMMERSIVE is added to HIDE_NAVIGATION.
                                    // Below that, only the navigation bar is hidden.
                                    if (android.os.Build.VERSION.SDK_INT >= 19) {
                                        savedUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    } else {
                                        savedUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    }

                                    activity.getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);

                                    resetForm();
                                    dialog.dismiss();
                                }
                            }).setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                            .setNegativeButton(R.string.finish_add, new DialogInterface.OnClickListener() {
                                                 @Override
                                                 public void onClick(DialogInterface dialog, int which) {
                                                     if (android.os.Build.VERSION.SDK_INT >= 19) {
                                                         savedUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                                     } else {
                                                         savedUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                                     }

                                                     activity.getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);

                                                     // Runs before popping back. It nulls pictureAdapter,
                                                     // so the helper can no longer save afterwards.
                                                     releaseAll();
                                                     dialog.dismiss();
                                                     fragment.popBackWithResult(fragment.getView(), String.valueOf(100));
                                                 }
                                             }).setCancelable(true)
                            .setCanceledOnTouchOutside(false).getDialog()
                            .show();
                }
            });

        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    new NxDialogBuilder(activity)
                            .setTitle(activity.getResources().getString(R.string.save_failed_tip))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (android.os.Build.VERSION.SDK_INT >= 19) {
                                savedUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                            } else {
                                savedUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                            }

                            activity.getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);

                            // Dismisses the progress dialog and re-enables the button so the save
                            // can be retried.
                            dismissAndEnable();
                            dialog.dismiss();
                        }
                    }).setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                    .setCancelable(true)
                            .setCanceledOnTouchOutside(false).getDialog()
                            .show();
                }
            });
        }
    }
    /**
     * Runs on a worker thread started by applyEdit, and -1 from updateLicense means failure. On
     * success the entry is renamed in AccountDataProvider, and pressing OK relocks the form.
     */
    private void updateAccount(long accountId, String fullName, String expiresDate, String approvedWildlife, String maximumQuota, String outdoorState, String positivePhotoPath, String backPhotoPath) {

        long id = -1;

        id = OutdoorLicenseStore.updateLicense(activity, String.valueOf(accountId), fullName, expiresDate, approvedWildlife, maximumQuota, outdoorState, positivePhotoPath, backPhotoPath, picturePath);

        if (id != -1) {
            AccountDataProvider.getInstance(activity).renameChild(groupId, fullName, accountId);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    new NxDialogBuilder(activity)
                            .setTitle(activity.getResources().getString(R.string.edit_success_tip))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (android.os.Build.VERSION.SDK_INT >= 19) {
                                savedUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                            } else {
                                savedUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                            }

                            activity.getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
                            // After this, updatePicturePath treats any non-empty path as new,
                            // because equalsIgnoreCase(null) is false.
                            picturePath = null;
                            lockFields();
                            dialog.dismiss();
                        }
                    }).setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(false).getDialog()
                            .show();
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    new NxDialogBuilder(activity)
                            .setTitle(activity.getResources().getString(R.string.save_failed_tip))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (android.os.Build.VERSION.SDK_INT >= 19) {
                                savedUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                            } else {
                                savedUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                            }

                            activity.getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
                            dismissAndEnable();
                            dialog.dismiss();
                        }
                    }).setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                    .setCancelable(true)
                            .setCanceledOnTouchOutside(false).getDialog()
                            .show();
                }
            });
        }
    }

    /**
     * A grey label goes with the disabled state. The name watcher, resetForm and saveAccount call
     * this.
     */
    public final void disableSaveButton() {
        actionButton.setEnabled(false);
        actionButton.setTextColor(activity.getResources().getColor(R.color.grey));
    }

    public final void enableSaveButton() {
        actionButton.setEnabled(true);
        actionButton.setTextColor(activity.getResources().getColor(R.color.white));
    }


    public void setPathCallback(ResultCallback callback) {
        this.pathCallback = callback;
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * The date picker's result replaces the expires date text.
     */
    @Override
    public void onValueReady(String value) {
        expiresDateInput.setText(value);
    }

    /**
     * Ignores empty paths and paths equal to the current one, ignoring case; for example "/x/a"
     * followed by "/X/A" does nothing. Before a row exists, the path is only kept and flagged, and
     * the insert carries it. Otherwise it is written on a worker thread.
     */
    public void updatePicturePath(String path) {
        if (TextUtils.isEmpty(path)) return;
        if (path.equalsIgnoreCase(picturePath)) return;
        picturePath = path;
        if (accountRowId == -1L) {
            pendingPathUpdate = true;
            return;
        }
        new Thread(this::refreshPicture).start();
    }

    /**
     * Works with a null dialog. It only dismisses and drops it when present, then enables the
     * button.
     */
    public final void dismissAndEnable() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        enableSaveButton();
    }

    /**
     * Prepares the add form for another entry. Clearing the name fires its watcher, which sets the
     * error and disables the button. nameLayout.setError(null) then removes the error text, while
     * disableSaveButton keeps the button off until a name is typed.
     */
    public final void resetForm() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        nameInput.setText(null);
        nameInput.setFocusable(true);
        nameInput.setFocusableInTouchMode(true);
        nameInput.requestFocus();
        // Keeps the soft keyboard shown for the refocused name field.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        nameLayout.setError(null);
        expiresDateInput.setText(null);
        expiresDateLayout.setError(null);
        approvedWildlifeInput.setText(null);
        maximumQuotaInput.setText(null);
        outdoorStateInput.setText(null);
        disableSaveButton();
        pictureAdapter.clearPictures();
        pictureAdapter.notifyDataSetChanged();
        if (resultListener != null) resultListener.onResult(picturePath);
        picturePath = null;
    }

    /**
     * The last call expected on this helper. pictureAdapter is null afterwards, so any later call
     * that uses pictures would fail.
     */
    public final void releaseAll() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        pictureAdapter.clearPicturesQuietly();
        pictureAdapter = null;
        if (resultListener != null) resultListener.onResult(picturePath);
        picturePath = null;
    }


    /**
     * With pictures, the form values are read in SaveImagesTask.onPostExecute after the images are
     * stored. Without pictures, they are read here and passed with null photo paths. An invalid
     * name leaves the progress dialog unshown and re-enables the button.
     */
    public void saveAccount() {

        if (validateName()) {
            disableSaveButton();
            progressDialog = new ProgressDialog(activity, R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Creating Account...");
            progressDialog.show();
            if(pictureAdapter.getPictures().size() > 0) {
                SaveImagesTask task = new SaveImagesTask(this);
                task.execute();
            } else {
                String fullName = nameInput.getText().toString();
                String expiresDate = expiresDateInput.getText().toString();
                String approvedWildlife = approvedWildlifeInput.getText().toString();
                String maximumQuota = maximumQuotaInput.getText().toString();
                String outdoorState = outdoorStateInput.getText().toString();
                if (mode == 1) {
                    startInsertThread(fullName, expiresDate, approvedWildlife, maximumQuota, outdoorState,null, null);
                }
                else if (mode == 2) {
                    applyEdit(accountRowId, fullName, expiresDate , approvedWildlife, maximumQuota, outdoorState, null, null);
                }
            }
        }
        else {
            Toast.makeText(activity, "Save information failed", Toast.LENGTH_LONG).show();
            enableSaveButton();
        }

    }

    /**
     * Called on the UI thread from both saveAccount and onPostExecute. It reloads the stored row
     * on that thread and compares the seven fields with VaultUtils.equalsOrBothEmpty. Any
     * difference starts updateAccount on a worker thread. For example, changing only maximumQuota
     * from "5" to "6" triggers an update. picturePath is not part of the comparison.
     */
    public final void applyEdit(long id, String fullName, String expiresDate, String approvedWildlife, String maximumQuota, String outdoorState, String positivePhotoPath, String backPhotoPath) {
        AccountRecord5 editoriginalaccount = OutdoorLicenseStore.getLicense(activity, accountRowId);
        if (!VaultUtils.equalsOrBothEmpty(fullName,editoriginalaccount.getFullName())
                || !VaultUtils.equalsOrBothEmpty(expiresDate,editoriginalaccount.getExpiresDate())
                || !VaultUtils.equalsOrBothEmpty(approvedWildlife,editoriginalaccount.getApprovedWildlife())
                || !VaultUtils.equalsOrBothEmpty(maximumQuota,editoriginalaccount.getMaximumQuota())
                || !VaultUtils.equalsOrBothEmpty(outdoorState,editoriginalaccount.getOutdoorState())
                || !VaultUtils.equalsOrBothEmpty(positivePhotoPath,editoriginalaccount.getPositivePhotoPath())
                || !VaultUtils.equalsOrBothEmpty(backPhotoPath, editoriginalaccount.getBackPhotoPath())
        ) {
            new Thread(() -> {
                updateAccount(id, fullName, expiresDate, approvedWildlife, maximumQuota, outdoorState, positivePhotoPath, backPhotoPath);
            }).start();
        }
        else {
            // No change was found: the dialog is closed, success is reported and the form is
            // relocked without writing anything.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(activity, activity.getResources().getString(R.string.edit_success_tip), Toast.LENGTH_SHORT).show();
            lockFields();
        }
    }
    /**
     * The error is set on the input itself, unlike the text watcher, which sets it on nameLayout.
     * An empty name returns false.
     */
    public boolean validateName() {
        boolean valid = true;

        String name = nameInput.getText().toString();

        if (TextUtils.isEmpty(name)) {
            nameInput.setError(activity.getResources().getString(R.string.member_null_tip));
            valid = false;
        } else {
            nameInput.setError(null);
        }

        return valid;
    }











    /**
     * Receives picturePath from resetForm and releaseAll just before it is cleared.
     */
    public interface ResultListener {
        void onResult(String imagePath);
    }

    /**
     * Holds the helper weakly, so a running task does not keep it reachable. doInBackground stores
     * each picture not yet stored in the current vault and records each final path at the
     * picture's adapter index. onPostExecute passes those paths to insert or edit.
     */
    public static class SaveImagesTask extends AsyncTask<Void, Object, Object> {

        public WeakReference<AccountEditHelper> activityRef;
        /**
         * The current vault, looked up once per run in doInBackground.
         */
        public SecureVault storage = null;
        /**
         * Set by a vault or runtime error. Later pictures are then skipped and onPostExecute
         * abandons the save.
         */
        public boolean hasError;
        /**
         * Index-aligned with the adapter list. A slot stays null for a skipped or missing picture.
         */
        public String[] paths;

        public SaveImagesTask(AccountEditHelper activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public Object doInBackground(Void... voids) {

            AccountEditHelper activity = activityRef.get();
            Exception lastError = null;
            if (activity == null) return null;

            // Image work runs at the lowest thread priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

            // A SecureSpaceException or a null vault returns before paths is allocated, so
            // onPostExecute sees paths == null and only re-enables the button.
            if (storage == null) {
                try {
                    VaultManager vaultManager = CacheManager.getInstance().getCache();
                    storage = vaultManager.getCurrentVault();
                } catch (SecureSpaceException e) {
                    return null;
                }
                if (storage == null) return null;
            }
            List<PictureItem> pictureData = activity.pictureAdapter.getPictures();
            int count = pictureData.size();
            int progress = 0;

            if (count > 0 && paths == null) {
                paths = new String[count];
            }

            // The list is walked backwards, but every result is stored by index, so the order does
            // not change which path goes with which picture.
            for (int j = count -1; j >= 0; j--) {
                PictureItem pictureItem = pictureData.get(j);
                // While paused or after an error, each remaining item posts dismissAndEnable and
                // is left unprocessed.
                if (activity.paused || hasError) {

                    activity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.dismissAndEnable();
                        }
                    });
                }
                else {
                    String path = pictureItem.getPath();
                    // Already stored items keep their path unchanged.
                    if (pictureItem.isStored() == true){
                        paths[j] = path;
                        continue; // This picture has been encrypted.
                    }
                    try {
                        // On success, the stored file's absolute path replaces the original, and
                        // the item is marked stored so a later save skips it.
                        FileSecureImage secureImage = (FileSecureImage)storage.getImageByName(path);
                        // A missing image only shows a toast and leaves its slot null. It is not
                        // an error, so the save continues.
                        if (secureImage == null) {
                            activity.activity.runOnUiThread(() ->
                                    Toast.makeText(activity.activity, "This image is not exist.", Toast.LENGTH_SHORT).show());
                            continue;
                        } else {
                            paths[j] = secureImage.getFile().getAbsolutePath();
                            pictureItem.setStored(true);
                        }
                    } catch (SecureSpaceException error) {
                        lastError = error;
                        lastError.getMessage();
                        hasError = true;
                        continue;
                    } catch (RuntimeException re) {
                        re.printStackTrace();
                        re.getMessage();
                        hasError = true;
                        continue;
                    }
                    // The original file is deleted after storing. A return value of 0 triggers a
                    // media scanner broadcast for the deleted path.
                    int type = MediaFileManager.deleteFileByPath(path);
                    if (type == 0) {
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.fromFile(new File(path)));
                        activity.activity.sendBroadcast(intent);
                    }
                    // Each stored picture publishes a count and the item, and onProgressUpdate
                    // discards both.
                    publishProgress(++progress);
                    publishProgress(pictureItem);
                }
            }

            return lastError;
        }

        @Override
        public void onPostExecute(Object result) {
            // The result is not used. A pause, a vault error or a missing vault cancels the save
            // and only re-enables the button.
            AccountEditHelper activity = activityRef.get();
            if (activity == null) return;
            if (activity.paused || hasError || paths == null) {
                activity.dismissAndEnable();
                return;
            }
            String fullName = activity.nameInput.getText().toString();
            String expiresDate = activity.expiresDateInput.getText().toString();
            String approvedWildlife = activity.approvedWildlifeInput.getText().toString();
            String maximumQuota = activity.maximumQuotaInput.getText().toString();
            String outdoorState = activity.outdoorStateInput.getText().toString();
            String positivePhotoPath = null;
            String positivePicturePath = null;
            String backPhotoPath = null;
            // Each item's type selects which path variable gets its slot in paths.
            List<PictureItem> pictureData = activity.pictureAdapter.getPictures();
            int count = pictureData.size();
            if (count != 0) {
                for(int j = 0; j < count; j++) {
                    PictureItem pictureItem = pictureData.get(j);
                    int pictureType = pictureItem.getType();
                    // Type 1 fills positivePhotoPath and any other type fills backPhotoPath. If two
                    // items share a type, the later one wins.
                    if (pictureType == 1) {
                        positivePicturePath = paths[j];
                    } else {
                        backPhotoPath = paths[j];
                    }
                }
                // Stays null when no type 1 item exists.
                positivePhotoPath = positivePicturePath;
            }
            // mode decides whether the collected values go to an insert or an edit.
            if (activity.mode == 1) {
                activity.startInsertThread(fullName, expiresDate, approvedWildlife, maximumQuota, outdoorState, positivePhotoPath, backPhotoPath);
            } else if (activity.mode == 2) {
                activity.applyEdit(activity.accountRowId, fullName, expiresDate, approvedWildlife, maximumQuota, outdoorState, positivePhotoPath, backPhotoPath);
            }
            activity.saving = false;
        }

        @Override
        public void onPreExecute() {
            AccountEditHelper activity = activityRef.get();
            if (activity == null) return;
            activity.saving = true;
            hasError = false;
        }

        /**
         * Published progress values are not used.
         */
        @Override
        public void onProgressUpdate(Object... values) {
        }
    }

}
