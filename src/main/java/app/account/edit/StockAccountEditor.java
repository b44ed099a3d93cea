/*
 * Drives the create and edit form for a stock account record. bindViews looks up the views and
 * attaches their listeners; until it runs, every view field is null. A type 2 editor loads its
 * stored record on a worker thread and shows it read-only until the Edit button unlocks it. save
 * checks the company name and, when the picture list is non-empty, first runs SaveImagesTask to
 * turn each picture into its file in the current secure vault. Either way the insert or update
 * runs on a plain thread, and its result comes back through a dialog posted with runOnUiThread
 * that resets the form, releases state or returns to read-only.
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

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.VaultUtils;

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

import app.accounts.AddPictureAdapter;
import app.account.AccountDatabase;
import app.gallery.account.AccountDataProvider;
import app.common.util.MediaFileManager;
import app.image.CacheManager;
import app.safebox.storage.FileSecureImage;
import app.vault.SecureVault;
import app.vault.VaultManager;
import app.account.model.AccountRecord7;
import app.account.model.PictureItem;
import app.ui.decoration.DividerDecoration;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * State is kept in public fields that the UI thread, the worker threads and SaveImagesTask all
 * read and write directly.
 */
public class StockAccountEditor {

    public MainActivity activity;
    public DetailAccountFragment fragment;
    /**
     * Holds the last system UI flags applied by a result dialog; it is written and passed straight
     * to setSystemUiVisibility.
     */
    public int mode;
    /**
     * Value 1 inserts a new record and 2 edits the record at accountId; save and SaveImagesTask
     * dispatch on it, and bindViews shows a type 2 form read-only and loads it.
     */
    public int type;
    /**
     * The group in which AccountDataProvider adds or renames this record's child entry; it is also
     * handed to AddPictureAdapter.
     */
    public int groupIndex;
    /**
     * A value of -1 marks a record not yet inserted: setPicturePath then only sets pendingSave,
     * and deletePictureFile removes the file only in that case.
     */
    public long accountId;
    /**
     * Created by save; dismissProgress, resetForm and releaseState dismiss it and set it back to
     * null.
     */
    public ProgressDialog progressDialog = null;
    public TextInputLayout companyNameLayout;
    public TextInputEditText companyNameInput;
    public Spinner fundTypeSpinner;
    /**
     * Text of the selected spinner item, seeded in bindViews and kept current by the selection
     * listener; it is sent as is to the insert or update.
     */
    public String fundType = null;
    public TextInputLayout stockFundAccountLayout;
    public TextInputEditText stockFundAccountInput;
    public TextInputEditText tradePasswordInput;
    public TextInputEditText loginPasswordInput;
    public TextInputEditText stockBackupInput;
    public AddPictureAdapter pictureAdapter;
    public RoundButton saveButton;
    /**
     * Written on the worker thread in loadAccount and read on the UI thread by populateForm.
     */
    public AccountRecord7 accountRecord = null;
    /**
     * Holds the record's getAudioPath value, replaced by its secured path when one exists, or a
     * name given to setPicturePath; both database writes receive it as their last argument.
     */
    public String picturePath = null;
    /**
     * True when a path arrived through setPicturePath before the record existed; a successful
     * insert clears it.
     */
    public boolean pendingSave = false;
    /**
     * Set by SaveImagesTask in onPreExecute and cleared in onPostExecute.
     */
    public boolean saveRunning = false;
    /**
     * onResume sets this to true and onPause sets it to false; SaveImagesTask stops storing
     * pictures and dismisses the progress dialog while it is true.
     */
    public boolean paused;

    public RecyclerView pictureList;

    /**
     * populateForm calls onResult whenever the loaded record has a path, so this must be set
     * before a type 2 load completes.
     */
    public ResultCallback accountCallback;
    public PathListener pathListener;

    /**
     * Receives picturePath just before resetForm or releaseState clear it.
     */
    public interface PathListener {
        void onPathChanged(String path);
    }

    /**
     * Only stores its arguments; bindViews later replaces the save button passed here with the one
     * it finds in the layout.
     */
    public StockAccountEditor(MainActivity activity, int type, int groupIndex, long account_id, RoundButton save_btn, DetailAccountFragment detailAccountFragment) {
        this.activity=activity;
        this.type=type;
        this.groupIndex=groupIndex;
        this.accountId=account_id;
        this.saveButton=save_btn;
        this.fragment=detailAccountFragment;
    }

    /**
     * The file at picturePath is deleted only for an unsaved record (accountId -1); for a stored
     * record nothing is touched.
     */
    public void deletePictureFile() {
        if (accountId!=-1)
            return;
        if (picturePath != null)
            MediaFileManager.deleteFileByPath(picturePath);
    }

    /**
     * Locks the inputs but enables the save button and labels it Edit, so for type 2 the click
     * handler sees that label and calls unlockForm instead of save. The record button in the
     * fragment view gets the same label, so fragment.getView() must already return a view.
     */
    public void showReadOnly() {
        companyNameInput.setEnabled(false);
        stockFundAccountInput.setEnabled(false);
        tradePasswordInput.setEnabled(false);
        loginPasswordInput.setEnabled(false);
        stockBackupInput.setEnabled(false);

        enableSaveButton();
        saveButton.setText(activity.getResources().getString(R.string.edit_label));
        AudioRecordButton audioRecordButton  = fragment.getView().findViewById(R.id.em_tv_btn);
        audioRecordButton.setRoundButton(activity.getResources().getString(R.string.edit_label));
        // pictureAdapter is null after releaseState.
        if (pictureAdapter != null && pictureAdapter.getItemCount() > 0) {
            pictureAdapter.setEditable(false);
            pictureAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reverses the input lock from showReadOnly and relabels both buttons with the save text;
     * making the pictures editable again is left to the click handler.
     */
    public void unlockForm() {
        companyNameInput.setEnabled(true);
        stockFundAccountInput.setEnabled(true);
        tradePasswordInput.setEnabled(true);
        loginPasswordInput.setEnabled(true);
        stockBackupInput.setEnabled(true);

        saveButton.setText(activity.getResources().getString(R.string.sava_info));
        AudioRecordButton audioRecordButton = fragment.getView().findViewById(R.id.em_tv_btn);
        audioRecordButton.setRoundButton(activity.getResources().getString(R.string.sava_info));
    }

    /**
     * The adapter is created before showReadOnly and loadDataIfEditing run, because both of them
     * use it.
     */
    public void bindViews(View detailFragmentView) {
        companyNameLayout = detailFragmentView.findViewById(R.id.textinputlayout_securities_company_name);
        companyNameInput = detailFragmentView.findViewById(R.id.input_securities_company_name);
        companyNameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                // Each field's watcher calls VaultUtils.setFullscreen after every change.
                VaultUtils.setFullscreen(activity);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String tmp = "charSequence=" + charSequence + " i=" + i + " i1=" + i1 + " i2=" + i2;
                // An empty name shows the error and disables Save, and any text clears the error;
                // typing one letter into an empty field enables Save again.
                if(charSequence == null || charSequence.length() < 1){
                    companyNameLayout.setError(activity.getResources().getString(R.string.member_null_tip));
                    companyNameLayout.setErrorEnabled(true);
                    disableSaveButton();
                }else{
                    companyNameLayout.setError(null);
                    companyNameLayout.setErrorEnabled(false);
                    enableSaveButton();
                }
            }
        });

        fundTypeSpinner = detailFragmentView.findViewById(R.id.spinner_stock_fund_type);
        // Seeds fundType from the current selection, so a save with no change to the spinner still
        // sends the initial item's text.
        fundType = fundTypeSpinner.getAdapter().getItem(fundTypeSpinner.getSelectedItemPosition()).toString();
        fundTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                fundType = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        stockFundAccountLayout = detailFragmentView.findViewById(R.id.textinputlayout_stock_fund_account);
        stockFundAccountInput = detailFragmentView.findViewById(R.id.input_stock_fund_account);
        stockFundAccountInput.addTextChangedListener(new TextWatcher() {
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

        tradePasswordInput = detailFragmentView.findViewById(R.id.input_trade_password);

        loginPasswordInput = detailFragmentView.findViewById(R.id.input_login_password);
        loginPasswordInput.addTextChangedListener(new TextWatcher() {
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

        stockBackupInput = detailFragmentView.findViewById(R.id.input_stock_backup);
        stockBackupInput.addTextChangedListener(new TextWatcher() {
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

        tradePasswordInput.addTextChangedListener(new TextWatcher() {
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

        saveButton = detailFragmentView.findViewById(R.id.btn_save_info);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For type 2 the button text decides the action: the Edit label, compared without
                // case, unlocks the form and pictures, and any other text saves. Type 1 always
                // saves.
                if (type == 2) {
                    if (saveButton.getText().toString().equalsIgnoreCase(activity.getString(R.string.edit_label))) {
                        unlockForm();
                        pictureAdapter.setEditable(true);
                    } else {
                        save();
                    }
                } else {
                    save();
                }
            }
        });

        pictureList = detailFragmentView.findViewById(R.id.picture_list);

        // Grows the list to hold all of its rows, based on the first row's measured height.
        LinearLayoutManager lm = new LinearLayoutManager(activity) {
            @Override
            public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
                int n = pictureAdapter.getItemCount();
                try {
                    if (n > 1) {
                        if (state.getItemCount() <= 0) {
                            // no items in the state yet, keep the given specs
                            setMeasuredDimension(widthSpec, heightSpec);
                            return;
                        }
                        // the items share one height, so measure the first one and use it for all
                        final View view = recycler.getViewForPosition(0);
                        measureChild(view, widthSpec, heightSpec);
                        int measuredWidth = View.MeasureSpec.getSize(widthSpec);
                        // Each row adds 50 to the first child's height: with a 200-pixel child and
                        // three pictures the list is measured 750 tall.
                        int measuredHeight = (view.getMeasuredHeight() + 50) * n;
                        setMeasuredDimension(measuredWidth, measuredHeight);
                    } else {
                        // With zero or one picture the default measure runs on a height spec
                        // raised by 50; the size sits in the low bits of a MeasureSpec, so this
                        // adds 50 to the size and keeps the mode.
                        super.onMeasure(recycler, state, widthSpec, heightSpec + 50);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        };
        pictureList.setHasFixedSize(false);
        pictureList.setLayoutManager(lm);
        pictureList.setItemAnimator(new DefaultItemAnimator());
        pictureList.addItemDecoration(new DividerDecoration(50, activity, 1, R.drawable.divider_mileage));
        // Starts empty; populateForm or a camera result fills it.
        pictureAdapter = new AddPictureAdapter(activity, new ArrayList<PictureItem>(), type, groupIndex);
        pictureList.setAdapter(pictureAdapter);
        if (type == 2) {
            showReadOnly();
            loadDataIfEditing();
        }
    }

    /**
     * Reads the record off the UI thread; populateForm is then posted to the UI thread only when a
     * record came back.
     */
    public void loadDataIfEditing() {
        new Thread(() -> loadAccount()).start();
    }

    private void loadAccount() {
        accountRecord = AccountDatabase.getAccount(activity, accountId);
        if (activity != null && accountRecord != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    populateForm();
                }
            });
        }
    }

    /**
     * Fills the form from accountRecord and resolves each stored file path through
     * VaultUtils.getSecuredPath. Wherever a secured path is found or a file is gone, the corrected
     * value is written back to the database on a worker thread, so later loads see it.
     */
    public final void populateForm() {
        if (accountRecord != null) {
            picturePath = accountRecord.getAudioPath();
            // A non-empty secured path replaces the stored one and always triggers a write-back.
            // Without one, a missing file sets the path to null and writes null back, and an
            // existing unsecured file changes nothing.
            if (!TextUtils.isEmpty(picturePath)) {
                String filepath =
                        VaultUtils.getSecuredPath(activity, picturePath);
                boolean isSeucred = false;
                if (!TextUtils.isEmpty(filepath)) {
                    isSeucred = true;
                    picturePath = filepath;
                }
                File audioFile = new File(picturePath);
                if (!audioFile.exists() || isSeucred) {
                    if (!isSeucred)
                        picturePath = null;
                    new Thread(() -> persistPicturePath()).start();
                }
                // Receives the resolved path, or null when the unsecured file was missing.
                accountCallback.onResult(picturePath);
            }
            companyNameInput.setText(accountRecord.getCompanyName());
            SpinnerAdapter adapter = fundTypeSpinner.getAdapter();
            int n = adapter.getCount();
            String tmpFundType = accountRecord.getFundType();
            // Selects the first spinner item whose text equals the stored fund type, and with no
            // match the spinner keeps its item; a null stored fund type would throw here.
            for (int i = 0; i < n; i++) {
                if (tmpFundType.equals(adapter.getItem(i).toString())) {
                    fundTypeSpinner.setSelection(i, true);
                    break;
                }
            }
            stockFundAccountInput.setText(accountRecord.getFundAccount());
            tradePasswordInput.setText(accountRecord.getTradePassword());
            loginPasswordInput.setText(accountRecord.getLoginPassword());
            stockBackupInput.setText(accountRecord.getStockBackup());
            boolean needUpdateTableContent = false;
            // The positive photo becomes picture type 1 and the back photo type 2, the same split
            // SaveImagesTask applies when it maps paths on save.
            String pic1Path = accountRecord.getPositivePhotoPath();
            if (!TextUtils.isEmpty(pic1Path)) {
                String filepath =
                        VaultUtils.getSecuredPath(activity, pic1Path);
                if (!TextUtils.isEmpty(filepath)) {
                    pic1Path = filepath;
                    needUpdateTableContent = true;
                }
                File pictureFile = new File(pic1Path);
                // A path that is not an existing regular file is not shown and is set to null, so
                // the write-back clears that column.
                if (!TextUtils.isEmpty(pic1Path) && pictureFile.exists() && pictureFile.isFile()) {
                    pictureAdapter.addPicture(new PictureItem(pic1Path, 1, true));
                } else {
                    pic1Path = null;
                    needUpdateTableContent = true;
                }
                if (pictureAdapter.getPictures().size() > 0)
                    pictureAdapter.notifyDataSetChanged();
            }

            String pic2Path = accountRecord.getBackPhotoPath();
            if (!TextUtils.isEmpty(pic2Path)) {
                String filepath =
                        VaultUtils.getSecuredPath(activity, pic2Path);
                if (!TextUtils.isEmpty(filepath)) {
                    pic2Path = filepath;
                    needUpdateTableContent = true;
                }
                File pictureFile = new File(pic2Path);
                if (!TextUtils.isEmpty(pic2Path) && pictureFile.exists() && pictureFile.isFile()) {
                    pictureAdapter.addPicture(new PictureItem(pic2Path, 2, true));
                } else {
                    pic2Path = null;
                    needUpdateTableContent = true;
                }
                if (pictureAdapter.getPictures().size() > 0)
                    pictureAdapter.notifyDataSetChanged();
            }

            // Both photo columns are written even if only one changed; a path that was empty in
            // the record is passed on unchanged.
            if (needUpdateTableContent) {
                String finalPic1Path = pic1Path;
                String finalPic2Path = pic2Path;
                new Thread(() -> updateFilePaths(finalPic1Path, finalPic2Path)).start();
            }
        } else {
            Toast.makeText(ThisApplication.getInstance(), "Data isn't exist!", Toast.LENGTH_SHORT).show();
            fragment.popBackWithResult(fragment.getView(), "failed");
        }
    }

    /**
     * picturePath is read when the thread runs, not when the thread was started, so any later
     * change made before then is the value written.
     */
    private void persistPicturePath() {
        AccountDatabase.updateAudioPath(activity, String.valueOf(accountId), picturePath);
    }

    /**
     * Performs the same write as persistPicturePath; setPicturePath starts it for a record that
     * already exists.
     */
    private void persistPicturePathAsync() {
        AccountDatabase.updateAudioPath(activity, String.valueOf(accountId), picturePath);
    }

    private void updateFilePaths(String picture1Path, String picture2Path) {
        AccountDatabase.updatePhotoPaths(activity, String.valueOf(accountId), picture1Path, picture2Path);
    }

    /**
     * The form values are captured as arguments, while insertAccount reads picturePath only when
     * it runs on the new thread.
     */
    public final void startInsert(String companyName, String fundType, String stockFundAccount, String tradePassword, String loginPassword, String stockBackup, String picture1Path, String picture2Path) {
        new Thread(() -> insertAccount(companyName, fundType, stockFundAccount, tradePassword, loginPassword, stockBackup, picture1Path, picture2Path)).start();
    }

    private void insertAccount(String companyName, String fundType, String stockFundAccount, String tradePassword, String loginPassword, String stockBackup, String picture1Path, String picture2Path) {
        // A result of -1 means the insert failed; any other value becomes the new child's id in
        // AccountDataProvider.
        long new_id = AccountDatabase.insertAccount(activity, companyName, fundType, stockFundAccount, tradePassword, loginPassword, stockBackup, picture1Path, picture2Path, picturePath);
        if (new_id != -1) {
            pendingSave = false;
            AccountDataProvider.getInstance(activity).addChild(groupIndex, companyName, new_id);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Add next clears the form for another entry in the same group, and Finish
                    // releases state and pops back with the result "100".
                    new NxDialogBuilder(activity)
                            .setMessage(activity.getResources().getString(R.string.sava_success_tip))
                            .setPositiveButton(R.string.add_next, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // On KitKat and later immersive mode is added to the hidden
                                    // navigation bar; older versions only hide the navigation bar.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        mode = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
                                    } else {
                                        mode = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    }
                                    activity.getWindow().getDecorView().setSystemUiVisibility(mode);
                                    // resetForm also dismisses the progress dialog that save
                                    // opened.
                                    resetForm();
                                    dialogInterface.dismiss();
                                }
                            })
                            .setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                            .setNegativeButton(R.string.finish_add, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        mode = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
                                    } else {
                                        mode = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    }
                                    activity.getWindow().getDecorView().setSystemUiVisibility(mode);

                                    // releaseState dismisses the progress dialog and sets the
                                    // adapter to null before the fragment pops back.
                                    releaseState();
                                    dialogInterface.dismiss();


                                    fragment.popBackWithResult(fragment.getView(), String.valueOf(100));

                                }
                            })
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(false).getDialog().show();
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
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        mode = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
                                    } else {
                                        mode = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    }
                                    activity.getWindow().getDecorView().setSystemUiVisibility(mode);
                                    // Dismisses the progress dialog left open by save(); the form and
                                    // its pictures stay for another try.
                                    dismissProgress();
                                    dialogInterface.dismiss();
                                }
                            })
                            .setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(false)
                            .getDialog()
                            .show();
                }
            });
        }
    }

    /**
     * Re-reads the stored record and compares every form field and both photo paths with
     * equalsOrBothEmpty. When nothing differs, no write is made and the form returns to read-only.
     * picturePath takes no part in the comparison.
     */
    private void updateAccount(String companyName, String fundType, String stockFundAccount, String tradePassword, String loginPassword, String stockBackup, String picture1Path, String picture2Path, long accountId) {
        AccountRecord7 accountRecord = AccountDatabase.getAccount(activity, this.accountId);
        boolean same = true;

        // same stays true only if every check below passes.
        same &= VaultUtils.equalsOrBothEmpty(companyName, accountRecord.getCompanyName());
        same &= VaultUtils.equalsOrBothEmpty(fundType, accountRecord.getFundType());
        same &= VaultUtils.equalsOrBothEmpty(stockFundAccount, accountRecord.getFundAccount());
        same &= VaultUtils.equalsOrBothEmpty(tradePassword, accountRecord.getTradePassword());
        same &= VaultUtils.equalsOrBothEmpty(loginPassword, accountRecord.getLoginPassword());
        same &= VaultUtils.equalsOrBothEmpty(stockBackup, accountRecord.getStockBackup());
        same &= VaultUtils.equalsOrBothEmpty(picture1Path, accountRecord.getPositivePhotoPath());
        same &= VaultUtils.equalsOrBothEmpty(picture2Path, accountRecord.getBackPhotoPath());

        if (same) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is dismissed but progressDialog keeps its reference; showReadOnly
                    // re-enables Save with the Edit label.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(activity, activity.getResources().getString(R.string.edit_success_tip), Toast.LENGTH_SHORT).show();
                    showReadOnly();
                }
            });
            return;
        }

        // A result of -1 means the update failed; otherwise the group's child entry takes the new
        // company name.
        long new_id = AccountDatabase.updateAccount(activity, String.valueOf(accountId), companyName, fundType, stockFundAccount, tradePassword, loginPassword, stockBackup, picture1Path, picture2Path, picturePath);
        if (new_id != -1) {
            AccountDataProvider.getInstance(activity).renameChild(groupIndex, companyName, accountId);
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
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        mode = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
                                    } else {
                                        mode = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    }
                                    activity.getWindow().getDecorView().setSystemUiVisibility(mode);
                                    // picturePath is cleared once the user acknowledges the
                                    // update.
                                    picturePath = null;
                                    showReadOnly();
                                    dialogInterface.dismiss();
                                }
                            })
                            .setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(false)
                            .getDialog()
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
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        mode = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
                                    } else {
                                        mode = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    }
                                    activity.getWindow().getDecorView().setSystemUiVisibility(mode);
                                    // dismissProgress also re-enables Save, so the user can try
                                    // again with the same form.
                                    dismissProgress();
                                    dialogInterface.dismiss();
                                }
                            })
                            .setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(false)
                            .getDialog()
                            .show();
                }
            });
        }
    }

    public void onActivityResultHandled(int requestCode, int resultCode, Intent data) {
        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
        }
        // A camera result reads the picture path and its picture type from the "camerabundle"
        // extra and appends them to the list.
        if (requestCode == 103 && resultCode == Activity.RESULT_OK) {

            String result = data.getBundleExtra("camerabundle").getString("camera_result");
            int pictureType = data.getBundleExtra("camerabundle").getInt("picture_type");
            pictureAdapter.addPicture(new PictureItem(result, pictureType, true));
            pictureAdapter.notifyDataSetChanged();
        }
    }


    public void onResume() {
        paused = true;
    }

    public void onPause() {
        paused = false;
    }

    /**
     * The text is greyed as well, so a disabled Save is visible.
     */
    public final void disableSaveButton() {
        saveButton.setEnabled(false);
        saveButton.setTextColor(activity.getResources().getColor(R.color.grey));
    }

    public final void enableSaveButton() {
        saveButton.setEnabled(true);
        saveButton.setTextColor(activity.getResources().getColor(R.color.white));
    }

    public void setAccountCallback(ResultCallback resultCallback) {
        accountCallback = resultCallback;
    }

    public void setPathListener(PathListener pathListener) {
        this.pathListener = pathListener;
    }


    /**
     * Empty names and the current path, compared without case, are ignored. For an unsaved record
     * the path waits in picturePath for insertAccount and pendingSave is set; otherwise it is
     * written to the existing row on a worker thread.
     */
    public void setPicturePath(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return;
        }
        if (filename.equalsIgnoreCase(picturePath)) {
            return;
        }
        picturePath = filename;
        if (accountId == -1) {
            pendingSave = true;
            return;
        }
        new Thread(() -> persistPicturePathAsync()).start();
    }

    /**
     * The null check lets this run when no dialog is open, since SaveImagesTask may post it once
     * for each picture it skips; Save is always re-enabled.
     */
    public final void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        enableSaveButton();
    }

    /**
     * Prepares the form for another new entry: it clears the text and errors, focuses the company
     * name with the keyboard shown, disables Save until a name is typed, and empties the picture
     * list. The fund type spinner and accountId are left as they are.
     */
    public final void resetForm() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        companyNameInput.setText(null);
        companyNameInput.setFocusable(true);
        companyNameInput.setFocusableInTouchMode(true);
        companyNameInput.requestFocus();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        companyNameLayout.setError(null);

        stockFundAccountInput.setText(null);
        stockFundAccountLayout.setError(null);

        tradePasswordInput.setText(null);
        loginPasswordInput.setText(null);
        stockBackupInput.setText(null);
        disableSaveButton();
        pictureAdapter.clearPictures();
        pictureAdapter.notifyDataSetChanged();
        // The listener gets the path before it is cleared, as in releaseState.
        if (null != pathListener)
            pathListener.onPathChanged(picturePath);
        picturePath = null;
    }

    /**
     * Leaves the adapter null, so any later use of pictures needs bindViews again. The listener
     * gets the current path, which is then cleared; the save button stays as it is.
     */
    public final void releaseState() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        pictureAdapter.clearPicturesQuietly();
        pictureAdapter  = null;
        if (null != pathListener)
            pathListener.onPathChanged(picturePath);
        picturePath = null;
    }

    /**
     * A failed check re-enables Save instead of leaving it disabled. Otherwise Save stays disabled
     * and the progress dialog stays open until a result dialog, resetForm or releaseState
     * dismisses it.
     */
    public void save() {
        if (!validateCompanyName()) {
            Toast.makeText(activity, "Save information failed", Toast.LENGTH_LONG).show();
            enableSaveButton();
            return;
        }
        disableSaveButton();
        progressDialog = new ProgressDialog(activity, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Creating Account...");
        progressDialog.show();
        // Pictures first go through SaveImagesTask, which starts the insert or update itself;
        // without pictures both photo paths are null.
        if (pictureAdapter.getPictures().size() > 0) {
            new SaveImagesTask(this).execute();
        } else {
            String companyName = companyNameInput.getText().toString();
            String stockFundAccount = stockFundAccountInput.getText().toString();
            String tradePassword = tradePasswordInput.getText().toString();
            String loginPassword = loginPasswordInput.getText().toString();
            String stockBackup = stockBackupInput.getText().toString();
            if (type == 1) {
                startInsert(companyName, fundType, stockFundAccount, tradePassword, loginPassword, stockBackup, null, null);
            } else if (type == 2) {
                startUpdate(accountId, companyName, fundType, stockFundAccount, tradePassword, loginPassword, stockBackup, null, null);
            }
        }
    }

    public final void startUpdate(long accountId, String companyName, String fundType, String stockFundAccount, String tradePassword, String loginPassword, String stockBackup, String picture1Path, String picture2Path) {
        new Thread(() -> updateAccount(companyName, fundType, stockFundAccount, tradePassword, loginPassword, stockBackup, picture1Path, picture2Path, accountId)).start();
    }

    /**
     * Sets the error on the input itself, unlike the watcher, which uses companyNameLayout; an
     * empty name returns false.
     */
    public boolean validateCompanyName() {
        boolean valid = true;
        String name = companyNameInput.getText().toString();
        if (TextUtils.isEmpty(name)) {
            companyNameInput.setError(activity.getResources().getString(R.string.member_null_tip));
            valid = false;
        } else {
            companyNameInput.setError(null);
        }
        return valid;
    }

    /**
     * Holds the editor only weakly, so once the editor has been collected each step returns early.
     */
    public static class SaveImagesTask extends AsyncTask<Void, Object, Object> {

        /**
         * One slot per picture, at the picture's index in the adapter list; a slot stays null when
         * its picture was skipped or its vault image was not found.
         */
        public String[] paths;
        /**
         * Fetched from the cache's current vault on the first doInBackground call.
         */
        public SecureVault secureStorage = null;
        public WeakReference<StockAccountEditor> editorRef;
        /**
         * Set when the vault throws; every picture after that is skipped.
         */
        public boolean cancelled;

        public SaveImagesTask(StockAccountEditor editor) {
            editorRef = new WeakReference<>(editor);
        }

        @Override
        public void onPreExecute() {
            StockAccountEditor editor = editorRef.get();
            if (editor == null)
                return;
            editor.saveRunning = true;
            cancelled = false;
        }

        @Override
        public Object doInBackground(Void... params) {
            StockAccountEditor editor = editorRef.get();
            if (editor == null)
                return null;
            // Copying runs at the lowest thread priority so the UI thread stays responsive.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
            if (secureStorage == null) {
                VaultManager vaultManager;
                try {
                    // A SecureSpaceException from the cache, or no current vault, returns null
                    // with paths still null, which onPostExecute treats as a failure.
                    CacheManager.getInstance();
                    vaultManager = CacheManager.getCache();
                } catch (SecureSpaceException e) {
                    return null;
                }
                if ((secureStorage = vaultManager.getCurrentVault()) == null) {
                    return null;
                }
            }
            Object media = null;
            // The adapter's list is read here on the background thread.
            List<PictureItem> pictures = editor.pictureAdapter.getPictures();
            int s = pictures.size();
            if (s > 0 && paths == null)
                paths = new String[s];
            int count = 0;
            // Walks the list from the last item to the first. Once paused or cancelled, every
            // remaining item is skipped, and dismissProgress is posted for each one.
            for (int i = s - 1; i >= 0; i--) {
                PictureItem pictureItem = pictures.get(i);
                if (editor.paused || cancelled) {
                    editor.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            editor.dismissProgress();
                        }
                    });
                    continue;
                }
                String path = pictureItem.getPath();
                // Pictures already stored keep their path and are neither deleted nor counted.
                if (pictureItem.isStored()) {
                    paths[i] = path;
                    continue;
                }
                try {
                    FileSecureImage fsMedia =
                            (FileSecureImage) secureStorage.getImageByName(path);
                    if (fsMedia == null) {
                        editor.activity.runOnUiThread(() -> Toast.makeText(editor.activity, "This image is not exist.", Toast.LENGTH_SHORT).show());
                    } else {
                        File mediaFile = fsMedia.getFile();
                        paths[i] = mediaFile.getAbsolutePath();
                        pictureItem.setStored(true);
                    }
                } catch (SecureSpaceException e) {
                    // The exception becomes the task result, which onPostExecute treats as a
                    // failure, and cancelled makes the remaining pictures skip.
                    media = e;
                    e.getMessage();
                    cancelled = true;
                    continue;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    e.getMessage();
                }
                // The original file is deleted only after its vault copy has been resolved; when
                // deleteFileByPath returns 0, the media scanner is asked to rescan that path.
                if (paths[i] != null && MediaFileManager.deleteFileByPath(path) == 0) {
                    Intent intent =
                            new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    Uri.fromFile(new File(path)));
                    editor.activity.sendBroadcast(intent);
                }
                // onProgressUpdate ignores both values.
                publishProgress(++count);
                publishProgress(pictureItem);
            }
            return media;
        }

        @Override
        public void onProgressUpdate(Object... args) {
        }

        @Override
        public void onPostExecute(Object media) {
            StockAccountEditor editor = editorRef.get();
            if (editor == null)
                return;
            // While paused, only the dialog is dismissed: saveRunning stays true and nothing is
            // written.
            if (editor.paused) {
                editor.dismissProgress();
                return;
            }
            // A vault error or a missing vault stores nothing; only the dialog and Save are reset.
            if (media != null || paths == null) {
                editor.dismissProgress();
                Toast.makeText(editor.activity, "Save information failed", Toast.LENGTH_LONG).show();
                editor.saveRunning = false;
                return;
            }
            String companyName = editor.companyNameInput.getText().toString();
            String stockFundAccount = editor.stockFundAccountInput.getText().toString();
            String tradePassword = editor.tradePasswordInput.getText().toString();
            String loginPassword = editor.loginPasswordInput.getText().toString();
            String stockBackup = editor.stockBackupInput.getText().toString();
            String picture1Path = null;
            String picture2Path = null;

            // Type 1 goes to picture1Path and every other type to picture2Path, and a later item
            // of the same type overwrites an earlier one; pictures [type 1, type 2] with paths
            // [pA, pB] give picture1Path pA and picture2Path pB.
            List<PictureItem> pictures = editor.pictureAdapter.getPictures();
            int pictureCount = pictures.size();
            if (pictureCount != 0) {
                for (int i = 0; i < pictureCount; i++) {
                    if (pictures.get(i).getType() == 1)
                        picture1Path = paths[i];
                    else
                        picture2Path = paths[i];
                }
            }
            if (editor.type == 1) {
                editor.startInsert(companyName, editor.fundType, stockFundAccount, tradePassword, loginPassword, stockBackup, picture1Path, picture2Path);
            } else if (editor.type == 2) {
                editor.startUpdate(editor.accountId, companyName, editor.fundType, stockFundAccount, tradePassword, loginPassword, stockBackup, picture1Path, picture2Path);
            }
            // saveRunning is cleared as soon as the worker thread starts, before the database
            // write finishes.
            editor.saveRunning = false;
        }
    }
}
