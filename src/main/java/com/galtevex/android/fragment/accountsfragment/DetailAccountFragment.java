/*
 * Shows the add-or-edit screen for one vault account. Its navigation arguments choose a layout, an
 * account type from 0 to 17, and a mode key: key 1 inserts a new record and key 2 loads and
 * updates the row childId. Type 0 runs the website, login and password form inside this fragment,
 * while the other types with an editor each build one editor object that shares the save button.
 * Lifecycle, activity-result and cleanup calls are forwarded to whichever editor field is
 * non-null. Store reads and writes run on plain threads and post their dialogs back to the UI
 * thread. When present, the AudioMedia helper routes a finished recording's path to the editor
 * through dispatchAccountText, and leaving the screen writes a result string into the previous
 * back stack entry.
 */
package com.galtevex.android.fragment.accountsfragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import app.account.AccountStore;
import app.account.model.AccountRecord4;
import app.ads.NativeAdBanner;
import app.gallery.account.AccountDataProvider;
import app.account.edit.AccountEditHelper;
import app.account.edit.AccountEditor;
import app.account.edit.AccountFormPresenter;
import app.account.edit.BaseStationEditor;
import app.account.edit.CreditCardEditor;
import app.account.edit.DatabaseAccountEditor;
import app.account.edit.DigitalCurrencyEditor;
import app.account.edit.DriverLicenseEditor;
import app.account.edit.IdentityCardPresenter;
import app.account.edit.PassportEditPresenter;
import app.account.edit.PasswordAccountEditor;
import app.account.edit.ResultCallback;
import app.account.edit.ServerAccountEditor;
import app.account.edit.SocialSecurityEditor;
import app.account.edit.StockAccountEditor;
import app.util.VaultUtils;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.galtevex.android.R;
import com.galtevex.android.ThisApplication;
import com.galtevex.android.activity.MainActivity;
import com.galtevex.android.widget.AudioMedia;
import com.galtevex.android.widget.NxDialogBuilder;
import com.galtevex.android.widget.RoundButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Every type except 0 and 6 builds its editor with a cast of getActivity() to MainActivity, so the
 * host activity must be MainActivity for those types.
 */
public class DetailAccountFragment extends Fragment {
    /**
     * Mode key read from the arguments: 1 saves a new record and 2 edits the row in childId.
     * onCreate, saveAccountInfo, initInputs and the save button handler all branch on it.
     */
    public int accountTypeKey;
    /**
     * Which kind of account is shown, from 0 to 17. onViewCreated picks the editor and title by
     * it, and dispatchAccountText routes recording paths by it. Values outside that range make
     * onCreate pop the screen.
     */
    public int accountType;
    /**
     * Layout id inflated by onCreateView. Zero makes onCreate pop the screen.
     */
    public int viewResource;
    /**
     * Row id of the record being edited. It stays -1 unless the mode key is 2.
     */
    public long childId;
    /**
     * Set by initViews and handed to every editor constructor, so it must be found before any
     * editor is built. Its label is also passed to each new AudioMedia.
     */
    public RoundButton saveButton;
    /**
     * These are found only for type 0, by initInputs. clearForm, lockFields, unlockFields and
     * validateInput use them without checks, so they assume that form is shown.
     */
    public TextInputLayout websiteLayout, loginNameLayout;
    public TextInputEditText websiteInput, loginNameInput, passwordInput;

    /**
     * Last flags applied to the decor view by the dialog buttons; each button writes it just
     * before using it.
     */
    public int systemUiVisibility;
    /**
     * Non-null only from saveAccountInfo until hideProgressDialog or clearForm dismisses it and
     * sets it back to null.
     */
    public ProgressDialog progressDialog;
    public ConvenientBanner banner;
    public final String tag;
    /**
     * Recording helper. It is rebuilt each time an editor reports a path, and released and cleared
     * in onDestroy.
     */
    public AudioMedia audioMedia;
    /**
     * Ad loader created in onCreateView. onPause and onResume call it without a null check, so
     * they rely on the view having been created.
     */
    public NativeAdBanner bannerAd;
    /**
     * Shared by types 1 and 2. Of the editor fields below, onViewCreated assigns only the one that
     * matches accountType, so each forwarding chain reaches at most one editor.
     */
    public CreditCardEditor cardPage;
    public StockAccountEditor stockPage;
    public IdentityCardPresenter identityCardPage;
    public AccountFormPresenter membershipPage;
    public PassportEditPresenter passportPage;
    public BaseStationEditor wirelessNetworkPage;
    public AccountEditor emailPage;
    public SocialSecurityEditor socialSecurityPage;
    public DriverLicenseEditor driverPage;
    public AccountEditHelper outdoorLicensePage;
    public ServerAccountEditor serverPage;
    public DatabaseAccountEditor dbPage;
    public DigitalCurrencyEditor digitalCurrencyPage;
    /**
     * The only editor built for type 6. It gets no path or text hooks.
     */
    public PasswordAccountEditor passwordPage;


    /**
     * childId starts at -1, so any mode other than 2 carries no row id. The dialog, recording
     * helper and ad loader start null and are created later in the lifecycle.
     */
    public DetailAccountFragment() {
        tag = "DetailAccountFragment";
        childId = -1;
        this.progressDialog = null;
        this.audioMedia = null;
        this.bannerAd = null;
    }

    /**
     Load the account in the background thread.
     */
    private void loadAccountData() {
        // Runs on the thread started by loadAccountInBackground, so the store read stays off the
        // UI thread. Only the view updates are posted back. A screen already left reads nothing.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final AccountRecord4 accountRecord = AccountStore.getAccount(activity, childId);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The store returned a record, so the three inputs are filled. The website watcher
                // fires on setText, so a non-empty website leaves the save button enabled.
                if(accountRecord != null){
                    DetailAccountFragment.this.websiteInput.setText(accountRecord.getWebsite());
                    DetailAccountFragment.this.loginNameInput.setText(accountRecord.getLoginName());
                    DetailAccountFragment.this.passwordInput.setText(accountRecord.getPassword());
                    return;
                }

                // No record exists for childId, so the user is told and the screen leaves with the
                // result "failed" for the previous entry.
                Toast.makeText(ThisApplication.getInstance(), "Data isn't exist!", Toast.LENGTH_SHORT).show();
                DetailAccountFragment.this.popBackWithResult(DetailAccountFragment.this.getView(), "failed");
            }
        });
    }

    /**
     * Forwards an activity result to the editor this screen built. Fields are tested in a fixed
     * order and only the first non-null one is called. getActivity is used without a check, so
     * this must only be called while the fragment is attached.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        // The window's soft input mode is set before the editor sees the result.
        getActivity().getWindow().setSoftInputMode(3);

        if (cardPage != null) {
            cardPage.handleCameraResult(requestCode, resultCode, intent);
        } else if (identityCardPage != null) {
            identityCardPage.onActivityResult(requestCode, resultCode, intent);
        } else if (membershipPage != null) {
            membershipPage.onActivityResult(requestCode, resultCode, intent);
        } else if (passportPage != null) {
            passportPage.onActivityResultHandler(requestCode, resultCode, intent);
        } else if (wirelessNetworkPage != null) {
            wirelessNetworkPage.onCameraResult(requestCode, resultCode, intent);
        } else if (emailPage != null) {
            emailPage.onActivityResult(requestCode, resultCode, intent);
        } else if (socialSecurityPage != null) {
            socialSecurityPage.handleCameraResult(requestCode, resultCode, intent);
        } else if (driverPage != null) {
            driverPage.onActivityResult(requestCode, resultCode, intent);
        } else if (outdoorLicensePage != null) {
            outdoorLicensePage.onCameraResult(requestCode, resultCode, intent);
        } else if (serverPage != null) {
            serverPage.handleActivityResult(requestCode, resultCode, intent);
        } else if (dbPage != null) {
            dbPage.onActivityResult(requestCode, resultCode, intent);
        } else if (stockPage != null) {
            stockPage.onActivityResultHandled(requestCode, resultCode, intent);
        } else if (digitalCurrencyPage != null) {
            digitalCurrencyPage.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Wired in onViewCreated as the credit card editor's text listener. It forwards the editor's
     * text to the recording helper's onVoiceDeleted and does nothing while no helper exists.
     */
    private void sendCreditCardText(String text) {
        if (this.audioMedia != null) {
            this.audioMedia.onVoiceDeleted(text);
        }
    }
    /**
     * Same null-guarded forwarding as sendCreditCardText, wired for type 2, which also uses the
     * card editor.
     */
    private void sendBankCardText(String text) {
        if (this.audioMedia != null) {
            this.audioMedia.onVoiceDeleted(text);
        }
    }
    /**
     * Same null-guarded forwarding to onVoiceDeleted, wired for the driver licence editor (type
     * 12).
     */
    private void sendDriverText(String text) {
        if (this.audioMedia != null) {
            this.audioMedia.onVoiceDeleted(text);
        }
    }
    /**
     * Same null-guarded forwarding, wired for type 13.
     */
    private void sendOutdoorLicenseText(String text) {
        if (this.audioMedia != null) {
            this.audioMedia.onVoiceDeleted(text);
        }
    }

    /**
     * Same null-guarded forwarding, wired for the server editor (type 14).
     */
    private void sendServerText(String text) {

        if (this.audioMedia != null) {
            this.audioMedia.onVoiceDeleted(text);
        }
    }

    /**
     * Same null-guarded forwarding, wired for the database editor (type 15).
     */
    private void sendDbText(String text) {

        if (this.audioMedia != null) {
            this.audioMedia.onVoiceDeleted(text);
        }
    }

    /**
     * Same null-guarded forwarding, wired for the stock editor (type 3).
     */
    private void sendStockText(String text) {

        if (this.audioMedia != null) {
            this.audioMedia.onVoiceDeleted(text);
        }
    }

    /**
     * Same null-guarded forwarding, wired for the digital currency editor (type 4).
     */
    private void sendDigitalCurrencyText(String text) {
        if (this.audioMedia != null) {
            this.audioMedia.onVoiceDeleted(text);
        }
    }

    /**
     * Same null-guarded forwarding, wired for the identity card editor (type 5).
     */
    private void sendIdentityCardText(String text) {
        if (this.audioMedia != null) {
            this.audioMedia.onVoiceDeleted(text);
        }
    }

    /**
     * Same null-guarded forwarding, wired for type 7.
     */
    private void sendMembershipText(String text) {
        if (this.audioMedia != null) {
            this.audioMedia.onVoiceDeleted(text);
        }
    }

    /**
     * Same null-guarded forwarding, wired for the passport editor (type 8).
     */
    private void sendPassportText(String text) {
        if (this.audioMedia != null) {
            this.audioMedia.onVoiceDeleted(text);
        }
    }

    /**
     * Same null-guarded forwarding, wired for type 9.
     */
    private void sendWirelessNetworkText(String text) {
        if (this.audioMedia != null) {
            this.audioMedia.onVoiceDeleted(text);
        }
    }

    /**
     * Same null-guarded forwarding, wired for type 10.
     */
    private void sendEmailText(String text) {
        if (this.audioMedia != null) {
            this.audioMedia.onVoiceDeleted(text);
        }
    }

    /**
     * Same null-guarded forwarding, wired for type 11.
     */
    private void sendSocialSecurityText(String text) {
        if (this.audioMedia != null) {
            this.audioMedia.onVoiceDeleted(text);
        }
    }

    /**
     * Receives the path from the recording helper's finish listener (see bindAudioMedia) and hands
     * it to the editor for accountType. For example, accountType 9 sends the path to
     * wirelessNetworkPage.updateDataPath. Types 0, 6, 16 and 17 reach default and drop it. The
     * editor field is used without a check; this holds because a helper is only bound after
     * onViewCreated has built that type's editor.
     */
    private void dispatchAccountText(String path) {
        switch (accountType) {
            case 1:
                cardPage.setImagePath(path);
                return;
            // Credit and bank cards share cardPage, so both cases make the same call.
            case 2:
                cardPage.setImagePath(path);
                return;
            case 3:
                stockPage.setPicturePath(path);
                return;
            case 4:
                digitalCurrencyPage.updateFilePath(path);
                return;
            case 5:
                identityCardPage.onPathSelected(path);
                return;
            case 7:
                membershipPage.updatePicturePath(path);
                return;
            case 8:
                passportPage.onImagePathChanged(path);
                return;
            case 9:
                wirelessNetworkPage.updateDataPath(path);
                return;
            case 10:
                emailPage.onPicturePathChanged(path);
                return;
            case 11:
                socialSecurityPage.updatePath(path);
                return;
            case 12:
                driverPage.onPathChanged(path);
                return;
            case 13:
                outdoorLicensePage.updatePicturePath(path);
                return;
            case 14:
                serverPage.updateFilePath(path);
                return;
            // Case 15 falls through to default, which only returns.
            case 15:
                dbPage.setDbPath(path);
            default:
                return;
        }
    }

    /**
     Save the account data to vault.
     */

    private void saveNewAccount(final String websiteName, final String loginName, final String password) {
        // Called off the UI thread. A return of -1 from insertAccount marks a failed insert and
        // leads to the failure dialog. A screen left meanwhile keeps the row but shows no dialog.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The insert runs on this worker thread. The returned row id is what the data provider
        // records for the new entry.
        long rowId = AccountStore.insertAccount(activity, websiteName, loginName, password);
        if (rowId != -1) {
            // Registers the new row with the account data provider under accountType, labelled
            // with the website name, before any dialog is shown.
            AccountDataProvider.getInstance(activity).addChild(this.accountType, websiteName, rowId);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The insert has already happened. If the fragment was detached while it ran,
                    // getContext would return null, so no dialog is built.
                    if (!isAdded()) {
                        return;
                    }
                    // Success dialog. The positive button resets the form for another entry and
                    // stays on this screen. The negative button closes the progress dialog and
                    // leaves.
                    new NxDialogBuilder(getContext())
                        .setMessage(getContext().getResources().getString(R.string.sava_success_tip))
                        .setPositiveButton(R.string.add_next, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Each dialog button reapplies the decor view flags, using a
                                // different value on API 19 and above.
                                if (Build.VERSION.SDK_INT >= 19) {
                                    DetailAccountFragment.this.systemUiVisibility = 2050;
                                } else {
                                    DetailAccountFragment.this.systemUiVisibility = 2;
                                }
                                DetailAccountFragment.this.getActivity().getWindow().getDecorView().setSystemUiVisibility(DetailAccountFragment.this.systemUiVisibility);
                                // clearForm also dismisses the progress dialog and disables save
                                // until a website is typed again.
                                DetailAccountFragment.this.clearForm();
                                dialogInterface.dismiss();
                            }
                        })
                        .setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                        .setNegativeButton(R.string.finish_add, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (Build.VERSION.SDK_INT >= 19) {
                                    DetailAccountFragment.this.systemUiVisibility = 2050;
                                } else {
                                    DetailAccountFragment.this.systemUiVisibility = 2;
                                }
                                DetailAccountFragment.this.getActivity().getWindow().getDecorView().setSystemUiVisibility(DetailAccountFragment.this.systemUiVisibility);
                                DetailAccountFragment.this.hideProgressDialog();
                                dialogInterface.dismiss();
                                // Leaves with the same "100" result that the back button sends.
                                DetailAccountFragment.this.popBackWithResult(DetailAccountFragment.this.getView(), String.valueOf(100));
                            }
                        })
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(false).getDialog().show();
                }
            });
        } else {
            // The insert returned -1, so the failure dialog is shown. Its button dismisses the
            // progress dialog and re-enables save so the user can retry.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    new NxDialogBuilder(getContext())
                        .setTitle(getContext().getResources().getString(R.string.save_failed_tip))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (Build.VERSION.SDK_INT >= 19) {
                                    DetailAccountFragment.this.systemUiVisibility = 2050;
                                } else {
                                    DetailAccountFragment.this.systemUiVisibility = 2;
                                }
                                DetailAccountFragment.this.getActivity().getWindow().getDecorView().setSystemUiVisibility(DetailAccountFragment.this.systemUiVisibility);
                                DetailAccountFragment.this.hideProgressDialog();
                                dialogInterface.dismiss();
                            }
                        })
                        .setButtonBackground(R.id.button1, R.drawable.button_large_red_bg).setCancelable(true).setCanceledOnTouchOutside(false).getDialog().show();
                }
            });
        }
    }

    /**
     * Greys out and disables the shared save button. It needs an attached activity to read the
     * colour.
     */
    public final void disableSaveButton() {
        this.saveButton.setEnabled(false);
        this.saveButton.setTextColor(getActivity().getResources().getColor(R.color.grey));
    }

    /**
     * Counterpart of disableSaveButton: enables the button and restores the white text.
     */
    public final void enableSaveButton() {
        this.saveButton.setEnabled(true);
        this.saveButton.setTextColor(getActivity().getResources().getColor(R.color.white));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Starts a VaultUtils.ContextThread, labelled with this fragment's name, before the
        // arguments are read.
        new VaultUtils.ContextThread(getActivity(), "DetailAccountFragment", "DetailAccountFragment").start();

        // getArguments is used without a check, so the screen must be opened with a bundle.
        // Missing int keys read as 0, which means type 0 and mode key 0.
        final Bundle arguments = getArguments();
        accountType = arguments.getInt("accounttype");
        int accountTypeKey = arguments.getInt("account_type_key");
        this.accountTypeKey = accountTypeKey;
        // Only edit mode carries a row id; in any other mode childId keeps -1.
        if (accountTypeKey== 2) {
            childId = arguments.getLong("loginaccount_childid");
        }
        viewResource = arguments.getInt("viewresource");
        final int accountType = this.accountType;
        // Valid types are 0 to 17 and the layout id must be non-zero; otherwise the nav host pops
        // this screen.
        if (accountType < 0 || accountType > 17 || viewResource == 0) {
            Navigation.findNavController(requireActivity(), R.id.nav_host_fragment).popBackStack();
        }
        // The callback is tied to this fragment's lifecycle. It makes system back leave the same
        // way as the toolbar back button, sending "100" to the previous entry.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                DetailAccountFragment.this.popBackWithResult(DetailAccountFragment.this.getView(), String.valueOf(100));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflates the layout id taken from the arguments in onCreate.
        View inflate = layoutInflater.inflate(viewResource, viewGroup, false);
        banner = inflate.findViewById(R.id.convenientBanner);
        String adUnitId = null;

        // The ad id is looked up under "detail_account_native_ad". Without an app component,
        // adUnitId stays null and is still passed to NativeAdBanner.
        FirebaseRemoteConfig defaultAppComponent = ThisApplication.getInstance().getAppComponent();
        if (defaultAppComponent != null) {
            adUnitId = defaultAppComponent.getString("detail_account_native_ad");
        }
        // The banner gets the fragment's context, the ConvenientBanner view and the activity.
        // Building it here sets bannerAd before onPause and onResume use it.
        NativeAdBanner nativeAdBanner = new NativeAdBanner(DetailAccountFragment.this.getContext(), DetailAccountFragment.this.banner, DetailAccountFragment.this.getActivity(), adUnitId, 2);
        this.bannerAd = nativeAdBanner;
        if (nativeAdBanner != null) {
            nativeAdBanner.loadAds(4);
        }
        return inflate;
    }

    @Override
    public void onDestroy() {
        // Releases the recording helper and resets the ad banner. Then it asks the one editor that
        // exists to delete its temporary picture or file, so a capture that was never saved is
        // removed when the screen is destroyed.
        super.onDestroy();
        if (audioMedia != null) {
            AudioMedia media;
            media = audioMedia;
            media.release();
            // Cleared so later null checks in the send methods, lockFields and unlockFields see no
            // helper.
            audioMedia = null;
        }
        if (bannerAd != null) {
            bannerAd.resetBanner();
        }
        if (cardPage != null) {
            CreditCardEditor cardEditor = cardPage;
            cardEditor.deleteUnsavedImage();
        }else if (identityCardPage != null) {
            identityCardPage.discardPendingPicture();
        } else if (membershipPage != null) {
            membershipPage.removeTempFile();
        } else if (passportPage != null) {
            passportPage.deleteTempImage();
        } else if (wirelessNetworkPage != null) {
            wirelessNetworkPage.deleteTempFile();
        } else if (emailPage != null) {
            emailPage.cleanupTempFile();
        } else if (socialSecurityPage != null) {
            socialSecurityPage.cleanupTempPhoto();
        } else if (driverPage != null) {
            driverPage.deleteTempFile();
        } else if (outdoorLicensePage != null) {
            outdoorLicensePage.deleteTempPicture();
        } else if (serverPage != null) {
            serverPage.cleanupFile();
        } else if (dbPage != null) {
            dbPage.deleteTempFile();
        } else if (stockPage != null) {
            stockPage.deletePictureFile();
        } else if (digitalCurrencyPage != null) {
            digitalCurrencyPage.deleteTempFile();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passes false to the banner here; onResume passes true.
        bannerAd.setPaused(false);
        // Notifies the single editor built for this type, checking fields in the same
        // first-non-null manner as handleActivityResult.
        if (cardPage != null) {
            cardPage.markCancelled();
        }else if (identityCardPage != null) {
            identityCardPage.suspend();
        } else if(passwordPage != null){
            passwordPage.onResume();
        }
        else if (membershipPage != null) {
            membershipPage.onResume();
        } else if (passportPage != null) {
            passportPage.pause();
        } else if (wirelessNetworkPage != null) {
            wirelessNetworkPage.pause();
        } else if (emailPage != null) {
            emailPage.onPause();
        } else if (socialSecurityPage != null) {
            socialSecurityPage.pause();
        } else if (driverPage != null) {
            driverPage.suspend();
        } else if (outdoorLicensePage != null) {
            outdoorLicensePage.pause();
        } else if (serverPage != null) {
            serverPage.pause();
        } else if (dbPage != null) {
            dbPage.pause();
        } else if (stockPage != null) {
            stockPage.onResume();
        } else if (digitalCurrencyPage != null) {
            digitalCurrencyPage.markStopped();
        }

        // Hands the root view to VaultUtils.hideKeyboard when the screen pauses. getView is used
        // without a check, so the view must still exist here.
        View rootView = getView().getRootView();
        if (rootView != null) {
            VaultUtils.hideKeyboard(getActivity(), rootView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes true to the banner, the opposite of onPause.
        bannerAd.setPaused(true);
        // This chain checks the editor fields in the same order as onPause, so each editor gets
        // calls from both methods.
        if (cardPage != null) {
            cardPage.clearCancelled();
        } else if (identityCardPage != null) {
            identityCardPage.resume();
        } else if(passwordPage != null){
            passwordPage.onPause();
        }
        else if (membershipPage != null) {
            membershipPage.onPause();
        } else if (passportPage != null) {
            passportPage.resume();
        } else if (wirelessNetworkPage != null) {
            wirelessNetworkPage.resume();
        } else if (emailPage != null) {
            emailPage.onResume();
        } else if (socialSecurityPage !=null) {
            socialSecurityPage.resume();
        } else if (driverPage != null) {
            driverPage.resume();
        } else if (outdoorLicensePage != null) {
            outdoorLicensePage.resume();
        } else if (serverPage != null) {
            serverPage.resume();
        } else if (dbPage != null) {
            dbPage.resume();
        } else if (stockPage != null) {
            stockPage.onPause();
        } else if (digitalCurrencyPage != null) {
            digitalCurrencyPage.markResumed();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // This must run first, because it sets saveButton, which every editor constructor below
        // receives.
        initViews(getView());
        int titleRes = R.string.loginaccountviewtitle;
        // Picks the editor and title by accountType. Each editor that handles pictures gets a path
        // receiver, which rebuilds the recording helper with that path and the current save label.
        // It also gets a text listener that feeds the matching send method.
        switch (accountType) {
            case 0:
                // Only type 0 uses this fragment's own form fields, so initInputs runs just here,
                // and with it the record loading done in edit mode.
                initInputs(getView());
                titleRes = R.string.loginaccountviewtitle;
                break;
            case 1:
                titleRes = R.string.creditcardaccountviewtitle;
                // The cast requires the host activity to be MainActivity.
                cardPage = new CreditCardEditor((MainActivity) getActivity(), accountTypeKey, accountType, childId, saveButton, this);
                cardPage.bindViews(getView());
                // Each reported path replaces audioMedia with a new helper. bindAudioMedia then
                // attaches the finish listener, which a new instance does not have.
                cardPage.setPathReceiver(new ResultCallback() {
                    @Override
                    public void onResult(String path) {
                        DetailAccountFragment.this.audioMedia = new AudioMedia(DetailAccountFragment.this.getActivity(), DetailAccountFragment.this.getView(), path, DetailAccountFragment.this.saveButton.getText().toString(), DetailAccountFragment.this);
                        DetailAccountFragment.this.bindAudioMedia();
                    }
                });
                // Editor text goes to sendCreditCardText and from there to the helper's
                // onVoiceDeleted.
                cardPage.setSaveListener(text -> {
                    DetailAccountFragment.this.sendCreditCardText(text);
                });
                break;
            case 2:
                titleRes = R.string.bankcardaccountviewtitle;
                // Same editor class and wiring as type 1; only the title, the accountType passed
                // in and the send method differ.
                cardPage = new CreditCardEditor((MainActivity) getActivity(), accountTypeKey, accountType, childId, saveButton, this);
                cardPage.bindViews(getView());
                cardPage.setPathReceiver(new ResultCallback() {
                    @Override
                    public void onResult(String path) {
                        DetailAccountFragment.this.audioMedia = new AudioMedia(DetailAccountFragment.this.getActivity(), DetailAccountFragment.this.getView(), path, DetailAccountFragment.this.saveButton.getText().toString(), DetailAccountFragment.this);
                        DetailAccountFragment.this.bindAudioMedia();
                    }
                });
                cardPage.setSaveListener(text -> {
                    DetailAccountFragment.this.sendBankCardText(text);
                });
                break;
            case 3:
                titleRes = R.string.stock_accountviewtitle;
                stockPage = new StockAccountEditor((MainActivity) getActivity(), accountTypeKey, accountType, childId, saveButton, this);
                stockPage.bindViews(getView());
                stockPage.setAccountCallback(new ResultCallback() {
                    @Override
                    public void onResult(String path) {
                        DetailAccountFragment.this.audioMedia = new AudioMedia(DetailAccountFragment.this.getActivity(), DetailAccountFragment.this.getView(), path, DetailAccountFragment.this.saveButton.getText().toString(),DetailAccountFragment.this);
                        DetailAccountFragment.this.bindAudioMedia();
                    }
                });
                stockPage.setPathListener(text -> {
                    DetailAccountFragment.this.sendStockText(text);
                });
                break;
            case 4:
                titleRes = R.string.digital_currency_accountviewtitle;
                digitalCurrencyPage = new DigitalCurrencyEditor((MainActivity) getActivity(), accountTypeKey, accountType, childId, saveButton, this);
                digitalCurrencyPage.bindViews(getView());
                digitalCurrencyPage.setPathListener(new ResultCallback() {
                    @Override
                    public void onResult(String path) {
                        DetailAccountFragment.this.audioMedia = new AudioMedia(DetailAccountFragment.this.getActivity(), DetailAccountFragment.this.getView(), path, DetailAccountFragment.this.saveButton.getText().toString(), DetailAccountFragment.this);
                        DetailAccountFragment.this.bindAudioMedia();
                    }
                });
                digitalCurrencyPage.setCallback(text -> {
                    DetailAccountFragment.this.sendDigitalCurrencyText(text);
                });
                break;
            case 5:
                titleRes = R.string.identitycardaccountviewtitle;
                identityCardPage = new IdentityCardPresenter((MainActivity) getActivity(), accountTypeKey, accountType, childId, saveButton, this);
                identityCardPage.bindViews(getView());
                identityCardPage.setImageListener(new ResultCallback() {
                    @Override
                    public void onResult(String path) {
                        DetailAccountFragment.this.audioMedia = new AudioMedia(DetailAccountFragment.this.getActivity(), DetailAccountFragment.this.getView(), path, DetailAccountFragment.this.saveButton.getText().toString(), DetailAccountFragment.this);
                        DetailAccountFragment.this.bindAudioMedia();
                    }
                });
                identityCardPage.setPathCallback(text -> {
                    DetailAccountFragment.this.sendIdentityCardText(text);
                });
                break;
            case 6:

                // The password editor takes the fragment first and no activity. It gets no path or
                // text hooks, so no recording helper is made for type 6.
                passwordPage = new PasswordAccountEditor(this, accountTypeKey, accountType, childId, saveButton);
                passwordPage.bindViews(getView());
                titleRes = R.string.passwordaccountviewtitle;
                break;
            case 7:
                titleRes = R.string.membershipaccountviewtitle;
                membershipPage = new AccountFormPresenter((MainActivity) getActivity(), accountTypeKey, accountType, childId, saveButton, this);
                membershipPage.bindViews(getView());
                membershipPage.setCallback(new ResultCallback() {
                    @Override
                    public void onResult(String path) {
                        DetailAccountFragment.this.audioMedia = new AudioMedia(DetailAccountFragment.this.getActivity(), DetailAccountFragment.this.getView(), path, DetailAccountFragment.this.saveButton.getText().toString(), DetailAccountFragment.this);
                        DetailAccountFragment.this.bindAudioMedia();
                    }
                });
                membershipPage.setOnPathChangedListener(text -> {
                    DetailAccountFragment.this.sendMembershipText(text);
                });
                break;
            case 8:
                titleRes = R.string.passportaccountviewtitle;
                passportPage = new PassportEditPresenter((MainActivity) getActivity(), accountTypeKey, accountType, childId, saveButton, this);
                passportPage.bindViews(getView());
                passportPage.setPathHolder(new ResultCallback() {
                    @Override
                    public void onResult(String path) {
                        DetailAccountFragment.this.audioMedia = new AudioMedia(DetailAccountFragment.this.getActivity(), DetailAccountFragment.this.getView(), path, DetailAccountFragment.this.saveButton.getText().toString(), DetailAccountFragment.this);
                        DetailAccountFragment.this.bindAudioMedia();
                    }
                });
                passportPage.setListener(text -> {
                    DetailAccountFragment.this.sendPassportText(text);
                });
                break;
            case 9:
                titleRes = R.string.wireless_network_title;
                wirelessNetworkPage = new BaseStationEditor((MainActivity) getActivity(), accountTypeKey, accountType, childId, saveButton, this);
                wirelessNetworkPage.bindViews(getView());
                wirelessNetworkPage.setPathHandler(new ResultCallback() {
                    @Override
                    public void onResult(String path) {
                        DetailAccountFragment.this.audioMedia = new AudioMedia(DetailAccountFragment.this.getActivity(), DetailAccountFragment.this.getView(), path, DetailAccountFragment.this.saveButton.getText().toString(), DetailAccountFragment.this);
                        DetailAccountFragment.this.bindAudioMedia();
                    }
                });
                wirelessNetworkPage.setCallback(text -> {
                    DetailAccountFragment.this.sendWirelessNetworkText(text);
                });
                break;
            case 10:
                titleRes = R.string.email_accountviewtitle;
                emailPage = new AccountEditor((MainActivity) getActivity(), accountTypeKey, accountType, childId, saveButton, this);
                emailPage.bindViews(getView());
                emailPage.setPictureSelector(new ResultCallback() {
                    @Override
                    public void onResult(String path) {
                        DetailAccountFragment.this.audioMedia = new AudioMedia(DetailAccountFragment.this.getActivity(), DetailAccountFragment.this.getView(), path, DetailAccountFragment.this.saveButton.getText().toString(), DetailAccountFragment.this);
                        DetailAccountFragment.this.bindAudioMedia();
                    }
                });
                emailPage.setPathCallback(text -> {
                    DetailAccountFragment.this.sendEmailText(text);
                });
                break;
            case 11:
                titleRes = R.string.socila_security_accountviewtitle;
                socialSecurityPage = new SocialSecurityEditor((MainActivity) getActivity(), accountTypeKey, accountType, childId, saveButton, this);
                socialSecurityPage.bindViews(getView());
                socialSecurityPage.setListener(new ResultCallback() {
                    @Override
                    public void onResult(String path) {
                        DetailAccountFragment.this.audioMedia = new AudioMedia(DetailAccountFragment.this.getActivity(), DetailAccountFragment.this.getView(), path, DetailAccountFragment.this.saveButton.getText().toString(), DetailAccountFragment.this);
                        DetailAccountFragment.this.bindAudioMedia();
                    }
                });
                socialSecurityPage.setCallback(text -> {
                    DetailAccountFragment.this.sendSocialSecurityText(text);
                });
                break;
            case 12:
                titleRes = R.string.driver_accountviewtitle;
                driverPage = new DriverLicenseEditor((MainActivity) getActivity(), accountTypeKey, accountType, childId, saveButton, this);
                driverPage.bindViews(getView());
                driverPage.setCallback(new ResultCallback() {
                    @Override
                    public void onResult(String path) {
                        DetailAccountFragment.this.audioMedia = new AudioMedia(DetailAccountFragment.this.getActivity(), DetailAccountFragment.this.getView(), path, DetailAccountFragment.this.saveButton.getText().toString(), DetailAccountFragment.this);
                        DetailAccountFragment.this.bindAudioMedia();
                    }
                });
                driverPage.setListener(text -> {
                    DetailAccountFragment.this.sendDriverText(text);
                });
                break;
            case 13:
                titleRes = R.string.outdoor_license_accountviewtitle;
                outdoorLicensePage = new AccountEditHelper((MainActivity) getActivity(), accountTypeKey, accountType, childId, saveButton, this);
                outdoorLicensePage.bindViews(getView());
                outdoorLicensePage.setPathCallback(new ResultCallback() {
                    @Override
                    public void onResult(String path) {
                        DetailAccountFragment.this.audioMedia = new AudioMedia(DetailAccountFragment.this.getActivity(), DetailAccountFragment.this.getView(), path, DetailAccountFragment.this.saveButton.getText().toString(), DetailAccountFragment.this);
                        DetailAccountFragment.this.bindAudioMedia();
                    }
                });
                outdoorLicensePage.setResultListener(text -> {
                    DetailAccountFragment.this.sendOutdoorLicenseText(text);
                });
                break;
            case 14:
                titleRes = R.string.server_accountviewtitle;
                serverPage = new ServerAccountEditor((MainActivity) getActivity(), accountTypeKey, accountType, childId, saveButton, this);
                serverPage.bindViews(getView());
                serverPage.setPathHandler(new ResultCallback() {
                    @Override
                    public void onResult(String path) {
                        DetailAccountFragment.this.audioMedia = new AudioMedia(DetailAccountFragment.this.getActivity(), DetailAccountFragment.this.getView(), path, DetailAccountFragment.this.saveButton.getText().toString(), DetailAccountFragment.this);
                        DetailAccountFragment.this.bindAudioMedia();
                    }
                });
                serverPage.setListener(text -> {
                    DetailAccountFragment.this.sendServerText(text);
                });
                break;
            case 15:
                titleRes = R.string.db_accountviewtitle;
                dbPage = new DatabaseAccountEditor((MainActivity) getActivity(), accountTypeKey, accountType, childId, saveButton, this);
                dbPage.bindViews(getView());

                dbPage.setPathListener(new ResultCallback() {
                    @Override
                    public void onResult(String path) {
                        DetailAccountFragment.this.audioMedia = new AudioMedia(DetailAccountFragment.this.getActivity(), DetailAccountFragment.this.getView(), path, DetailAccountFragment.this.saveButton.getText().toString(), DetailAccountFragment.this);
                        DetailAccountFragment.this.bindAudioMedia();
                    }
                });

                dbPage.setPathCallback(text -> {
                    DetailAccountFragment.this.sendDbText(text);
                });
                break;
            default:
                // Types 16 and 17 build no editor. -1 marks them and is replaced by the login
                // title below.
                titleRes = -1;
                break;
        }
        if (titleRes == -1) {
            titleRes = R.string.loginaccountviewtitle;
        }
        ((TextView) getView().findViewById(R.id.navigation_bar_textview_title)).setText(titleRes);
        // After the reset above, titleRes is never -1. The helper with a null path is made only in
        // new mode (key 1) and only for types 1 to 5 and 7 to 15. For example, type 3 with key 1
        // gets the stock title and a helper, while type 0, or any type with key 2, gets none here.
        if (titleRes != -1 && titleRes != R.string.loginaccountviewtitle && titleRes != R.string.passwordaccountviewtitle && accountTypeKey == 1) {
            audioMedia = new AudioMedia(getActivity(), getView(), null, saveButton.getText().toString(),this);
            bindAudioMedia();
        }
    }

    /**
     * Connects the current helper's finish-recording listener to dispatchAccountText. It does
     * nothing while no helper exists and must be called after every new AudioMedia.
     */
    public final void bindAudioMedia() {
        if (audioMedia == null) {
            return;
        }
        audioMedia.setChangeFinishRecorderListener(path -> DetailAccountFragment.this.dispatchAccountText(path));
    }

    public void popBackWithResult(View view, String result) {
        // Stores the result under "key" in the previous back stack entry's saved state, where the
        // earlier screen can read it, then pops. Callers here pass "100" for a normal exit and
        // "failed" when loading found no record.
        NavController controller = Navigation.findNavController(view);
        NavBackStackEntry entry = controller.getPreviousBackStackEntry();
        // Calling getClass on a null entry throws NullPointerException. With no previous entry,
        // the method therefore fails before writing the result or popping.
        entry.getClass();
        entry.getSavedStateHandle().set("key", result);
        controller.popBackStack();
    }

    /**
     * Ends the busy state of a save: dismisses the progress dialog if there is one and re-enables
     * the save button.
     */
    public final void hideProgressDialog() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        enableSaveButton();
    }

    /**
     * Readies the type 0 form for another new entry after a successful insert. Save ends disabled,
     * which matches the website watcher's rule that an empty website cannot be saved.
     */
    public final void clearForm() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        websiteInput.setText(null);
        websiteInput.setFocusable(true);
        websiteInput.setFocusableInTouchMode(true);
        // Focus returns to the website field so the user starts the next entry there.
        websiteInput.requestFocus();
        getActivity().getWindow().setSoftInputMode(5);
        websiteLayout.setError(null);
        loginNameInput.setText(null);
        loginNameLayout.setError(null);
        passwordInput.setText(null);
        disableSaveButton();
    }

    /**
     * Click target of the type 0 save button. If validation fails, it shows a toast and leaves
     * save enabled. Otherwise the button is disabled to block repeat taps while the worker thread
     * runs, and a progress dialog shows until the result dialog's button clears it.
     */
    public void saveAccountInfo() {

        if (!validateInput()) {
            Toast.makeText(ThisApplication.getInstance(), "Save information failed", Toast.LENGTH_LONG).show();
            enableSaveButton();
            return;
        }
        disableSaveButton();

        progressDialog = new ProgressDialog(getContext(), R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Creating Account...");
        progressDialog.show();
        // The inputs are read here on the UI thread and passed to the worker as strings, so the
        // worker never touches the views.
        String websiteName = websiteInput.getText().toString();
        String loginName = loginNameInput.getText().toString();
        String password = passwordInput.getText().toString();

        // Save the web site account data
        final int accountType = this.accountTypeKey;
        if (accountType == 1) {
            saveNewAccountInBackground(websiteName, loginName, password);
        } else if (accountType == 2) {
            updateAccountInBackground(childId, websiteName, loginName, password);
        }
    }

    /**
     Update the account name data in the background thread.
     @param rowId The row id.
     @param websiteName Website name.
     @param loginName User name.
     @param password Password.
     */
    public final void updateAccountInBackground(final long rowId, final String websiteName, final String loginName, final String password) {
        // Each call starts a new thread; the runnable captures the final parameters.
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateAccount(rowId, websiteName, loginName, password);
            }
        }).start();
    }

    /**
     Update the account data to vault.
     @param rowId The identifier of the record to update
     @param websiteName Website name
     @param loginName User name
     @param password Password
     */
    private void updateAccount(final long rowId, final String websiteName, final String loginName, final String password) {
        // The row id is passed to the store as a string. A return of -1 means the update failed.
        // A screen left meanwhile keeps the update but shows no dialog.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        long rowsChanged = AccountStore.updateAccount(activity, String.valueOf(rowId), websiteName, loginName, password);
        if (rowsChanged != -1) {
            // Renames the provider's entry for this row to the new website name, still on the
            // worker thread.
            AccountDataProvider.getInstance(activity).renameChild(this.accountType, websiteName, rowId);

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    // saveAccountInfo set progressDialog before starting the thread, so it is
                    // dismissed here before the result dialog appears.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    new NxDialogBuilder(getContext())
                        .setTitle(getContext().getResources().getString(R.string.edit_success_tip))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (Build.VERSION.SDK_INT >= 19) {
                                    DetailAccountFragment.this.systemUiVisibility = 2050;
                                } else {
                                    DetailAccountFragment.this.systemUiVisibility = 2;
                                }
                                DetailAccountFragment.this.getActivity().getWindow().getDecorView().setSystemUiVisibility(DetailAccountFragment.this.systemUiVisibility);

                                // Success puts the form back in view mode: the inputs are disabled
                                // and save shows the edit label, so the next tap unlocks again.
                                DetailAccountFragment.this.lockFields();

                                dialogInterface.dismiss();
                            }
                        })
                        .setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(false)
                        .getDialog().show();
                }
            });
        } else {

            // Failure keeps the form editable. The dialog button clears the busy state and
            // re-enables save for a retry.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    new NxDialogBuilder(getContext())
                        .setTitle(getContext().getResources().getString(R.string.save_failed_tip))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (Build.VERSION.SDK_INT >= 19) {
                                    DetailAccountFragment.this.systemUiVisibility = 2050;
                                } else {
                                    DetailAccountFragment.this.systemUiVisibility = 2;
                                }
                                DetailAccountFragment.this.getActivity().getWindow().getDecorView().setSystemUiVisibility(DetailAccountFragment.this.systemUiVisibility);

                                DetailAccountFragment.this.hideProgressDialog();

                                dialogInterface.dismiss();
                            }
                        })
                        .setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(false)
                        .getDialog().show();
                }
            });
        }
    }

    /**
     * Only the website is required. An empty one sets an error on the edit text itself and returns
     * false; login name and password may be empty.
     */
    public boolean validateInput() {
        boolean valid;
        if (TextUtils.isEmpty(this.websiteInput.getText().toString())) {
            this.websiteInput.setError(getActivity().getResources().getString(R.string.member_null_tip));
            valid = false;
        } else {
            this.websiteInput.setError(null);
            valid = true;
        }
        return valid;
    }

    /**
     * Wires the toolbar back button to leave with "100" and finds the save button. onViewCreated
     * calls it for every type.
     */
    public void initViews(View view) {
        view.findViewById(R.id.navigation_bar_button_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                DetailAccountFragment.this.popBackWithResult(DetailAccountFragment.this.getView(), String.valueOf(100));
            }
        });
        this.saveButton = view.findViewById(R.id.btn_save_info);

    }

    /**
     Lock all editable fields to disable changing the content.
     */
    public final void lockFields() {
        // Puts the type 0 form into view mode. Save stays enabled but shows the edit label, which
        // the click handler in initInputs checks in order to unlock instead of saving.
        this.websiteInput.setEnabled(false);
        this.loginNameInput.setEnabled(false);
        this.passwordInput.setEnabled(false);
        enableSaveButton();
        this.saveButton.setText(getActivity().getResources().getString(R.string.edit_label));
        if (this.audioMedia != null) {
            this.audioMedia.setButtonText(getActivity().getResources().getString(R.string.edit_label));
        }
    }

    /**
     Unlock all editable fields enable changing the content.
     */
    public final void unlockFields() {
        // Reverses lockFields so the user can edit. The save button's enabled state is left as it
        // is, and the recording helper's button text is kept in step with the new label.
        this.websiteInput.setEnabled(true);
        this.loginNameInput.setEnabled(true);
        this.passwordInput.setEnabled(true);
        this.saveButton.setText(getActivity().getResources().getString(R.string.sava_info));
        if (this.audioMedia != null) {
            this.audioMedia.setButtonText(getActivity().getResources().getString(R.string.sava_info));
        }
    }

    public final void initInputs(View view) {

        // Finds the type 0 inputs and attaches their watchers before any text is set, so text
        // filled in by loading also passes through them.
        this.websiteLayout = view.findViewById(R.id.textinputlayout_website);
        this.websiteInput = view.findViewById(R.id.input_website_name);
        // The website watcher checks the one input rule on every change: it tests for an empty
        // value and turns the layout error and the save button on or off. For example, deleting
        // the last character gives length 0, which shows the error and disables save.
        this.websiteInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable charSequence) {
                VaultUtils.setFullscreen(DetailAccountFragment.this.getActivity());
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                String description = "charSequence=" + charSequence + " i=" + start + " i1=" + before + " i2=" + count;
                if (charSequence == null || charSequence.length() < 1) {
                    DetailAccountFragment.this.websiteLayout.setError(DetailAccountFragment.this.getActivity().getResources().getString(R.string.member_null_tip));
                    DetailAccountFragment.this.websiteLayout.setErrorEnabled(true);
                    DetailAccountFragment.this.disableSaveButton();
                    return;
                }
                DetailAccountFragment.this.websiteLayout.setError(null);
                DetailAccountFragment.this.websiteLayout.setErrorEnabled(false);
                DetailAccountFragment.this.enableSaveButton();
            }
        });

        this.loginNameLayout = view.findViewById(R.id.textinputlayout_loginname);
        this.loginNameInput = view.findViewById(R.id.input_loginname);
        this.loginNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable charSequence) {
                VaultUtils.setFullscreen(DetailAccountFragment.this.getActivity());
            }
        });

        this.passwordInput = view.findViewById(R.id.input_loginpassword);
        this.passwordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                VaultUtils.setFullscreen(DetailAccountFragment.this.getActivity());
            }

            @Override
            public void afterTextChanged(Editable charSequence) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }
        });
        // Edit mode starts locked and fetches the record on a worker thread.
        if (this.accountTypeKey == 2) {
            lockFields();
            loadAccountInBackground();
        }

        // Save button
        this.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the mode is edit mode, first unlock the input edit text field
                if (accountTypeKey == 2 && saveButton.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.edit_label))) {
                    unlockFields();
                    return;
                }
                // New mode, or edit mode already unlocked, goes straight to saving.
                saveAccountInfo();
            }
        });


    }

    /**
     Start a thread to load an existing account data
     */
    public final void loadAccountInBackground() {
        // A fresh thread per call runs loadAccountData, which posts its view updates back to the
        // UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadAccountData();
            }
        }).start();
    }

    /**
     Start a thread to save a new account
     @param websiteName Website name
     @param loginName User name
     @param password Password
     */
    public final void saveNewAccountInBackground(final String websiteName, final String loginName, final String password) {
        // Runs saveNewAccount on a fresh thread. saveAccountInfo has already shown the progress
        // dialog and disabled save.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DetailAccountFragment.this.saveNewAccount(websiteName, loginName, password);
            }
        }).start();
    }
}
