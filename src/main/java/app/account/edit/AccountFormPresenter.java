/*
 * Runs a form for creating (mode 1) or viewing and editing (mode 2) a membership account record,
 * backed by MembershipAccountDao. bindViews must run first: it assigns every view field, wires the
 * validators and the save button, and in mode 2 locks the form and loads the record on a worker
 * thread, which fillFormFields then shows on the UI thread. A save goes saveAccount →
 * SaveImagesTask (when pictures exist) → addAccountInBackground or editAccountIfChanged, with each
 * DAO write on its own thread and results shown through runOnUiThread dialogs. The fields
 * picturePath, progressDialog and adapter are shared across these steps and reset by clearForm and
 * destroyAdapter.
 */
package app.account.edit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.accounts.AddPictureAdapter;
import app.gallery.account.AccountDataProvider;
import app.common.util.MediaFileManager;
import app.account.MembershipAccountDao;
import app.account.model.AccountData2;
import app.account.model.PictureItem;
import app.ui.decoration.DividerDecoration;
import app.image.CacheManager;
import app.util.VaultUtils;
import app.vault.SecureVault;
import app.vault.VaultManager;
import app.safebox.storage.FileSecureImage;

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

public class AccountFormPresenter implements StringCallback {

    /**
     * Receives the current picturePath from clearForm and destroyAdapter just before they set it
     * to null.
     */
    public interface OnPathChangedListener {
        void onPathChanged(String path);
    }

    public TextInputLayout organizationLayout;
    public TextInputEditText organizationNameInput;
    public TextInputEditText telInput;
    public TextInputLayout membershipNameLayout;
    public TextInputEditText membershipNameInput;
    public TextInputLayout membershipNumberLayout;
    public TextInputEditText membershipNumberInput;
    public TextInputEditText validityInput;
    public TextInputEditText passwordInput;
    public RoundButton saveButton;
    public RecyclerView pictureList;
    public AddPictureAdapter adapter;
    public MainActivity activity;
    /**
     * Created by saveAccount and nulled by dismissProgressAndEnable, clearForm and destroyAdapter;
     * editAccount and editAccountIfChanged call isShowing on it with no null check, so they expect
     * saveAccount to have run first.
     */
    public ProgressDialog progressDialog = null;
    public DetailAccountFragment detailFragment;
    /**
     * Filled by fetchAccount on a worker thread; stays null until the load finishes or when no row
     * matches accountId.
     */
    public AccountData2 accountData = null;
    /**
     * Receives the resolved picturePath from fillFormFields, so it must be set with setCallback
     * before a record with a non-empty audio path is loaded.
     */
    public ResultCallback callback;
    /**
     * Holds the value read through getAudioFilepath and written through updateAudioPath,
     * insertAccount and updateAccount; updatePicturePath changes it and clearForm, destroyAdapter
     * and a successful edit reset it to null.
     */
    public String picturePath = null;
    /**
     * Set when updatePicturePath runs before a record exists (accountId is -1); a successful
     * insert clears it because insertAccount stores picturePath with the new row.
     */
    public boolean pendingUpdate = false;
    /**
     * Chooses the behaviour throughout: 1 inserts on save, 2 loads the record, starts locked and
     * updates on save.
     */
    public int mode;

    /**
     * The value -1 is treated as having no stored record yet, by updatePicturePath and
     * removeTempFile.
     */
    public long accountId;
    /**
     * True from SaveImagesTask.onPreExecute until its onPostExecute goes ahead with the save.
     */
    public boolean loading = false;
    public int type;
    /**
     * Toggled by onResume and onPause; SaveImagesTask skips each picture and abandons the save
     * while this is true.
     */
    public boolean resumed;

    public OnPathChangedListener listener;
    /**
     * Last flags applied to the decor view by the dialog buttons after a save.
     */
    public int systemUiVisibility;

    /**
     * Only stores its arguments; no view exists until bindViews runs, and saveButton is used from
     * then on.
     */
    public AccountFormPresenter(MainActivity activity, int mode, int type, long accountId, RoundButton saveButton, DetailAccountFragment detailFragment) {
        this.activity = activity;
        this.mode = mode;
        this.type = type;
        this.accountId = accountId;
        this.saveButton = saveButton;
        this.detailFragment = detailFragment;
    }

    /**
     * Runs on the thread started by loadAccountAsync so the query stays off the UI thread;
     * fillFormFields is posted only when a record was found, so a missing row posts nothing.
     */
    private void fetchAccount() {
        accountData = MembershipAccountDao.findAccount(activity, accountId);
        if (activity != null && accountData != null) {
            activity.runOnUiThread(this::fillFormFields);
        }
    }

    /**
     * Puts the form into view-only state: all six inputs are disabled but the save button stays
     * enabled with the edit label, which the click listener reads to switch back to editing. The
     * fragment's record button gets the same label, so the fragment view must exist. The picture
     * adapter is made read-only only when it holds items.
     */
    public void lockEditing() {
        organizationNameInput.setEnabled(false);
        telInput.setEnabled(false);
        membershipNameInput.setEnabled(false);
        validityInput.setEnabled(false);
        membershipNumberInput.setEnabled(false);
        passwordInput.setEnabled(false);
        enableSaveButton();
        saveButton.setText(activity.getResources().getString(R.string.edit_label));
        AudioRecordButton recordButton = detailFragment.getView().findViewById(R.id.em_tv_btn);
        recordButton.setRoundButton(activity.getResources().getString(R.string.edit_label));
        if (adapter != null && adapter.getItemCount() > 0) {
            adapter.setEditable(false);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reverses lockEditing for the inputs and both labels; it leaves the picture adapter alone, so
     * the save click handler makes it editable separately.
     */
    public void unlockEditing() {
        organizationNameInput.setEnabled(true);
        telInput.setEnabled(true);
        membershipNameInput.setEnabled(true);
        validityInput.setEnabled(true);
        membershipNumberInput.setEnabled(true);
        passwordInput.setEnabled(true);
        saveButton.setText(activity.getResources().getString(R.string.sava_info));
        AudioRecordButton recordButton = detailFragment.getView().findViewById(R.id.em_tv_btn);
        recordButton.setRoundButton(activity.getResources().getString(R.string.sava_info));
    }

    /**
     * 初始化控件
     */
    @SuppressLint("ClickableViewAccessibility")
    public void bindViews(View view) {
        // Every view field is assigned in this method, so all other methods that touch views
        // require it to have run.
        organizationLayout = view.findViewById(R.id.textinputlayout_organization_name);
        organizationNameInput = view.findViewById(R.id.input_organization_name);
        // The organization name is the only field that gates saving: an empty value shows
        // member_null_tip on the layout and disables save, any character clears the error and
        // enables it.
        organizationNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String s = "charSequence=" + charSequence + " i=" + i + " i1=" + i1 + " i2=" + i2;
                if (charSequence != null && charSequence.length() >= 1) {
                    organizationLayout.setError(null);
                    organizationLayout.setErrorEnabled(false);
                    enableSaveButton();
                } else {
                    organizationLayout.setError(activity.getResources().getString(R.string.member_null_tip));
                    organizationLayout.setErrorEnabled(true);
                    disableSaveButton();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each field's afterTextChanged reapplies VaultUtils.setFullscreen after every
                // edit.
                VaultUtils.setFullscreen(activity);
            }

        });
        telInput = view.findViewById(R.id.input_organization_tel);
        telInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The phone check only shows an error and never touches the save button; an empty
                // but non-null value fails Patterns.PHONE, so clearing the field also shows the
                // error.
                if (charSequence != null && !Patterns.PHONE.matcher(charSequence).matches()) {
                    telInput.setError(activity.getResources().getString(R.string.tel_number_error_tip));
                } else {
                    telInput.setError(null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                VaultUtils.setFullscreen(activity);
            }

        });
        membershipNameLayout = view.findViewById(R.id.textinputlayout_membership_name);
        membershipNameInput = view.findViewById(R.id.input_membership_name);
        membershipNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                VaultUtils.setFullscreen(activity);
            }
        });
        membershipNumberLayout = view.findViewById(R.id.textinputlayout_membership_number);
        membershipNumberInput = view.findViewById(R.id.input_membership_number);
        membershipNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                VaultUtils.setFullscreen(activity);
            }
        });
        validityInput = view.findViewById(R.id.input_term_of_validity);
        // ACTION_DOWN opens the date picker and returns true to consume the touch; the picked
        // value comes back through onValueReady, since this class is the StringCallback passed in.
        // Other actions are left to the view.
        validityInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        VaultUtils.showDatePicker(activity, validityInput.getText().toString(), AccountFormPresenter.this);
                        return true;

                }
                return false;
            }
        });
        // Gaining focus also opens the picker, so a date is entered only through the picker path.
        validityInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    VaultUtils.showDatePicker(activity, validityInput.getText().toString(), AccountFormPresenter.this);
                }
            }
        });
        passwordInput = view.findViewById(R.id.input_membership_password);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                VaultUtils.setFullscreen(activity);
            }
        });
        // In mode 2 the button text doubles as state: while it reads edit_label (compared ignoring
        // case) a click unlocks the form and the adapter, otherwise the click saves.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mode == 2 && saveButton.getText().toString().equalsIgnoreCase(activity.getString(R.string.edit_label))) {
                    unlockEditing();
                    adapter.setEditable(true);
                } else {
                    saveAccount();
                }
            }
        });
        pictureList = view.findViewById(R.id.picture_list);
        // Sizes the list to its content: with more than one item the height is (first item's
        // measured height + 50) × item count, e.g. a 300 px item and 2 items give 700. With at
        // most one item the parent measure runs with heightSpec + 50, which adds 50 to the size
        // bits of the spec while keeping its mode.
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity) {
            @Override
            public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state,
                           int widthSpec, int heightSpec) {
                // Reads the presenter's adapter field at measure time, so it sees the adapter
                // assigned below and whatever later replaces it.
                int itemCount = AccountFormPresenter.this.adapter.getItemCount();
                try {
                    if (itemCount > 1) {
                        // The adapter reports items but the layout state has none yet, so the
                        // incoming specs are used as they are.
                        if (state.getItemCount() <= 0) {
                            setMeasuredDimension(widthSpec, heightSpec);
                            return;
                        }

                        View itemView = recycler.getViewForPosition(0);
                        measureChild(itemView, widthSpec, heightSpec);

                        int measuredWidth = View.MeasureSpec.getSize(widthSpec);
                        int measuredHeight = (itemView.getMeasuredHeight() + (int) 50) * itemCount;
                        setMeasuredDimension(measuredWidth, measuredHeight);
                    } else {
                        super.onMeasure(recycler, state, widthSpec,
                                heightSpec + (int) 50);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        };

        pictureList.setHasFixedSize(false);
        pictureList.setLayoutManager(layoutManager);
        pictureList.setItemAnimator(new DefaultItemAnimator());
        // The divider uses the same spacing of 50 that onMeasure adds per item.
        pictureList.addItemDecoration(new DividerDecoration(50, activity, 1, R.drawable.divider_mileage));

        // The adapter starts empty; mode and type are passed on to it.
        adapter = new AddPictureAdapter(activity, new ArrayList<>(), mode, type);
        pictureList.setAdapter(adapter);

        // Locking comes before the load, so the loaded values arrive in fields that are already
        // disabled.
        if (mode == 2) {
            lockEditing();
            loadAccountAsync();
        }

    }

    /**
     * A plain thread with no handle kept, so the load can't be cancelled.
     */
    public void loadAccountAsync() {
        new Thread(this::fetchAccount).start();
    }

    /**
     * Runs on the UI thread. The audio path is resolved in three cases: a secured copy found via
     * getSecuredPath replaces it and is written back; no secured copy and no file sets it to null
     * and writes null; an existing plain file is kept with no write. callback.onResult gets the
     * result in all three. The front (type 1) and back (type 2) photo paths are resolved the same
     * way; each existing regular file is added to the adapter, and when any path was replaced or
     * dropped both are written back.
     */
    public final void fillFormFields() {
        if (accountData != null) {
            boolean isSecured = false;
            picturePath = accountData.getAudioFilepath();
            if (!TextUtils.isEmpty(picturePath)) {
                String securedPath = VaultUtils.getSecuredPath(activity, picturePath);
                boolean securedExists = false;
                if (!TextUtils.isEmpty(securedPath)) {
                    picturePath = securedPath;
                    securedExists = true;
                }
                File pictureFile = new File(picturePath);
                if (!pictureFile.exists() || securedExists) {
                    picturePath = securedExists ? picturePath : null;
                    new Thread(this::updateAccountPicture).start();
                }
                callback.onResult(picturePath);
            }
            organizationNameInput.setText(accountData.getOrganizationName());
            telInput.setText(accountData.getOrganizationTel());
            membershipNameInput.setText(accountData.getMembershipName());
            validityInput.setText(accountData.getTermOfValidity());
            membershipNumberInput.setText(accountData.getMembershipNumber());
            passwordInput.setText(accountData.getMembershipPassword());
            String front = accountData.getPositivePhotoFilepath();
            if (!TextUtils.isEmpty(front)) {
                String securedFront = VaultUtils.getSecuredPath(activity, front);
                boolean securedFrontExists = false;
                if (!TextUtils.isEmpty(securedFront)) {
                    securedFrontExists = true;
                    front = securedFront;
                }
                // Plain assignment, so this reflects only the front photo; the back photo below
                // can only set it to true.
                isSecured = securedFrontExists;
                File file = new File(front);
                // A missing file or a non-regular file (e.g. a directory) drops the path and still
                // forces the write-back, which stores null for this side.
                if (TextUtils.isEmpty(front) || !file.exists() || !file.isFile()) {
                    front = null;
                    isSecured = true;
                } else {
                    PictureItem pictureItem = new PictureItem(front, 1, true);
                    adapter.addPicture(pictureItem);
                }
                if (adapter.getPictures().size() > 0) {
                    adapter.notifyDataSetChanged();
                }
            }
            String back = accountData.getBackPhotoFilepath();
            if (!TextUtils.isEmpty(back)) {
                String securedBack = VaultUtils.getSecuredPath(activity, back);
                String backFile2 = back;
                if (!TextUtils.isEmpty(securedBack)) {
                    backFile2 = securedBack;
                    isSecured = true;
                }
                File file = new File(backFile2);
                if (TextUtils.isEmpty(backFile2) || !file.exists() || !file.isFile()) {
                    backFile2 = null;
                    isSecured = true;
                } else {
                    PictureItem backItem = new PictureItem(backFile2, 2, true);
                    adapter.addPicture(backItem);
                }
                if (adapter.getPictures().size() > 0) {
                    adapter.notifyDataSetChanged();
                }
                // After this, back holds the resolved path, or null when the file was missing.
                back = backFile2;
            }
            // Example: a front file that exists at its plain path with no secured copy, and a back
            // photo with a secured copy, leave isSecured true, so (front, securedBack) is written.
            if (isSecured) {
                final String picture = front;
                final String backImage = back;
                new Thread(() -> uploadPictures(picture, backImage)).start();
            }
        } else {
            // Reached when fillFormFields is called while accountData is null; the fragment is
            // popped with the result "failed".
            Toast.makeText(activity, "Data isn't exist!", Toast.LENGTH_SHORT).show();
            detailFragment.popBackWithResult(detailFragment.getView(), "failed");
        }


    }

    /**
     * Reads picturePath when the thread runs, so a change made before then is what gets stored.
     */
    private void updateAccountPicture() {
        MembershipAccountDao.updateAudioPath(activity, String.valueOf(accountId), picturePath);
    }

    /**
     * Stores both photo paths in one update, each either a resolved path or null.
     */
    private void uploadPictures(String front, String back) {
        MembershipAccountDao.updatePhotoPaths(activity, String.valueOf(accountId), front, back);
    }

    /**
     * Moves the insert off the UI thread; the arguments are captured as given.
     */
    public final void addAccountInBackground(String organizationName, String organizationTel, String membershipName,
                                             String validityTime, String membershipNumber, String password, String frontPath, String backPath) {
        new Thread(() -> addAccount(organizationName, organizationTel, membershipName, validityTime, membershipNumber, password, frontPath, backPath)).start();
    }

    /**
     * insertAccount returns -1 on failure. On success the new id is registered with
     * AccountDataProvider under type and a dialog offers either clearing the form for another
     * entry or finishing, which tears down the adapter and pops the fragment with "100". The
     * progress dialog stays up until clearForm or destroyAdapter dismisses it.
     */
    private void addAccount(String organizationName, String organizationTel, String membershipName,
                            String validityTime, String membershipNumber, String password, String frontPath, String backPath) {
        long id = MembershipAccountDao.insertAccount(activity, organizationName, organizationTel, membershipName, validityTime, membershipNumber, password, frontPath, backPath, picturePath);
        if (id != -1L) {
            pendingUpdate = false;
            AccountDataProvider.getInstance(activity).addChild(type, organizationName, id);
            activity.runOnUiThread(() -> {
                new NxDialogBuilder(activity).setMessage(activity.getResources().getString(R.string.sava_success_tip))
                        .setPositiveButton(R.string.add_next, (dialog, which) -> {
                            // IMMERSIVE exists only from API 19, so older versions get the
                            // hide-navigation flag alone.
                            systemUiVisibility = Build.VERSION.SDK_INT >= 19 ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                            activity.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
                            clearForm();
                            dialog.dismiss();

                        })
                        .setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                        .setNegativeButton(R.string.finish_add, (dialog, which) -> {
                            systemUiVisibility = Build.VERSION.SDK_INT >= 19 ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                            activity.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
                            destroyAdapter();
                            dialog.dismiss();
                            detailFragment.popBackWithResult(detailFragment.getView(), String.valueOf(100));
                        })
                        .setCancelable(true).setCanceledOnTouchOutside(false).getDialog().show();
            });
        } else {
            // On failure the OK button dismisses the progress dialog and re-enables save so the
            // user can retry.
            activity.runOnUiThread(() -> {
                new NxDialogBuilder(activity).setTitle(activity.getResources().getString(R.string.save_failed_tip))
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            systemUiVisibility = Build.VERSION.SDK_INT >= 19 ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                            activity.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
                            dismissProgressAndEnable();
                            dialog.dismiss();

                        }).setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                        .setCancelable(true).setCanceledOnTouchOutside(false).getDialog().show();
            });
        }
    }

    /**
     * The local accountId shadows the field and only holds the update result, compared with -1 for
     * failure. On success the provider entry is renamed, and the dialog's OK clears picturePath
     * and returns the form to locked view mode.
     */
    private void editAccount(final long id, String organizationName, String organizationTel, String membershipName,
                             String validityTime, String membershipNumber, String password, String frontPath, String backPath) {
        long accountId = MembershipAccountDao.updateAccount(activity, String.valueOf(id), organizationName, organizationTel, membershipName, validityTime, membershipNumber, password, frontPath, backPath, picturePath);
        if (accountId != -1L) {
            AccountDataProvider.getInstance(activity).renameChild(this.type, organizationName, id);
            activity.runOnUiThread(() -> {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                new NxDialogBuilder(activity).setTitle(activity.getResources().getString(R.string.edit_success_tip)).setPositiveButton(R.string.ok, (dialog, which) -> {
                    systemUiVisibility = Build.VERSION.SDK_INT >= 19 ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    activity.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
                    // Clearing the path means a later updatePicturePath with the same value is no
                    // longer skipped as unchanged.
                    picturePath = null;
                    lockEditing();
                    dialog.dismiss();
                }).setButtonBackground(R.id.button1, R.drawable.button_large_red_bg).setCancelable(true).setCanceledOnTouchOutside(false).getDialog().show();

            });
        } else {
            // On failure the form stays unlocked so the user can retry after the dialog.
            activity.runOnUiThread(() -> {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                new NxDialogBuilder(activity).setTitle(activity.getResources().getString(R.string.save_failed_tip))
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            systemUiVisibility = Build.VERSION.SDK_INT >= 19 ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                            activity.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
                            dismissProgressAndEnable();
                            dialog.dismiss();
                        }).setButtonBackground(R.id.button1, R.drawable.button_large_red_bg).setCancelable(true).setCanceledOnTouchOutside(false).getDialog().show();
            });
        }
    }

    /**
     * Request 103 returns a picture path and type in the "camerabundle" extras, added as a new
     * adapter item; data must carry that bundle. Request 102 is accepted but has no effect.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {

        } else if (requestCode == 103 && resultCode == Activity.RESULT_OK) {
            String resultPicturePath = data.getBundleExtra("camerabundle").getString("camera_result");
            int pictureType = data.getBundleExtra("camerabundle").getInt("picture_type");
            PictureItem item = new PictureItem(resultPicturePath, pictureType, true);
            adapter.addPicture(item);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the flag that SaveImagesTask checks for each picture and again before saving.
     */
    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }


    /**
     * Grey text marks the disabled state, white the enabled one in enableSaveButton.
     */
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

    /**
     * Receives the date picked through VaultUtils.showDatePicker and replaces the validity text.
     */
    @Override
    public void onValueReady(String value) {
        validityInput.setText(value);
    }

    public void setOnPathChangedListener(OnPathChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores an empty path and one equal to the current path ignoring case. Before a record
     * exists the path is only remembered and flagged pending, since insertAccount stores it;
     * afterwards it is written at once on a worker thread.
     */
    public void updatePicturePath(String recordingPath) {
        if (TextUtils.isEmpty(recordingPath)) {
            return;
        }
        if (recordingPath.equalsIgnoreCase(picturePath)) {
            return;
        }
        this.picturePath = recordingPath;
        if (accountId == -1L) {
            pendingUpdate = true;
        } else {
            new Thread(this::updatePictureFile).start();
        }
    }

    /**
     * Same write as updateAccountPicture, reading picturePath when the thread runs.
     */
    private void updatePictureFile() {
        MembershipAccountDao.updateAudioPath(activity, String.valueOf(accountId), picturePath);
    }

    /**
     * Safe to call with no dialog; it always ends with save enabled.
     */
    public final void dismissProgressAndEnable() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        enableSaveButton();
    }

    /**
     * Prepares the form for another entry after an insert: dismisses progress, empties every field
     * and error, focuses the name, disables save until a name is typed, clears pictures and forces
     * the soft keyboard visible. The listener gets the old picturePath before it is nulled.
     */
    public final void clearForm() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        organizationNameInput.setText(null);
        organizationNameInput.setFocusable(true);
        organizationNameInput.setFocusableInTouchMode(true);
        organizationNameInput.requestFocus();
        organizationLayout.setError(null);
        telInput.setText(null);
        membershipNameInput.setText(null);
        membershipNameLayout.setError(null);
        membershipNumberLayout.setError(null);
        membershipNumberInput.setError(null);
        validityInput.setText(null);
        membershipNumberInput.setText(null);
        passwordInput.setText(null);
        disableSaveButton();

        adapter.clearPictures();
        adapter.notifyDataSetChanged();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        if (listener != null) {
            listener.onPathChanged(picturePath);
        }
        picturePath = null;
    }

    /**
     * Only for a record that was never stored (accountId -1): the file at picturePath is deleted,
     * while a stored record keeps its file.
     */
    public void removeTempFile() {
        if (accountId != -1L) {
            return;
        }
        if (picturePath != null) {
            MediaFileManager.deleteFileByPath(picturePath);
        }
    }

    /**
     * After this the adapter field is null, so apart from lockEditing's null check any method that
     * uses the adapter must not run again.
     */
    public final void destroyAdapter() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        adapter.clearPicturesQuietly();
        adapter = null;
        if (listener != null) {
            listener.onPathChanged(picturePath);
        }
        picturePath = null;
    }

    /**
     * 保存记录
     */
    public void saveAccount() {
        // Validation failure shows a toast and leaves save enabled; nothing is written.
        if (!validateName()) {
            Toast.makeText(activity, "Save information failed", Toast.LENGTH_LONG).show();
            enableSaveButton();
            return;
        }
        // Save stays disabled with the progress dialog shown until a later step re-enables it or
        // the dialog's button does.
        disableSaveButton();
        // progress dialog
        progressDialog = new ProgressDialog(activity, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Creating Account...");
        progressDialog.show();
        // With pictures, the images go through SaveImagesTask first; without them, both photo
        // paths are passed as null, so in mode 2 stored photo paths count as changed and are
        // cleared.
        if (adapter.getPictures().size() > 0) {
            new SaveImagesTask(AccountFormPresenter.this).execute();
        } else {
            String organizationName = organizationNameInput.getText().toString();
            String organizationTel = telInput.getText().toString();
            String membershipName = membershipNameInput.getText().toString();
            String validityTime = validityInput.getText().toString();
            String membershipNumber = membershipNumberInput.getText().toString();
            String password = passwordInput.getText().toString();
            if (mode == 1) {
                addAccountInBackground(organizationName, organizationTel, membershipName, validityTime, membershipNumber, password, null, null);
            } else if (mode == 2) {
                editAccountIfChanged(accountId, organizationName, organizationTel, membershipName, validityTime, membershipNumber, password, null, null);
            }

        }

    }

    /**
     * Reads the stored record synchronously on the calling thread using the field this.accountId,
     * while the update uses the parameter. All eight values are compared with
     * VaultUtils.equalsOrBothEmpty; picturePath is not among them, as updatePicturePath writes it
     * separately. When nothing differs no write happens: progress is dismissed, a success toast
     * shows and the form locks.
     */
    public final void editAccountIfChanged(long accountId, String organizationName, String organizationTel, String membershipName,
                                           String validityTime, String membershipNumber, String password, String frontPath, String backPath) {
        AccountData2 current = MembershipAccountDao.findAccount(activity, this.accountId);
        boolean unchanged = VaultUtils.equalsOrBothEmpty(organizationName, current.getOrganizationName())
                && VaultUtils.equalsOrBothEmpty(organizationTel, current.getOrganizationTel())
                && VaultUtils.equalsOrBothEmpty(membershipName, current.getMembershipName())
                && VaultUtils.equalsOrBothEmpty(validityTime, current.getTermOfValidity())
                && VaultUtils.equalsOrBothEmpty(membershipNumber, current.getMembershipNumber())
                && VaultUtils.equalsOrBothEmpty(password, current.getMembershipPassword())
                && VaultUtils.equalsOrBothEmpty(frontPath, current.getPositivePhotoFilepath())
                && VaultUtils.equalsOrBothEmpty(backPath, current.getBackPhotoFilepath());
        if (unchanged) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(activity, activity.getResources().getString(R.string.edit_success_tip), Toast.LENGTH_SHORT).show();
            lockEditing();
        } else {
            new Thread(() -> editAccount(accountId, organizationName, organizationTel, membershipName, validityTime, membershipNumber, password, frontPath, backPath)).start();
        }
    }

    /**
     * Only the organization name is required; the error is set on the EditText here, not on its
     * layout as the watcher does.
     */
    public boolean validateName() {
        boolean valid = true;

        if (TextUtils.isEmpty(organizationNameInput.getText().toString())) {
            organizationNameInput.setError(activity.getResources().getString(R.string.member_null_tip));
            valid = false;
        } else {
            organizationNameInput.setError(null);
        }

        return valid;
    }

    /**
     * Static with a WeakReference so a pending task doesn't keep the presenter reachable. In the
     * background it resolves each adapter picture to a vault file path in paths; onPostExecute
     * then maps those paths to front and back and starts the add or edit.
     */
    public static class SaveImagesTask extends AsyncTask<Void, Object, Object> {
        /**
         * Fetched lazily from the current vault; a missing cache or vault ends the task with paths
         * still null.
         */
        public SecureVault storage = null;
        /**
         * Set after a vault error so the remaining pictures are skipped; reset in onPreExecute.
         */
        public boolean cancelled;
        /**
         * Indexed the same as the adapter's picture list; an entry stays null when its picture was
         * skipped or not found.
         */
        public String[] paths;
        public WeakReference<AccountFormPresenter> activityRef;

        public SaveImagesTask(AccountFormPresenter presenter) {
            this.activityRef = new WeakReference<>(presenter);
        }

        @Override
        public Object doInBackground(Void... params) {
            final AccountFormPresenter presenter = activityRef.get();
            Exception error = null;
            if (presenter == null) {
                return null;
            }
            // Copying images runs at the lowest thread priority.
            Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
            if (storage == null) {
                VaultManager vaultManager;
                try {
                    // A SecureSpaceException here returns null with paths unset, which
                    // onPostExecute treats as abandon.
                    CacheManager.getInstance();
                    vaultManager = CacheManager.getCache();
                } catch (SecureSpaceException e) {
                    return null;
                }
                storage = vaultManager.getCurrentVault();
                if (storage == null) {
                    return null;
                }
            }
            List<PictureItem> pictures = presenter.adapter.getPictures();
            int count = pictures.size();
            // Allocated once, sized to the list as it is now.
            if (count > 0 && paths == null) {
                paths = new String[count];
            }
            int index = 0;
            // Walks the list from last to first; index counts the pictures processed.
            for (int i = count - 1; i >= 0; i--) {
                PictureItem item = pictures.get(i);
                // Each skipped picture posts its own dismissProgressAndEnable and leaves its path
                // null.
                if (presenter.resumed || cancelled) {
                    presenter.activity.runOnUiThread(() -> presenter.dismissProgressAndEnable());
                    continue;
                }
                String imagePath = item.getPath();
                // A picture already marked stored keeps its path; any other is looked up by name
                // in the vault and, when found, replaced by its file path and marked stored.
                if (item.isStored()) {
                    paths[i] = imagePath;
                } else {
                    try {
                        FileSecureImage image = (FileSecureImage) storage.getImageByName(imagePath);
                        if (image == null) {
                            presenter.activity.runOnUiThread(() -> Toast.makeText(presenter.activity, "This image is not exist.", Toast.LENGTH_SHORT).show());
                        } else {
                            paths[i] = image.getFile().getAbsolutePath();
                            item.setStored(true);
                        }
                    } catch (SecureSpaceException e) {
                        error = e;
                        String msg = e.getMessage();
                        cancelled = true;
                        continue;
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        String msg = e.getMessage();
                    }
                    // The source file is deleted only when the vault step made a copy. A result of
                    // 0 triggers a media rescan so the gallery drops the file.
                    if (paths[i] != null && MediaFileManager.deleteFileByPath(imagePath) == 0) {
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri contentUri = Uri.fromFile(new File(imagePath));
                        intent.setData(contentUri);
                        presenter.activity.sendBroadcast(intent);
                    }
                    // Both the running count and the item are published, but onProgressUpdate
                    // ignores them.
                    publishProgress(++index);
                    publishProgress(item);
                }
            }
            // Non-null only after a SecureSpaceException.
            return error;
        }

        @Override
        public void onProgressUpdate(Object... values) {
        }

        @Override
        public void onPostExecute(Object result) {
            final AccountFormPresenter presenter = activityRef.get();
            if (presenter == null) {
                return;
            }
            // Being resumed, a vault error or a missing vault abandons the save and only
            // re-enables the button.
            if (presenter.resumed || result != null || paths == null) {
                presenter.dismissProgressAndEnable();
                return;
            } else {
                // Field values are read now, on the UI thread, not when the save was requested.
                String organizationName = presenter.organizationNameInput.getText().toString();
                String organizationTel = presenter.telInput.getText().toString();
                String membershipName = presenter.membershipNameInput.getText().toString();
                String validityTime = presenter.validityInput.getText().toString();
                String membershipNumber = presenter.membershipNumberInput.getText().toString();
                String password = presenter.passwordInput.getText().toString();
                List<PictureItem> pictures = presenter.adapter.getPictures();
                int count = pictures.size();
                String frontPath = null;
                String backPath = null;
                // Type 1 fills frontPath and any other type fills backPath; with two items of the
                // same type the later one wins. Example: [type 1, type 2] with paths ["/a", "/b"]
                // gives front "/a" and back "/b".
                if (count != 0) {
                    for (int i = 0; i < count; i++) {
                        if (pictures.get(i).getType() == 1) {
                            frontPath = paths[i];
                        } else {
                            backPath = paths[i];
                        }
                    }
                }
                if (presenter.mode == 1) {
                    presenter.addAccountInBackground(organizationName, organizationTel, membershipName, validityTime, membershipNumber, password, frontPath, backPath);
                } else if (presenter.mode == 2) {
                    presenter.editAccountIfChanged(presenter.accountId, organizationName, organizationTel, membershipName, validityTime, membershipNumber, password, frontPath, backPath);
                }

            }
            // Reached only when the save goes ahead; the abandon branch returns before this line.
            presenter.loading = false;
        }

        @Override
        public void onPreExecute() {
            final AccountFormPresenter presenter = activityRef.get();
            if (presenter == null) {
                return;
            }
            presenter.loading = true;
            cancelled = false;
        }
    }
}
