/*
 * Fetches the signed-in account from the Dropbox API off the main thread and hands the result to a
 * callback. doInBackground calls getCurrentAccount and, on a DbxException, stores it in exception
 * and returns null. onPostExecute then runs on the UI thread and calls onError if an exception was
 * stored, or onSuccess with the account otherwise.
 */
package app.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

public class AccountInfoTask extends AsyncTask<Void, Void, FullAccount> {

    public final DbxClientV2 client;
    public final AccountInfoCallback callback;
    /**
     * Set on the background thread and read in onPostExecute. AsyncTask runs these two steps in
     * order, so the stored error is seen on the UI thread.
     */
    public Exception exception;

    public AccountInfoTask(DbxClientV2 client, AccountInfoCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    public interface AccountInfoCallback {
        void onSuccess(FullAccount result);
        void onError(Exception e);
    }

    // AsyncTask that makes a request to the Dropbox API on a background thread.
    @Override
    public FullAccount doInBackground(Void... params) {
        try {
            return client.users().getCurrentAccount();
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
