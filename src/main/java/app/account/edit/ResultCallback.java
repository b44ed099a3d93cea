/*
 * Single-method callback that receives a String result through onResult.
 */
package app.account.edit;

public interface ResultCallback {
    public void onResult(String result);
}
