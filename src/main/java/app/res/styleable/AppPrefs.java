package app.res.styleable;

import android.content.Context;
import android.content.SharedPreferences;

import app.base.BaseApplication;

/**
 * Process-wide singleton created at class load, so BaseApplication.context must already be set
 * when this class is first touched.
 */
public class AppPrefs {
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
        this.prefs = BaseApplication.context.getSharedPreferences("app_sp_v2", Context.MODE_MULTI_PROCESS);
    }


    public boolean isSaveOriginalPic() {
        return prefs.getBoolean("save_original_pic", false);
    }

    public boolean setCount(long count) {
        return prefs.edit().putLong("count", count).commit();
    }
}
