/*
 * Signs the app out of Dropbox off the main thread. It revokes the current access token through
 * the shared DbxClientHolder client, then clears the saved token in AppPrefs and the SDK's cached
 * sign-in result. Finally it reports to a callback on the UI thread. doInBackground always returns
 * null, so onSuccess always receives null. A DbxException from the revoke is kept in exception and
 * sent to onError instead.
 */
package app.dropbox;

import android.os.AsyncTask;

import app.res.styleable.AppPrefs;

import com.galtevex.android.ThisApplication;
import com.galtevex.network_backup.DropBox_BackFragment;
import com.dropbox.core.DbxException;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

import java.lang.ref.WeakReference;

public class DropboxUnlinkTask extends AsyncTask<Void, Void, FullAccount> {

    public final DbxClientV2 client;
    public final UnlinkCallback callback;
    public Exception exception;
    public WeakReference<DropBox_BackFragment> fragmentRef;
    public final DropBox_BackFragment fragment;

    public interface UnlinkCallback {
        void onSuccess(FullAccount result);
        void onError(Exception e);
    }

    public DropboxUnlinkTask(DropBox_BackFragment fragment, DbxClientV2 client, UnlinkCallback callback) {
        this.client = client;
        this.callback = callback;

        this.fragment = fragment;
        this.fragmentRef = new WeakReference<>(fragment);
    }



    // AsyncTask that makes a request to the Dropbox API on a background thread.
    @Override
    public FullAccount doInBackground(Void... params) {
        // If the fragment has already been collected, nothing is revoked and the task still ends
        // in onSuccess with null.
        DropBox_BackFragment fragment = fragmentRef.get();
        if (fragment == null) {
            return null;
        }
        try {
            // With no saved token there is nothing to revoke, and this path also ends in
            // onSuccess(null).
            if(null == AppPrefs.getInstance(ThisApplication.getInstance()).getToken()) return null;
            DbxClientHolder.getClient().auth().tokenRevoke();
            // This line runs only when tokenRevoke returned without throwing, so a failed revoke
            // leaves the saved token and the SDK result in place.
            AppPrefs.getInstance(ThisApplication.getInstance()).setToken(null);
            // The SDK keeps the sign-in result too; without this the revoked token is read again.
            AuthActivity.result = null;
        } catch (DbxException e) {
            exception = e;
        }
        return null;
    }

    // Called after the Dropbox API request has returned.
    @Override
    public void onPostExecute(FullAccount result) {
        super.onPostExecute(result);
        if (exception != null) {
            callback.onError(exception);
        } else {
            callback.onSuccess(result);
        }
    }
}
