/*
 * Uploads a list of local file paths to Dropbox one at a time on a background thread. Each file
 * keeps its folder from the ".secured" segment onward, and any remote file at that path is
 * overwritten. The constructor and onPreExecute set up the fragment's filename label and progress
 * bar. doInBackground publishes a file name, the literal "status" or a running count, and
 * onProgressUpdate sends these to the label, the callback's onStatus or the bar. Each attempted
 * path is removed from the shared files list, so onPostExecute hands the callback whatever was not
 * tried.
 */
package app.dropbox;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtevex.android.R;
import com.galtevex.network_backup.DropBox_BackFragment;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

public class UploadFileTask extends AsyncTask<String, Object, List<String>> {
    public WeakReference<DropBox_BackFragment> fragmentRef;
    public final DropBox_BackFragment fragment;
    public String tag = "UploadFileTask";
    /**
     * Size of files at construction, used as the progress bar maximum. Later removals from the
     * list do not change it.
     */
    public int totalCount =  0;
    /**
     * The caller's own list reference. doInBackground removes entries from this same list as it
     * goes.
     */
    public List<String> files = null;
    public ProgressBar progressBar;
    public TextView filenameView = null;
    public final DbxClientV2 client;
    public final UploadCallback callback;
    /**
     * Holds the latest upload failure. The remaining files are still tried after one fails.
     */
    public Exception exception;

    public interface UploadCallback {
        void onStatus(String status);
        void onSuccess(List<String> files);
        void onError(Exception e, List<String> files);
    }

    public UploadFileTask(DropBox_BackFragment fragment, List<String> files, DbxClientV2 client, UploadCallback callback) {
        this.fragment = fragment;
        this.client = client;
        this.callback = callback;
        this.files = files;
        this.fragmentRef = new WeakReference<>(fragment);
        if(this.files!=null){
            totalCount = files.size();
        }
        // Runs on the thread that creates the task, and needs the fragment's view to exist
        // already.
        filenameView = fragmentRef.get().getView().findViewById(R.id.update_filename);
        if(filenameView!=null){
            filenameView.setVisibility(View.VISIBLE);
            filenameView.setText(fragment.getString(R.string.loading));
        }
    }

    // AsyncTask that makes a request to the Dropbox API on a background thread.
    @Override
    public List<String> doInBackground(String... params) {
        DropBox_BackFragment fragment = fragmentRef.get();
        if (fragment == null) {
            return null;
        }
        // The literal "status" is a marker that onProgressUpdate forwards to onStatus instead of
        // showing it as a file name.
        publishProgress("status");
        if(files==null || files.size()==0){
            // A null or empty list returns null, which onPostExecute reports as onError with a
            // null exception.
            return null;
        }
        Iterator<String> iterator = files.iterator();
        int completedCount = 0;
        while (iterator.hasNext()){
            String path = iterator.next();
            // Checked before each file, so a stop lets the current upload finish and leaves the
            // untried paths in files.
            if(fragment.stopped) break;
            File localFile = new File(path);
            publishProgress(localFile.getName());
            String filePath = path;
            // Example: for "/sdcard/x/.secured/photos/a.jpg", startIndex points at ".secured" and
            // endIndex at "a.jpg". parentFloder becomes "/.secured/photos/", and the upload goes
            // to "/.secured/photos/a.jpg".
            int startIndex = filePath.indexOf(".secured");
            int endIndex = filePath.lastIndexOf(localFile.getName());
            String parentFloder = File.separator + filePath.substring(startIndex,endIndex);
            String fileName = localFile.getName();
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(localFile);

                FileMetadata uploadedFile = client.files().uploadBuilder(parentFloder+fileName).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
            }catch (DbxException e) {
                exception = e;
            } catch (IOException e) {
                exception = e;
            }finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The count is boxed as an Integer, which onProgressUpdate treats as the new bar
            // position.
            publishProgress(++completedCount);
            // Removing through the iterator is what allows the list to change inside the loop. The
            // path is dropped whether its upload succeeded or not.
            iterator.remove();
        }
        return files;
    }

    // Called after the Dropbox API request has returned.
    @Override
    public void onPostExecute(List<String> result) {
        super.onPostExecute(result);
        // A stored failure takes priority even if other files uploaded, and the callback also
        // receives the paths not yet tried.
        if (exception != null) {
            callback.onError(exception,files);
        } else {
            if(result==null){
                callback.onError(null,files);
            }else {
                callback.onSuccess(result);
            }
        }
    }

    /**
     * Before starting background thread
     */
    @Override
    public void onPreExecute() {
        DropBox_BackFragment fragment = fragmentRef.get();
        if (fragment == null) {
            return;
        }
        progressBar = fragment.getView().findViewById(R.id.update_progressbar);
        progressBar.setProgress(0);
        progressBar.setMax(totalCount);
        progressBar.setVisibility(View.VISIBLE);
        fragment.getView().findViewById(R.id.pro_line).setVisibility(View.VISIBLE);
    }

    @Override
    public void onProgressUpdate(Object... values) {
        DropBox_BackFragment fragment = fragmentRef.get();
        if (fragment == null) {
            return;
        }
        // Only the first value is read, since every publishProgress call here passes a single
        // argument.
        Object value = values[0];
        if(fragment.stopped){
            return;
        }
        if(value instanceof Integer){
            progressBar.setProgress((int)value);
            return;
        }else if (value instanceof String){
            String status = (String)value;
            if(status.equalsIgnoreCase("status")){
                callback.onStatus(status);
                return;
            }
            // Any other string is a path from doInBackground, and getName strips its directory
            // part.
            String fileName = new File(status).getName();
            final String name = fileName;
            if(filenameView!=null){
                filenameView.setText(fragment.getString(R.string.upload_name) +name);
            }else{
                // Looks the label up again in case the constructor found none.
                filenameView = fragment.getView().findViewById(R.id.update_filename);
                if(filenameView!=null){
                    filenameView.setText(fragment.getString(R.string.upload_name) +name);
                }
            }
        }
    }
}
