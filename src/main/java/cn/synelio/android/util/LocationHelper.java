/*
 * Gets one device position and turns it into an AddressInfo. requestLocation checks permission and
 * enabled providers, then uses the newest last-known fix or, lacking one, registers a
 * SingleRequest with every active non-passive provider plus a 15 s timeout. onLocation geocodes on
 * a new thread, and callback posts the result through the main-looper handler, storing any
 * non-null AddressInfo in AppSettings before telling the listener. The shared requests list holds
 * pending SingleRequests until a fix, the timeout or stop removes them.
 */
package cn.synelio.android.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import cn.synelio.android.bean.AddressInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 定位：通过系统 LocationManager 取一次位置，再用 Geocoder 解析成地址。
 * 结果总是在主线程回调，取不到位置时回调 null。
 */
public class LocationHelper {

    /**
     * 等待一次定位结果的最长时间
     */
    private static final long LOCATION_TIMEOUT = 15000;

    /**
     * Process-wide singleton; getInstance() without a context returns null until init or
     * getInstance(Context) has run.
     */
    private static LocationHelper instance = null;

    private Context mContext;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set true as soon as a position reaches onLocation, before its geocoding finishes.
     */
    private boolean located = false;
    /**
     * Pending one-shot requests; membership here lets only the first of a request's fix or timeout
     * act on it.
     */
    private List<SingleRequest> requests = new ArrayList<>();
    private Geocoder geocoder;

    public static void init(Context context) {
        getInstance(context);
    }

    public static LocationHelper getInstance() {
        return instance;
    }

    public static LocationHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton does not hold on to an Activity.
            instance = new LocationHelper(context.getApplicationContext());
        }
        return instance;
    }

    private LocationHelper(Context context) {
        this.mContext = context;
        this.geocoder = new Geocoder(context, Locale.CHINA);
    }

    /**
     * 有定位权限且定位服务已打开
     */
    public static boolean isLocationAvailable(Context context) {
        return hasLocationPermission(context) && isLocationEnabled(context);
    }

    /**
     * 是否有打开的定位服务（GPS 或网络定位）
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        // Only the GPS and network providers count; an enabled passive provider alone does not.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * 是否已授予定位权限
     */
    public static boolean hasLocationPermission(Context context) {
        int pid = Process.myPid();
        int uid = Process.myUid();
        return context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, pid, uid) == PackageManager.PERMISSION_GRANTED
                || context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, pid, uid) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 是否已经取得过位置
     */
    public boolean isLocated() {
        return located;
    }

    /**
     * 请求一次定位，结果在主线程回调 listener.onGetLocation，失败时参数为 null
     */
    public void requestLocation(final LocationListener listener) {
        final LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Without a location service, permission or an enabled provider, the listener still gets
        // null through the main-thread handler.
        if (lm == null || !isLocationAvailable(mContext)) {
            callback(listener, null);
            return;
        }
        try {
            // 先用最近一次的位置
            Location last = null;
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                // Among enabled providers the fix with the latest time wins, e.g. a network fix at
                // time 2000 over a GPS fix at 1000; its age is not checked.
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
            if (last != null) {
                onLocation(last, listener);
                return;
            }
            SingleRequest request = new SingleRequest(lm, listener);
            // Added before updates start so the first fix finds it in requests.
            requests.add(request);
            for (String provider : lm.getProviders(true)) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    // Zero minimum time and distance ask for an update as soon as possible;
                    // delivery on the main looper puts fixes on the same thread as the timeout
                    // posted below.
                    lm.requestLocationUpdates(provider, 0, 0, request, Looper.getMainLooper());
                }
            }
            mHandler.postDelayed(request, LOCATION_TIMEOUT);
        } catch (SecurityException e) {
            e.printStackTrace();
            callback(listener, null);
        }
    }

    /**
     * 停止所有未完成的定位请求
     */
    public void stop() {
        // Unregisters every pending request and cancels its timeout, so those requests' listeners
        // get no answer; a geocoding thread already started still reports.
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        for (SingleRequest request : requests) {
            lm.removeUpdates(request);
            mHandler.removeCallbacks(request);
        }
        requests.clear();
    }

    /**
     * 在后台线程用 Geocoder 解析地址，再回到主线程回调
     */
    final void onLocation(final Location location, final LocationListener listener) {
        located = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                AddressInfo info = new AddressInfo();
                try {
                    // At most one address is asked for; a geocoder failure or empty answer leaves
                    // an empty AddressInfo that still gets the coordinates set below.
                    List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && addresses.size() > 0) {
                        info = toAddressInfo(addresses.get(0));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The fix's own coordinates override any the geocoder address supplied.
                info.setLatitude(location.getLatitude());
                info.setLongitude(location.getLongitude());
                LogUtils.info("定位城市：" + info.getCity());
                callback(listener, info);
            }
        }).start();
    }

    /**
     * 把 Geocoder 的地址转成 AddressInfo
     */
    public static AddressInfo toAddressInfo(Address address) {
        AddressInfo info = new AddressInfo();
        info.setProvince(address.getAdminArea());
        String city = address.getLocality();
        // When the locality is missing, the sub-admin area is used as the city.
        if (TextUtils.isEmpty(city)) {
            city = address.getSubAdminArea();
        }
        info.setCity(city);
        info.setDistrict(address.getSubLocality());
        // Address text falls back from the first address line to the feature name and then to the
        // thoroughfare.
        if (address.getMaxAddressLineIndex() >= 0) {
            info.setAddress(address.getAddressLine(0));
        } else if (!TextUtils.isEmpty(address.getFeatureName())) {
            info.setAddress(address.getFeatureName());
        } else {
            info.setAddress(address.getThoroughfare());
        }
        if (address.hasLatitude() && address.hasLongitude()) {
            info.setLatitude(address.getLatitude());
            info.setLongitude(address.getLongitude());
        }
        return info;
    }

    /**
     * Every result passes through the main-looper handler, including ones produced on the
     * geocoding thread.
     */
    private void callback(final LocationListener listener, final AddressInfo info) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (info != null) {
                    // Only real results replace the stored address, so a failed attempt keeps the
                    // previous one.
                    AppSettings.getInstance().addressInfo = info;
                }
                if (listener != null) {
                    listener.onGetLocation(info);
                }
            }
        });
    }

    /**
     * 一次定位请求：第一个位置到达时结束，超时则回调 null
     */
    private class SingleRequest implements android.location.LocationListener, Runnable {
        private LocationManager lm;
        private LocationListener listener;

        SingleRequest(LocationManager lm, LocationListener listener) {
            this.lm = lm;
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            // remove returns false once the timeout, stop or an earlier fix has taken this
            // request, so later fixes are ignored.
            if (requests.remove(this)) {
                lm.removeUpdates(this);
                mHandler.removeCallbacks(this);
                onLocation(location, listener);
            }
        }

        @Override
        public void run() {
            // Acts only when no fix came first: it stops the updates and reports null.
            if (requests.remove(this)) {
                lm.removeUpdates(this);
                LogUtils.info("定位超时");
                callback(listener, null);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    public interface LocationListener {
        void onGetLocation(AddressInfo addressInfo);
    }
}
