/*
 * Drives a backup screen that links a Dropbox account, uploads every file under the app's
 * ".secured" folder and downloads back into that folder. onCreateView wires the buttons, asks for
 * storage permission and probes the network on a worker thread. onResume then builds the shared
 * client from the stored or freshly returned token, loads the account details and, through
 * updateLoginViews and updateButtonStates, restarts a transfer that was cut off. The fields
 * status, transferRunning, uploadFiles, downloadFiles and progressDialog are shared by the async
 * callbacks. The stopped flag, set in onStop and cleared in onResume, makes those callbacks return
 * before they touch views.
 */
package com.galtevex.network_backup;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.fragment.NavHostFragment;

import app.res.styleable.AppPrefs;
import app.ads.NativeAdBanner;
import app.permission.PermissionRequester;
import app.dropbox.AccountInfoTask;
import app.dropbox.DbxClientHolder;
import app.dropbox.DropBoxDownloadTask;
import app.dropbox.DropboxUnlinkTask;
import app.dropbox.UploadFileTask;
import app.util.VaultUtils;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.galtevex.android.R;
import com.galtevex.android.ThisApplication;
import com.galtevex.android.widget.CommonDialog;
import com.galtevex.android.widget.NxDialogBuilder;
import com.galtevex.util.Constants;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.users.FullAccount;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class DropBox_BackFragment extends Fragment {
    /**
     * Activity saved in onAttach; used for dialogs, window flags, toasts and the OAuth start.
     */
    public FragmentActivity host;

    public String logTag = "DropBoxImpActivity";

    /**
     * Absolute paths of the files to upload; scanFiles appends to it, and each upload callback
     * replaces it with the list the task hands back.
     */
    public List<String> uploadFiles = null;

    /**
     * True from onStop until the next onResume; every callback that updates views checks it first.
     */
    public boolean stopped = false;

    /**
     * True from the start of an upload or download until its success or error callback, so
     * updateButtonStates never starts a second task over a running one.
     */
    private boolean transferRunning = false;

    /**
     * Download entries; cleared and set to null when a download completes, and a non-empty map
     * while DOWNLOADING makes updateButtonStates start the download again.
     */
    public TreeMap<String, FileMetadata> downloadFiles = null;

    /**
     * Kind of transfer the screen considers in progress; anything other than IDLE keeps both
     * transfer buttons disabled in updateButtonStates.
     */
    public enum UIStatus{
        IDLE,
        UPLOADING,
        DOWNLOADING
    }
    public UIStatus status = UIStatus.IDLE;

    /**
     * One spinner shared by all operations; each starter dismisses the previous one before making
     * its own, and each callback nulls it after dismissing.
     */
    public ProgressDialog progressDialog = null;

    public NativeAdBanner bannerHelper = null;

    public ConvenientBanner banner;

    /**
     * Reconciles the buttons with status: with a transfer pending both transfer buttons are
     * disabled, and when nothing is left to send or fetch the status falls back to IDLE and the
     * buttons are enabled again. In IDLE nothing is changed, so the buttons keep what loadUserInfo
     * or enableActions set.
     */
    public final void updateButtonStates() {
        if (status == UIStatus.UPLOADING) {
            getView().findViewById(R.id.file_upload).setEnabled(false);
            getView().findViewById(R.id.file_download).setEnabled(false);
            // An upload left in UPLOADING with files still in the list is resumed here, e.g. when
            // onResume calls updateLoginViews after the upload callback kept the unsent files. A
            // transfer whose task is still running is left to finish.
            if (uploadFiles != null && uploadFiles.size() > 0) {
                if (!transferRunning) {
                    startUpload();
                }
            }else {
                status = UIStatus.IDLE;
                getView().findViewById(R.id.file_upload).setEnabled(true);
                getView().findViewById(R.id.file_download).setEnabled(true);
            }
        }else if (status == UIStatus.DOWNLOADING) {
            getView().findViewById(R.id.file_upload).setEnabled(false);
            getView().findViewById(R.id.file_download).setEnabled(false);
            if (downloadFiles != null && downloadFiles.size() > 0) {
                if (!transferRunning) {
                    startDownload(".secured");
                }
            }else {
                status = UIStatus.IDLE;
                getView().findViewById(R.id.file_upload).setEnabled(true);
                getView().findViewById(R.id.file_download).setEnabled(true);
            }
        }
    }

    /**
     * Shows a blocking spinner, marks the screen as downloading and runs DropBoxDownloadTask with
     * the shared client, passing path to execute. Disabling the actions here keeps the user from
     * starting an upload or unlinking until a callback re-enables them.
     */
    public final void startDownload(String path) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.download_tips));
        progressDialog.show();
        // Marked as downloading so that updateButtonStates can restart the download, once this
        // task has ended, while downloadFiles still holds entries.
        status = UIStatus.DOWNLOADING;
        transferRunning = true;
        disableActions();

        ThisApplication.getInstance().initialized = true;

        // The task receives this fragment as well as the client and callback.
        new DropBoxDownloadTask(this, DbxClientHolder.getClient(), new DropBoxDownloadTask.Callback() {
            @Override
            public void onError(Exception e) {
                // Cleared before the stopped check, so a download that ends while the screen is
                // stopped can still be restarted by updateButtonStates after the next onResume,
                // because status stays DOWNLOADING in that case.
                transferRunning = false;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (stopped) return;
                // Actions come back only with a stored token; when logged out they stay disabled.
                if (isLoggedIn()) {
                    enableActions();
                }
                status = UIStatus.IDLE;
                ((TextView)getView().findViewById(R.id.update_filename)).setText(getString(R.string.network_connected_failed));
                getView().findViewById(R.id.update_progressbar).setVisibility(View.GONE);
                getView().findViewById(R.id.pro_line).setVisibility(View.GONE);
            }

            // The spinner covers only the wait for the task's first status message; later messages
            // find progressDialog null and do nothing.
            @Override
            public void onStatus(String msg) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            @Override
            public void onComplete(Constants.MergeStatus status) {
                transferRunning = false;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (stopped) return;

                if (isLoggedIn()) {
                    enableActions();
                }

                getView().findViewById(R.id.update_progressbar).setVisibility(View.GONE);
                getView().findViewById(R.id.pro_line).setVisibility(View.GONE);
                // Set before downloadFiles is cleared, so a later updateButtonStates sees IDLE and
                // does not try to restart.
                DropBox_BackFragment.this.status = UIStatus.IDLE;
                if (downloadFiles != null) {
                    downloadFiles.clear();
                    downloadFiles = null;
                }
                ((TextView)getView().findViewById(R.id.update_filename)).setText(getString(R.string.down_load_finish_tip));
                // Copies any token and user id now held by Auth into the preferences before the
                // result is reported.
                syncUserInfo();
                // This compares the task's MergeStatus, not the screen status: ERROR gives a short
                // toast, PASSWORD_ERROR a dialog, and any other value only the finish text set
                // above.
                if (status == Constants.MergeStatus.ERROR) {
                    Toast.makeText(host, host.getString(R.string.dropbox_update_error), Toast.LENGTH_SHORT).show();
                }
                else if (status == Constants.MergeStatus.PASSWORD_ERROR) {
                    new NxDialogBuilder(host)
                            .setTitle(host.getResources().getString(R.string.dropbox_title))
                            .setMessage(host.getResources().getString(R.string.password_error))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // keep the navigation bar hidden once the dialog closes
                                    int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    // SYSTEM_UI_FLAG_IMMERSIVE exists only from KitKat on; older
                                    // systems get the hide-navigation flag alone.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
                                    }
                                    host.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
                                    dialog.dismiss();
                                }
                            })
                            .setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(false)
                            .getDialog()
                            .show();
                }
            }
        }).execute(path);
    }

    /**
     * Logged in means a token is stored in the app preferences; the Auth token alone does not
     * count until refreshAccount or syncUserInfo has copied it over.
     */
    public final boolean isLoggedIn() {
        String accessToken = AppPrefs.getInstance(ThisApplication.getInstance()).getToken();
        return accessToken != null;
    }

    /**
     * The client must be set up first, because AccountInfoTask is given
     * DbxClientHolder.getClient() when loadUserInfo builds it.
     */
    public final void applyAccount(String tokenString) {
        DbxClientHolder.initClient(tokenString);
        loadUserInfo();
    }

    /**
     * Shown when the reachability probe fails; either button closes the dialog and pops this
     * screen off the navigation stack, so the user cannot stay here offline.
     */
    public final void showErrorDialog() {

        CommonDialog dialog = new CommonDialog(getContext());
        dialog.setMessageText(getString(R.string.network_connected_failed))
                .setDialogStyle(R.drawable.ic_launcher)
                .setTitleText(getString(R.string.dropbox_title))
                .setSingleButton(true)
                .setClickListener(new CommonDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                dialog.dismiss();
                NavHostFragment.findNavController(DropBox_BackFragment.this).popBackStack();
            }

            @Override
            public void onNegativeClick() {
                dialog.dismiss();
                NavHostFragment.findNavController(DropBox_BackFragment.this).popBackStack();
            }
        }).show();
    }

    /**
     * Does nothing while stopped, since the views may no longer be in a usable state between
     * onStop and onResume.
     */
    public final void updateLoginViews() {
        if (stopped) return;

        if (isLoggedIn()) {
            getView().findViewById(R.id.login).setVisibility(View.GONE);
            getView().findViewById(R.id.email_text).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.name_text).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.type_text).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.resetlogin).setVisibility(View.VISIBLE);
            // Button enabling for a logged-in user is left to updateButtonStates, which may also
            // resume an interrupted transfer.
            updateButtonStates();
        }
        else {
            getView().findViewById(R.id.login).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.email_text).setVisibility(View.GONE);
            getView().findViewById(R.id.name_text).setVisibility(View.GONE);
            getView().findViewById(R.id.type_text).setVisibility(View.GONE);
            getView().findViewById(R.id.file_upload).setEnabled(false);
            getView().findViewById(R.id.file_download).setEnabled(false);
            getView().findViewById(R.id.resetlogin).setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the account on a task with the shared client; success fills email, display name and
     * account type and enables both transfer buttons, while failure clears them and disables the
     * buttons. A stopped screen ignores the result.
     */
    public final void loadUserInfo() {
        ((TextView)getView().findViewById(R.id.update_filename)).setText(getString(R.string.get_user_info));
        new AccountInfoTask(DbxClientHolder.getClient(), new AccountInfoTask.AccountInfoCallback() {
            @Override
            public void onError(Exception e) {
                if (stopped) return;
                ((TextView)getView().findViewById(R.id.email_text)).setText(null);
                ((TextView)getView().findViewById(R.id.name_text)).setText(null);
                ((TextView)getView().findViewById(R.id.type_text)).setText(null);
                getView().findViewById(R.id.file_upload).setEnabled(false);
                getView().findViewById(R.id.file_download).setEnabled(false);
                ((TextView)getView().findViewById(R.id.update_filename)).setText(getString(R.string.network_connected_failed));
            }

            @Override
            public void onSuccess(FullAccount accountInfo) {
                if (stopped) return;
                ((TextView)getView().findViewById(R.id.email_text)).setText(accountInfo.getEmail());
                ((TextView)getView().findViewById(R.id.name_text)).setText(accountInfo.getName().getDisplayName());
                ((TextView)getView().findViewById(R.id.type_text)).setText(accountInfo.getAccountType().name());
                getView().findViewById(R.id.file_upload).setEnabled(true);
                getView().findViewById(R.id.file_download).setEnabled(true);
                ((TextView)getView().findViewById(R.id.update_filename)).setText(getString(R.string.network_tips));
            }
        }).execute();
    }

    /**
     * Starts a spinner and probes connectivity off the main thread, where blocking network calls
     * are not allowed on Android. Each outcome, including any thrown error, goes to
     * showConnectionStatus, which closes the spinner on the UI thread.
     */
    public void checkNetworkReachability() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.get_user_info));
        progressDialog.show();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With a replacement server set, the probe is a connection to that server.
                    String baseUrl = System.getProperty(DbxClientHolder.BASE_URL);
                    if (!TextUtils.isEmpty(baseUrl)) {
                        URL url = new URL(baseUrl);
                        try (Socket socket = new Socket()) {
                            socket.connect(new InetSocketAddress(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort()), 2000);
                        }
                        showConnectionStatus(true);
                        return;
                    }
                    // Without a base URL the probe is InetAddress.isReachable on dropbox.com with
                    // a 2000 ms timeout; a failed name lookup throws and is reported as
                    // unreachable.
                    InetAddress address = InetAddress.getByName("dropbox.com");
                    if (address.isReachable(2000)) {
                        showConnectionStatus(true);
                    }
                    else {
                        showConnectionStatus(false);
                    }
                }catch (Throwable e) {
                    showConnectionStatus(false);
                }
            }
        });
        thread.start();
    }

    /**
     * Writes the Auth token and user id into the preferences only when they are non-null and
     * differ from what is stored, so a null from Auth never clears a saved login.
     */
    public final void syncUserInfo() {
        String token = Auth.getOAuth2Token();
        String token_pref = AppPrefs.getInstance(ThisApplication.getInstance()).getToken();
        if (token != null) {
            if (!token.equals(token_pref)) {
                AppPrefs.getInstance(ThisApplication.getInstance()).setToken(token);
            }
        }
        String userId = Auth.getUid();
        String userId_pref = AppPrefs.getInstance(ThisApplication.getInstance()).getUserId();
        if (userId != null) {
            if (!userId.equals(userId_pref)) {
                AppPrefs.getInstance(ThisApplication.getInstance()).setUserId(userId);
            }
        }
    }

    /**
     * Unlinks the account through DropboxUnlinkTask behind its own spinner. Both outcomes close
     * the spinner and re-run updateLoginViews, so the login and account views follow whatever
     * token state the task leaves behind.
     */
    public final void resetUser() {

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.reset_user_tips));
        progressDialog.show();

        // The task receives this fragment along with the client and the callback.
        new DropboxUnlinkTask(this, DbxClientHolder.getClient(), new DropboxUnlinkTask.UnlinkCallback() {
            @Override
            public void onError(Exception e) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                updateLoginViews();
                ((TextView)getView().findViewById(R.id.update_filename)).setText(getString(R.string.network_connected_failed));
            }

            @Override
            public void onSuccess(FullAccount accountInfo) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                ((TextView)getView().findViewById(R.id.update_filename)).setText(getString(R.string.network_tips));
                updateLoginViews();
            }
        }).execute();
    }

    /**
     * Called from the probe thread, so view and dialog work is posted to the UI thread; a detached
     * fragment has no activity and the result is dropped. Success only closes the spinner, failure
     * opens the error dialog.
     */
    public final void showConnectionStatus(boolean status) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = "status:" + status;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (!status) {
                    showErrorDialog();
                }
            }
        });
    }

    /**
     * Collects the files under externalFilesDir/.secured and starts an upload; returns true only
     * when an upload was started. A missing folder or an empty tree returns false and leaves
     * status unchanged.
     */
    public final boolean checkAndUpload() {
        File root = getActivity().getExternalFilesDir(null);
        File securedFile = new File(root.getAbsolutePath(), ".secured");
        File file = new File(securedFile.getAbsolutePath());
        if (file.exists()) {
            // scanFiles appends to uploadFiles, so a fresh list is started before each scan.
            uploadFiles = new ArrayList<String>();
            scanFiles(file.getAbsolutePath());
        }else {
            return false;
        }
        if (uploadFiles.size() > 0) {
            startUpload();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Asks for confirmation first; OK restores the immersive flags and runs checkAndUpload,
     * showing a toast when it found nothing to send. Cancel only restores the flags and closes.
     */
    public final void showUploadDialog() {
        new NxDialogBuilder(host)
                .setTitle(host.getResources().getString(R.string.dropbox_title))
                .setMessage(host.getResources().getString(R.string.upload_tips))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
                        }
                        host.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
                        dialog.dismiss();
                        if (checkAndUpload() == false) {
                            Toast.makeText(getContext(), "No file need upload!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
                        }
                        host.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
                        dialog.dismiss();
                    }
                })

                .setCancelable(true)
                .setCanceledOnTouchOutside(false)
                .getDialog()
                .show();
    }

    /**
     * Uploads the current uploadFiles list through UploadFileTask with the shared client,
     * disabling all actions until a callback arrives.
     */
    public final void startUpload() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.download_tips));
        progressDialog.show();
        // Set before the task starts, so a resume after the task has ended goes through
        // updateButtonStates with the current list.
        status = UIStatus.UPLOADING;
        transferRunning = true;
        disableActions();

        // The task receives this fragment, the list object itself and the client.
        new UploadFileTask(this, uploadFiles, DbxClientHolder.getClient(), new UploadFileTask.UploadCallback() {
            @Override
            public void onSuccess(List<String> files) {
                transferRunning = false;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (stopped) return;
                if (isLoggedIn()) {
                    enableActions();
                }

                getView().findViewById(R.id.update_progressbar).setVisibility(View.GONE);
                getView().findViewById(R.id.pro_line).setVisibility(View.GONE);
                // The returned list becomes the pending list. Status goes back to IDLE only for a
                // null or empty list; any other list keeps UPLOADING, so with 1 of 3 files handed
                // back the next updateButtonStates uploads that single file again.
                uploadFiles = files;
                if (files != null && files.size() == 0) {
                    status = UIStatus.IDLE;
                }else if (files == null) {
                    status = UIStatus.IDLE;
                }
                ((TextView)getView().findViewById(R.id.update_filename)).setText(getString(R.string.upload_complete));
            }

            // As with downloads, the spinner only bridges the gap until the task reports its first
            // status.
            @Override
            public void onStatus(String msg) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            // Errors follow the same rule as success: the returned list is kept and a non-empty
            // one stays pending for a retry, with only the status text showing the failure.
            @Override
            public void onError(Exception e, List<String> files) {
                transferRunning = false;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (stopped) return;
                if (isLoggedIn()) {
                    enableActions();
                }
                getView().findViewById(R.id.update_progressbar).setVisibility(View.GONE);
                getView().findViewById(R.id.pro_line).setVisibility(View.GONE);
                uploadFiles = files;
                if (files != null && files.size() == 0) {
                    status = UIStatus.IDLE;
                }else if (files == null){
                    status = UIStatus.IDLE;
                }
                ((TextView)getView().findViewById(R.id.update_filename)).setText(getString(R.string.network_connected_failed));
            }
        }).execute();
    }

    /**
     * Walks the tree depth-first and appends the absolute path of every plain file to uploadFiles,
     * which must already exist. Returns false only for an empty path or a path that is not a
     * directory; results of nested calls are not checked.
     */
    public boolean scanFiles(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File root = new File(path);
        if (!root.exists() || !root.isDirectory()) {
            return false;
        }
        File[] listFiles = root.listFiles();
        for (File file : listFiles) {
            if (file.isDirectory()) {
                // Names are compared without case, and a matching folder is skipped with
                // everything below it at any depth.
                if (file.getName().equalsIgnoreCase(".preview")
                        || file.getName().equalsIgnoreCase(".thumbnail")
                        || file.getName().equalsIgnoreCase(".tmppreview")
                        || file.getName().equalsIgnoreCase(".tmpvoice")) {
                    // cache folders are not uploaded
                } else {
                    scanFiles(file.getAbsolutePath());
                }
            } else {
                uploadFiles.add(file.getAbsolutePath());
            }
        }
        return true;
    }

    /**
     * Re-enables the reset button as well, because disableActions blocks unlinking during a
     * transfer.
     */
    public final void enableActions() {
        getView().findViewById(R.id.file_upload).setEnabled(true);
        getView().findViewById(R.id.file_download).setEnabled(true);
        getView().findViewById(R.id.resetlogin).setEnabled(true);
    }

    public final void disableActions() {
        getView().findViewById(R.id.file_upload).setEnabled(false);
        getView().findViewById(R.id.file_download).setEnabled(false);
        getView().findViewById(R.id.resetlogin).setEnabled(false);
    }

    /**
     * A stored token wins; with none stored, a token just returned by the Auth flow is saved and
     * used. With neither, no client is built and no account info is loaded. In both branches with
     * a token, applyAccount builds the client and starts loading the account.
     */
    public final void refreshAccount() {
        String accessToken = AppPrefs.getInstance(ThisApplication.getInstance()).getToken();

        if (accessToken == null) {
            String token = Auth.getOAuth2Token();
            if (token != null) {
                AppPrefs.getInstance(ThisApplication.getInstance()).setToken(token);
                applyAccount(token);
            }
        }
        else {
            applyAccount(accessToken);
        }

        // The user id is synced separately, with the same non-null, changed-only rule as
        // syncUserInfo.
        String token = Auth.getUid();
        String token_pref = AppPrefs.getInstance(ThisApplication.getInstance()).getUserId();
        if (token != null) {
            if (!token.equals(token_pref)) {
                AppPrefs.getInstance(ThisApplication.getInstance()).setUserId(token);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast requires this fragment to be attached to a FragmentActivity.
        host = (FragmentActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new VaultUtils.ContextThread(getActivity(), "DropBox_BackFragment", "DropBox_BackFragment").start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dropbox_back, container, false);
        //添加广告
        banner = view.findViewById(R.id.convenientBanner);
        // The ad unit name comes from the remote config key "network_backup_native" and stays null
        // when no config object is available.
        FirebaseRemoteConfig component = ThisApplication.getInstance().getAppComponent();
        String name = null;
        if (component != null) {
            name = component.getString("network_backup_native");
        }
        bannerHelper = new NativeAdBanner(getContext(), banner, getActivity(), name, 1);
        if (bannerHelper != null) {
            bannerHelper.loadAds(5);
        }

        Button loginButton = view.findViewById(R.id.login);
        // Starts the Dropbox OAuth flow with the app key; the token it produces is picked up by
        // refreshAccount when this fragment resumes.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VaultUtils.markPermissionRequest(DropBox_BackFragment.this.getActivity());
                Auth.startOAuth2Authentication(host, DropBox_BackFragment.this.getString(R.string.app_key));
            }
        });

        Button resetLoginButton = view.findViewById(R.id.resetlogin);
        // The login button is shown and the account texts cleared at once, without waiting for the
        // unlink task to report.
        resetLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetUser();
                getView().findViewById(R.id.login).setVisibility(View.VISIBLE);
                ((TextView)getView().findViewById(R.id.email_text)).setText(null);
                ((TextView)getView().findViewById(R.id.name_text)).setText(null);
                ((TextView)getView().findViewById(R.id.type_text)).setText(null);
            }
        });
        Button btnUploadBack = view.findViewById(R.id.file_upload);
        btnUploadBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUploadDialog();
            }
        });

        Button btnDownload = view.findViewById(R.id.file_download);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDownload(".secured");
            }
        });
        // uploadFiles must be non-null before checkAndUpload or scanFiles run; it is created once
        // per view and again by checkAndUpload.
        uploadFiles = new ArrayList<String>();

        // Permission, title bar and reachability are handled here, once per view; account state is
        // refreshed later in onResume.
        requestStoragePermission();
        setupTitleBar(view);
        checkNetworkReachability();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(bannerHelper!=null) {
            bannerHelper.resetBanner();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // bannerHelper is created in onCreateView, so these lifecycle calls rely on the view
        // having been built.
        bannerHelper.setPaused(false);
        // Dropping the spinner here means a callback arriving later finds progressDialog null and
        // skips its own dismiss.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before updateLoginViews, which returns at once while stopped is true.
        stopped = false;
        bannerHelper.setPaused(true);
        // Runs before updateLoginViews so a token returned by the OAuth flow is saved, and counts
        // as logged in, before the views are chosen.
        refreshAccount();
        updateLoginViews();
    }

    @Override
    public void onStop() {
        super.onStop();
        // From here on the async callbacks return early instead of touching views.
        stopped = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    public void setupTitleBar(View view) {
        TextView textView = view.findViewById(R.id.navigation_bar_textview_title);
        textView.setText(R.string.network_backup);
        View buttonBack = view.findViewById(R.id.navigation_bar_button_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back pops this fragment through the FragmentManager back stack.
                FragmentManager fragm = getFragmentManager();
                fragm.popBackStack();
            }
        });
    }

    /**
     * Asks for both storage permissions when either one is denied. After the user answers, the
     * check runs again, so a grant ends the loop once both are granted and a denial asks again
     * unless the callback reports a deny count of 0.
     */
    public final void requestStoragePermission() {
        boolean permission = true;
        int writeExternalStoragePermissionCheckStatus = PermissionRequester.checkPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readExternalStoragePermissionCheckStatus = PermissionRequester.checkPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if (writeExternalStoragePermissionCheckStatus == PackageManager.PERMISSION_DENIED
            || readExternalStoragePermissionCheckStatus == PackageManager.PERMISSION_DENIED) {
            permission = false;
        }

        boolean needRequest = !permission;

        if (needRequest) {
            VaultUtils.markPermissionRequest(DropBox_BackFragment.this.getActivity());
            // Both permissions are requested together even when only one is missing.
            PermissionRequester.requestPermissions(getContext(), new PermissionRequester.PermissionCallback() {
                @Override
                public void onGranted() {
                    requestStoragePermission();
                }

                @Override
                public void onDenied(int denyCount) {
                    if (denyCount == 0) {
                        return;
                    }
                    requestStoragePermission();
                }

                @Override
                public void onCanceled() {

                }
            }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }
}
