package app.dropbox;

import android.text.TextUtils;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;

/*
 * Static Dropbox client, built for the access token passed to initClient.
 */
public class DbxClientHolder {

    /**
     * System property with the base URL of a replacement server (e.g. "http://127.0.0.1:8080").
     * When set, every request goes there instead of Dropbox's hosts.
     */
    public static final String BASE_URL = "dropbox.base.url";

    public static DbxClientV2 client = null;

    public static String token = null;

    /**
     * Throws until initClient has received a non-empty token.
     */
    public static DbxClientV2 getClient(){
        if (null == client){
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }

    public static void initClient(String token){
        // An empty token leaves the stored token and the client unchanged.
        if( TextUtils.isEmpty(token)) return;
        // The same token keeps the current client. A different token drops the
        // client so that it is rebuilt for the new one.
        if( TextUtils.isEmpty(DbxClientHolder.token)) DbxClientHolder.token = token;
        else if(DbxClientHolder.token.equals(token)) return;
        else {
            client = null;
            DbxClientHolder.token = token;
        }

        if(client==null){
            HttpRequestor requestor = new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient());
            String baseUrl = System.getProperty(BASE_URL);
            if (!TextUtils.isEmpty(baseUrl)) requestor = new RedirectRequestor(baseUrl, requestor);
            DbxRequestConfig config  = DbxRequestConfig.newBuilder("safebox pro").withHttpRequestor(requestor).build();
            client = new DbxClientV2(config,token);
        }

    }

    /**
     * Sends each request to the base URL in place of the Dropbox host it was built for.
     */
    public static class RedirectRequestor extends HttpRequestor {
        public final String baseUrl;
        public final HttpRequestor requestor;

        public RedirectRequestor(String baseUrl, HttpRequestor requestor) {
            this.baseUrl = baseUrl;
            this.requestor = requestor;
        }

        public String redirect(String url) {
            return baseUrl + url.replaceFirst("^https://[^/]+", "");
        }

        @Override
        public Response doGet(String url, Iterable<Header> headers) throws IOException {
            return requestor.doGet(redirect(url), headers);
        }

        @Override
        public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
            return requestor.startPost(redirect(url), headers);
        }

        @Override
        public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
            return requestor.startPut(redirect(url), headers);
        }
    }
}
