/*
 * Reads the distribution channel value from the application's manifest meta-data.
 */
package cn.synelio.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 应用信息
 */
public class AppInfoUtils {

    /**
     * The UMENG_CHANNEL meta-data of the application, or null when the manifest has none.
     */
    public static String getAppChannel(Context context) {
        try {
            // Without GET_META_DATA, the metaData bundle is not filled in.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                Object channel = appInfo.metaData.get("UMENG_CHANNEL");
                if (channel != null) {
                    // toString also covers values that the manifest stores as numbers rather than
                    // strings.
                    return channel.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup failure is logged, and the method falls through to return null.
            e.printStackTrace();
        }
        return null;
    }
}
