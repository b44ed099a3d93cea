/*
 * A background service whose only work is in onStartCommand. Each start spawns a thread that
 * closes everything in the shared CacheManager cache and then stops the service. The other
 * lifecycle methods only call through to the superclass, and onBind returns null, so clients
 * cannot bind to it.
 */
package com.galtevex.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.image.CacheManager;

import com.galtevex.media.storage.SecureSpaceException;

public class DataService extends Service {
    public void onCreate() {
        super.onCreate();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onStart(Intent intent, int startId) {
        super.onStart(intent,startId);
    }

    public void onDestroy() {
        super.onDestroy();
    }
    /**
     * Flushes the shared cache off the main thread, then stops the service. If the cache access
     * throws, the error is printed and the service is still stopped.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(new Runnable() {
                       @Override
                       public void run() {
                           try {
                               CacheManager.getInstance();
                               // When no cache exists the close is skipped, but stopSelf still
                               // runs, so the service does not stay alive.
                               if( CacheManager.getCache() !=null ) {
                                   CacheManager.getInstance();
                                   CacheManager.getCache().closeAll();
                                   CacheManager.getInstance();
                                   CacheManager.getCache().isEmpty();
                               }
                               stopSelf();

                           } catch (SecureSpaceException e) {

                               e.printStackTrace();
                               stopSelf();
                           }
                       }

                   }
        ).start();
        // Returns the default start mode at once, while the flush carries on off the main thread.
        return super.onStartCommand(intent, flags, startId);
    }

}
