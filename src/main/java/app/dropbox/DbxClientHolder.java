package app.dropbox;

import android.text.TextUtils;

import c.c.a.g_2;
import c.c.a.m.b_2;
import c.c.a.r.a_2;

/*
 * Static Dropbox client, built for the access token passed to initClient.
 */
public class DbxClientHolder {

    public static a_2 client = null;

    public static String token = null;

    /**
     * Throws until initClient has received a non-empty token.
     */
    public static a_2 getClient(){
        if (null == client){
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }

    public static void initClient(String token){
        // An empty token leaves the stored token and the client unchanged.
        if( TextUtils.isEmpty(token)) return;
        // The same token, ignoring case, keeps the current client. A different token drops the
        // client so that it is rebuilt for the new one.
        if( TextUtils.isEmpty(DbxClientHolder.token)) DbxClientHolder.token = token;
        else if(DbxClientHolder.token.equalsIgnoreCase(token)) return;
        else {
            client = null;
            DbxClientHolder.token = token;
        }

        if(client==null){
            g_2 config  = g_2.e("safebox pro").b(new b_2(b_2.f())).a();
            client = new a_2(config,token);
        }

    }
}
