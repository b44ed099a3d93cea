package app.dropbox;

import android.os.AsyncTask;

import c.c.a.r.a_2;
import c.c.a.r.q.c_2;

import com.dropbox.core.DbxException;

/**
 * Runs the client request off the main thread and reports the outcome to the callback on the main
 * thread.
 */
public class AccountInfoTask extends AsyncTask<Void, Void, c_2> {

    public final a_2 client;
    public final AccountInfoCallback callback;
    public Exception exception;

    public AccountInfoTask(a_2 client, AccountInfoCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    public interface AccountInfoCallback {
        void onSuccess(c_2 result);
        void onError(Exception e);
    }

    // AsyncTask that makes a request to the Dropbox API on a background thread.
    @Override
    public c_2 doInBackground(Void... params) {
        try {
            return client.c().a();
        } catch (DbxException e) {
            // The exception is kept for onPostExecute, and the result stays null.
            exception = e;
        }
        return null;
    }

    // Called after the Dropbox API request has returned.
    @Override
    public void onPostExecute(c_2 result) {
        super.onPostExecute(result);
        // A stored exception takes precedence; otherwise onSuccess receives the result.
        if (exception != null) {
            callback.onError(exception);
        } else {
            callback.onSuccess(result);
        }
    }
}
