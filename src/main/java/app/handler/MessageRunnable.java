/*
 * Base runnable that posts integer message codes to an attached Handler; with no Handler set,
 * sendMessage does nothing.
 */
package app.handler;

import android.os.Handler;

public abstract class MessageRunnable implements Runnable {

    public Handler handler;


    public void setHandler(Handler value)
    {
        this.handler = value;
    }


    public void sendMessage(int what)
    {
        Handler h = this.handler;
        if (h != null)
            h.obtainMessage(what).sendToTarget();
    }
}
