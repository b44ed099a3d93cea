/*
 * Holds app settings in one shared preferences file opened in multi-process mode and exposes them
 * through typed getters and setters. Every setter uses commit, which writes synchronously and
 * returns whether the write succeeded. The instance is built at class load from
 * BaseApplication.context, which must therefore be set before first use, and getInstance(Context)
 * ignores its argument and returns the same object.
 */
package app.res.styleable;

import android.content.Context;
import android.content.SharedPreferences;

import app.base.BaseApplication;

public class AppPrefs {
    /**
     * Created eagerly at class load; the public constructor can still create more instances backed
     * by the same file.
     */
    public static AppPrefs instance = new AppPrefs();
    public static AppPrefs getInstance() {
        return instance;
    }

    public static AppPrefs getInstance(Context context) {
        return instance;
    }


    public SharedPreferences prefs;
    public boolean enabled = true;


    public AppPrefs() {
        // MODE_MULTI_PROCESS makes the app's other processes reload the file when they access it
        // instead of keeping a cached copy.
        this.prefs = BaseApplication.context.getSharedPreferences("app_sp_v2", Context.MODE_MULTI_PROCESS);
    }


    public boolean isSaveOriginalPic() {
        return prefs.getBoolean("save_original_pic", false);
    }

    public boolean setCount(long count) {
        return prefs.edit().putLong("count", count).commit();
    }

    /** Dropbox access token; null when no account is linked. */
    public String getToken() {
        return prefs.getString("dropbox_token", null);
    }

    public boolean setToken(String token) {
        return prefs.edit().putString("dropbox_token", token).commit();
    }

    public String getUserId() {
        // Like the token, this is null when unset rather than an empty string.
        return prefs.getString("dropbox_user_id", null);
    }

    public boolean setUserId(String userId) {
        return prefs.edit().putString("dropbox_user_id", userId).commit();
    }

    // Outgoing mail (feedback). Nothing is configured by default: a run or test sets these keys.
    public String getSmtpHost() {
        // Defaults when a key is unset: empty host, username, password, sender and feedback
        // address, port 465 stored as text, and authentication and SSL on.
        return prefs.getString("smtp_host", "");
    }

    public String getSmtpPort() {
        return prefs.getString("smtp_port", "465");
    }

    public boolean isSmtpAuth() {
        return prefs.getBoolean("smtp_auth", true);
    }

    /** SSL from the first byte (SMTPS); off for a plain SMTP server. */
    public boolean isSmtpSsl() {
        return prefs.getBoolean("smtp_ssl", true);
    }

    public String getSmtpUsername() {
        return prefs.getString("smtp_username", "");
    }

    public String getSmtpPassword() {
        return prefs.getString("smtp_password", "");
    }

    public String getSmtpFrom() {
        return prefs.getString("smtp_from", "");
    }

    public String getFeedbackAddress() {
        return prefs.getString("feedback_address", "");
    }

    public boolean isConfirmOnBackPressed() {
        return prefs.getBoolean("confirm_on_back_pressed", false);
    }

    public boolean setConfirmOnBackPressed(boolean confirm) {
        return prefs.edit().putBoolean("confirm_on_back_pressed", confirm).commit();
    }

    /** Whether a pseudo (decoy) space has been created. */
    public boolean hasPseudoSpace() {
        return prefs.getBoolean("pseudo_space_exists", false);
    }

    public boolean setPseudoSpaceExists(boolean exists) {
        return prefs.edit().putBoolean("pseudo_space_exists", exists).commit();
    }

    /** Erase the data after ten wrong passcodes in a row. */
    public boolean isEraseDataEnabled() {
        return prefs.getBoolean("erase_data", false);
    }

    public boolean setEraseDataEnabled(boolean enabled) {
        return prefs.edit().putBoolean("erase_data", enabled).commit();
    }

    /**
     * Defaults to 0 when unset.
     */
    public long getBtcOpenStatus() {
        return prefs.getLong("btc_open_status", 0L);
    }

    /** The launcher shows a compass instead of the app; dialling ##passcode also opens it. */
    public boolean isDisguiseEnabled() {
        return prefs.getBoolean("disguise_application", false);
    }

    public boolean setDisguiseEnabled(boolean enabled) {
        return prefs.edit().putBoolean("disguise_application", enabled).commit();
    }

    public boolean isCompassDegreeEnabled() {
        return prefs.getBoolean("compass_degree_enabled", false);
    }

    public boolean setCompassDegreeEnabled(boolean enabled) {
        return prefs.edit().putBoolean("compass_degree_enabled", enabled).commit();
    }

    public int getCompassDegree() {
        // Stored as a whole number of degrees and 0 when unset, separately from the enabled flag
        // above.
        return prefs.getInt("compass_degree", 0);
    }

    public boolean setCompassDegree(int degree) {
        return prefs.edit().putInt("compass_degree", degree).commit();
    }
}
