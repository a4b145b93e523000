/*
 * Maps the active network to one of the int codes below.
 */
package cn.synelio.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 获取网络状态
 */
public class NetworkUtils {
    /**
     * Result codes: -1 for no recognised type, 1 for Wi-Fi, 2 for mobile, 3 for mobile on the
     * cmnet access point.
     */
    public final static int TYPE_DEFALT = -1;
    public final static int TYPE_WIFI = 1;
    public final static int TYPE_NET = 2;
    public final static int TYPE_CMNET = 3;

    /**
     * 判断网络类型
     */
    @SuppressLint("DefaultLocale")
    public static int getNetworkType(Context context) {
        int netType = TYPE_DEFALT;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives -1, and so does an active type other than mobile or Wi-Fi.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            int nType = networkInfo.getType();
            if (nType == ConnectivityManager.TYPE_MOBILE) {
                String extraInfo = networkInfo.getExtraInfo();
                // Extra info is compared after lowercasing, so "CMNET" and "cmnet" both give 3;
                // null extra info gives 2.
                if (extraInfo != null && extraInfo.toLowerCase().equals("cmnet")) {
                    netType = TYPE_CMNET;
                } else {
                    netType = TYPE_NET;
                }
            } else if (nType == ConnectivityManager.TYPE_WIFI) {
                netType = TYPE_WIFI;
            }
        }

        return netType;
    }
}
