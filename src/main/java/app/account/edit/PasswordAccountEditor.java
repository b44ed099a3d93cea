/*
 * Runs a form for adding or editing one stored password entry, with a name, a backup value and a
 * password field, inside a hosting fragment. bindViews wires the fields and the submit button. In
 * edit mode it locks the fields and loads the record on a worker thread, then fills the form on
 * the UI thread. A click either unlocks the fields or calls submit, which validates the name,
 * shows a progress dialog and hands the three values to an insert or update that runs on a new
 * thread. Results come back through runOnUiThread as dialogs, and progressDialog, account and the
 * button's enabled state are shared across these threads and callbacks.
 */
package app.account.edit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import app.account.model.AccountRecord6;
import app.account.AccountBackup;
import app.gallery.account.AccountDataProvider;
import app.util.VaultUtils;

import com.galtevex.android.R;
import com.galtevex.android.fragment.accountsfragment.DetailAccountFragment;
import com.galtevex.android.widget.NxDialogBuilder;
import com.galtevex.android.widget.RoundButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class PasswordAccountEditor {



    /**
     * Only stores its arguments and touches no view. bindViews must run with the inflated layout
     * before any method that reads the inputs, the layouts or the button.
     */
    public PasswordAccountEditor(DetailAccountFragment fragment, int mode, int folderId,long accountId, RoundButton submitButton){
        this.fragment = fragment;
        this.mode = mode;
        this.folderId = folderId;
        this.accountId = accountId;
        this.submitButton = submitButton;

    }

    /**
     * Reflects whether onResume ran more recently than onPause.
     */
    public boolean resumed;

    public RoundButton submitButton;

    public TextInputLayout passwordLayout;


    public TextInputEditText nameInput;
    public TextInputLayout backupPasswordLayout;
    public TextInputEditText backupPasswordInput;

    public TextInputEditText passwordInput;

    /**
     * Holds the system UI flags that the OK handler of a save-failure dialog last applied to the
     * decor view.
     */
    public int uiVisibilityFlags;
    /**
     * Created in submit and null when no save is in progress. finishProgress and clearForm dismiss
     * it and reset it to null.
     */
    public ProgressDialog progressDialog = null;

    // 1 = add a new account, 2 = edit an existing one
    public int mode;
    /**
     * Parent folder under which AccountDataProvider adds or renames the child entry after a
     * successful write.
     */
    public int folderId;
    /**
     * Record id used in mode 2 both to load the form and to read back the stored values before an
     * update.
     */
    public long accountId;
    /**
     * Written by loadAccount on a worker thread and read by fillFields on the UI thread through
     * runOnUiThread.
     */
    public AccountRecord6 account = null;

    public DetailAccountFragment fragment;




    /**
     * Order matters here: passwordLayout is looked up before the name watcher that writes to it is
     * attached. The mode 2 lock and load come last, so the button listener already exists when
     * lockFields relabels the button.
     */
    public void bindViews(View v) {
        passwordLayout = v.findViewById(R.id.textinputlayout_pw);
        nameInput = v.findViewById(R.id.input_pw_name);
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String textInfo = "charSequence="+charSequence+" i="+i+" i1="+i1+" i2="+i2;
                // With MIN_LEN at 1, any non-empty name clears the error on passwordLayout and
                // enables the button. Deleting the last character leaves length 0, which shows
                // member_null_tip on passwordLayout and disables the button.
                if((charSequence != null)&&
                        (charSequence.length() >= MIN_LEN)){
                    passwordLayout.setError(null);
                    passwordLayout.setErrorEnabled(false);
                    enableSubmit();
                } else {
                    passwordLayout.setError(fragment.getResources().getString(R.string.member_null_tip));
                    passwordLayout.setErrorEnabled(true);
                    disableSubmit();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Reapplies fullscreen after every edit of this field, as the watchers on the
                // other two fields also do.
                VaultUtils.setFullscreen(fragment.getActivity());
            }
        });


        backupPasswordLayout = v.findViewById(R.id.textinputlayout_pwbackup);
        backupPasswordInput = v.findViewById(R.id.input_pwbackup);
        backupPasswordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                VaultUtils.setFullscreen(fragment.getActivity());

            }
        });



        passwordInput = v.findViewById(R.id.input_pwpassword);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                VaultUtils.setFullscreen(fragment.getActivity());
            }
        });




        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In mode 2 the label set by lockFields marks the locked state, so a click there
                // only unlocks. Once unlockFields changes the label to sava_info, the next click
                // saves. The label is compared case-insensitively with the shown text. In mode 1
                // every click submits.
                if((mode == 2)
                        &&(submitButton.getText().toString().equalsIgnoreCase(fragment.getString(R.string.edit_label)))){
                    unlockFields();

                } else {
                    submit();

                }
            }
        });



        // Fields are locked before the load starts, so nothing can be typed until fillFields
        // overwrites them.
        if(mode == 2) {
            lockFields();
            loadAccountAsync();
        }

    }


    public void loadAccountAsync(){
        // Starts a new, uncancelled thread on every call so the database read stays off the UI
        // thread.
        new Thread(() -> loadAccount()).start();
    }

    private void loadAccount(){
        account = AccountBackup.getAccount(fragment.getContext(), accountId);

        final Activity activity = fragment.getActivity();
        // A detached fragment (null activity) or a missing record ends the load silently. On this
        // path fillFields therefore only runs with a non-null account.
        if((activity != null)&&(account != null)){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fillFields();

                }
            });
        }
    }
    /**
     * Setting the texts fires the field watchers, so a non-empty stored name also re-enables the
     * button. With no record it shows a short toast and pops back with result "100".
     */
    public final void fillFields(){
        if(null != account){

                nameInput.setText(account.getName());
                backupPasswordInput.setText(account.getBackup());
                passwordInput.setText(account.getPassword());


        } else {
            Toast.makeText(fragment.getActivity(),
                    "Data isn't exist!",
                    Toast.LENGTH_SHORT).show();
            fragment.popBackWithResult(fragment.getView(), String.valueOf(100));
        }



    }




    /**
     * Only the name and the two secret values reach insertAccount. The last two parameters are not
     * passed on.
     */
    public final void addAccountAsync(String name, String secretedBackupPassword,
                                    String secretedPassword, String empty, String emptyHashkey){
        new Thread(() -> insertAccount(name, secretedBackupPassword, secretedPassword)).start();
    }


    /**
     * Runs on a worker thread. A returned id of -1 is treated as failure. Only a real id is
     * registered with AccountDataProvider under folderId, before the UI is told.
     */
    private void insertAccount(String name, String secretedBackupPassword, String secretedPassword){
        long newId = AccountBackup.insertAccount(fragment.getContext(),
                name, secretedBackupPassword, secretedPassword);
        // Null once the user has left the screen; the result is then not shown.
        final Activity activity = fragment.getActivity();

        if(newId != -1){
            AccountDataProvider.getInstance(fragment.getContext())
                    .addChild(folderId, name, newId);
            if (activity != null) activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog stays up behind this dialog until a button runs. "Add
                    // next" clears the form for another entry and leaves the button disabled until
                    // a name is typed. "Finish" dismisses the progress, re-enables the button and
                    // pops back with result "100".
                    new NxDialogBuilder(fragment.getContext())

                            .setMessage(fragment.getResources()
                                    .getString(R.string.sava_success_tip))
                            .setPositiveButton(R.string.add_next, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    VaultUtils.setFullscreen(fragment.getActivity());
                                    clearForm();

                                    dialog.dismiss();
                                }
                            })
                            .setButtonBackground(R.id.button1,R.drawable.button_large_red_bg)
                            .setNegativeButton(R.string.finish_add,new DialogInterface.OnClickListener(){

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    VaultUtils.setFullscreen(fragment.getActivity());
                                    finishProgress();

                                    dialog.dismiss();
                                    fragment.popBackWithResult(fragment.getView(), String.valueOf(100));
                                }
                            })
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(false)
                            .getDialog().show();
                }
            });

        } else {
            if (activity != null) activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new NxDialogBuilder(fragment.getContext())
                            .setTitle(fragment.getResources().getString(R.string.save_failed_tip))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // From API 19 the immersive flag is combined with hiding the
                                    // navigation bar; older versions only hide navigation.
                                    // finishProgress then re-enables the button so the save can be
                                    // retried.
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                                        uiVisibilityFlags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    } else {
                                        uiVisibilityFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    }
                                    fragment.getActivity().getWindow().getDecorView().setSystemUiVisibility(uiVisibilityFlags);
                                    finishProgress();
                                    dialog.dismiss();
                                }
                            })
                            .setButtonBackground(R.id.button1,R.drawable.button_large_red_bg)
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(false)
                            .getDialog().show();
                }
            });
        }
    }


    /**
     * Runs on a worker thread. The update is keyed by the id as a string and counts as failed only
     * when it returns -1. On success the folder's child entry is renamed to match the new name.
     */
    private void saveAccountChanges(long id, String name, String secretedBackupPassword,
                                    String secretedPassword){
        final Activity activity = fragment.getActivity();
        if(AccountBackup.updateAccount(fragment.getContext(),String.valueOf(id),
                name, secretedBackupPassword, secretedPassword) != -1){
            AccountDataProvider.getInstance(fragment.getContext())
                    .renameChild(folderId, name, id);
            if (activity != null) activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    new NxDialogBuilder(fragment.getContext())
                            .setTitle(fragment.getResources()
                                    .getString(R.string.edit_success_tip))


                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                // Relocks the form, which restores the edit label so the next
                                // click unlocks again instead of saving.
                                public void onClick(DialogInterface dialog, int id) {
                                    VaultUtils.setFullscreen(fragment.getActivity());
                                    lockFields();
                                    dialog.dismiss();
                                }
                            })
                            .setButtonBackground(R.id.button1,R.drawable.button_large_red_bg)
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(false)
                            .getDialog().show();



                }
            });

        } else {
            if (activity != null) activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    new NxDialogBuilder(fragment.getContext())
                            .setTitle(fragment.getResources()
                                    .getString(R.string.save_failed_tip))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                // The fields stay unlocked after a failed update, and
                                // finishProgress re-enables the button so the same values can be
                                // submitted again.
                                public void onClick(DialogInterface dialog, int id) {
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                                        uiVisibilityFlags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    } else {
                                        uiVisibilityFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    }
                                    fragment.getActivity().getWindow().getDecorView().setSystemUiVisibility(uiVisibilityFlags);
                                    finishProgress();
                                    dialog.dismiss();
                                }
                            })
                            .setButtonBackground(R.id.button1,R.drawable.button_large_red_bg)
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(false)
                            .getDialog().show();

                }
            });
        }


    }

    /**
     * Grey text marks the disabled state; enableSubmit restores white.
     */
    public final void disableSubmit() {
        submitButton.setEnabled(false);
        submitButton.setTextColor(fragment.getResources().getColor(R.color.grey));
    }

    public final void enableSubmit(){
        submitButton.setEnabled(true);
        submitButton.setTextColor(fragment.getResources().getColor(R.color.white));
    }


    /**
     * Resetting to null lets later calls here or in clearForm skip a dialog that is already gone.
     */
    public final void finishProgress(){
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        enableSubmit();
    }

    /**
     * Clearing the name fires its watcher, which puts an error on passwordLayout and disables the
     * button. The setError(null) after it is what leaves a fresh empty form without a visible
     * error.
     */
    public final void clearForm() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        nameInput.setText(null);
        nameInput.setFocusable(true);
        nameInput.setFocusableInTouchMode(true);
        nameInput.requestFocus();
        // Keeps the soft keyboard shown so the next entry can be typed right away.
        fragment.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        passwordLayout.setError(null);
        backupPasswordInput.setText(null);
        backupPasswordLayout.setError(null);
        passwordInput.setText(null);
        disableSubmit();

    }




    /**
     * A blank name only shows a toast and re-enables the button; no progress dialog is created and
     * nothing is written.
     */
    public void submit() {
        if(!validateName()){
            Toast.makeText(fragment.getContext(),
                    "Save information failed", Toast.LENGTH_LONG).show();
            enableSubmit();

            return;
        }
        // Disabling before the work starts keeps a second tap from starting a second save while
        // one is running.
        disableSubmit();

        progressDialog = new ProgressDialog(fragment.getContext(),
                R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Creating Account...");
        progressDialog.show();



        // The values are read on the UI thread and captured as finals, so the worker threads never
        // touch the views.
        final String name = nameInput.getText().toString();
        final String secretedBackupPassword = backupPasswordInput.getText().toString();
        final String secretedPassword = passwordInput.getText().toString();



        switch (mode) {
            case 1:
                addAccountAsync(name, secretedBackupPassword, secretedPassword, null ,null);
                break;
            case 2:
               updateAccount(accountId, name, secretedBackupPassword, secretedPassword, null ,null);

                break;
        }
    }

    /**
     * Reads the stored record synchronously on the calling thread using the accountId field. The
     * id parameter is used only for the write, and the last two parameters are ignored. If the
     * record exists and all three values match under equalsOrBothEmpty, nothing is written: the
     * progress is dismissed, a toast is shown and the fields are relocked. A missing record or any
     * difference goes to saveAccountChanges on a new thread.
     */
    public final void updateAccount(long id, String name, String secretedBackupPassword,
                               String secretedPassword, String nullString1, String nullString2){

        AccountRecord6 r = AccountBackup.getAccount(fragment.getContext(), accountId);

        if ( r != null && VaultUtils.equalsOrBothEmpty(name ,r.getName())
                && VaultUtils.equalsOrBothEmpty(secretedBackupPassword, r.getBackup())
                && VaultUtils.equalsOrBothEmpty(secretedPassword, r.getPassword())
                ) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(fragment.getContext(), fragment.getResources()
                    .getString(R.string.edit_status_change_tip), Toast.LENGTH_SHORT).show();
            lockFields();

        } else {
            new Thread(() -> saveAccountChanges(id, name, secretedBackupPassword, secretedPassword)).start();

        }
    }




    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }


    /**
     * TextUtils.isEmpty is true only for null or length 0, so a name of just spaces passes. The
     * error is shown on the name input itself, not on passwordLayout.
     */
    public boolean validateName() {
        boolean valid = true;
        String nameText = nameInput.getText().toString();
        if (TextUtils.isEmpty(nameText)){
            nameInput.setError(fragment.getResources().getString(R.string.member_null_tip));
            valid = false;
        } else {
            nameInput.setError(null);
        }


        return valid;
    }

    /**
     * Minimum name length the name watcher requires before it enables the button.
     */
    private static final int MIN_LEN = 1;
    /**
     * Enables the button even with the fields locked, because in this state it serves as the edit
     * toggle.
     */
    public void lockFields() {
        nameInput.setEnabled(false);
        backupPasswordInput.setEnabled(false);
        passwordInput.setEnabled(false);

        enableSubmit();
        submitButton.setText(fragment.getResources().getString(R.string.edit_label));
    }


    /**
     * Leaves the button's enabled state as it is and only swaps its label, which makes the click
     * handler call submit next time.
     */
    public void unlockFields() {
        nameInput.setEnabled(true);
        backupPasswordInput.setEnabled(true);
        passwordInput.setEnabled(true);

        submitButton.setText(fragment.getResources().getString(R.string.sava_info));
        }




}
