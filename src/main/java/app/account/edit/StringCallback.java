/*
 * Callback interface whose one method passes a single String to its implementer.
 */
package app.account.edit;

public interface StringCallback {
    /**
     * Nothing here checks the argument, so implementers handle null themselves.
     */
    void onValueReady(String path);
}
