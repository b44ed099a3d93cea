/*
 * Reads the app's version code from the package manager, returning 0 when the lookup throws; needs
 * BaseApplication.context set.
 */
package app.common.util;

import android.content.pm.PackageInfo;

import app.base.BaseApplication;

public class AppUtil {

    public static int getVersionCode() {
        int version = 0;

        try {

            PackageInfo pinfo = BaseApplication.context.getPackageManager().getPackageInfo(BaseApplication.context.getPackageName(), 0);
            version = pinfo.versionCode;

        } catch (Exception ex) {
        }

        return version;
    }

}
