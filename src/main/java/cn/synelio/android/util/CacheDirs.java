package cn.synelio.android.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.util.UUID;

/**
 * 设备标识与应用根目录
 */
public class CacheDirs {

    private static final String ROOT_DIR_NAME = "synelio";

    /**
     * The system's Android id; where there is none, a random id made once and kept in preferences.
     */
    public static String getDeviceId(Context context) {
        // The id is read from preferences first, so once stored it stays the same for later calls.
        String deviceId = PrefsUtils.getString(context, "deviceId", null);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(deviceId)) {
                // The random UUID is used only when the system gives no Android id.
                deviceId = UUID.randomUUID().toString();
            }
            PrefsUtils.putString(context, "deviceId", deviceId);
        }
        return deviceId;
    }

    /**
     * 设备型号
     */
    public static String getDeviceCode(Context context) {
        // The context is not used; the value is the manufacturer and model joined by a space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The app's directory on external storage, made when missing.
     */
    public static File getRootDir() {
        // The directory is always under the shared external storage root, never app-private
        // storage.
        File rootDir = new File(Environment.getExternalStorageDirectory(), ROOT_DIR_NAME);
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }
        return rootDir;
    }
}
