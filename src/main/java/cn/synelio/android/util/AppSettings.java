/*
 * Holds app-wide settings in a lazily created singleton whose public fields are filled from the
 * preferences store through PrefsUtils when the instance is built. Most setters write through to
 * preferences with a synchronous commit and update the in-memory copy only when that commit
 * reports success. The user object is cached separately: getUser parses the stored JSON when first
 * needed, and setUser and setUserJson refresh that cache after a successful write.
 */
package cn.synelio.android.util;

import android.text.TextUtils;

import cn.synelio.android.ApiUrls;
import cn.synelio.android.MDDApplication;
import cn.synelio.android.bean.AddressInfo;
import cn.synelio.android.bean.User;

import com.alibaba.fastjson.JSON;

public class AppSettings {
    private static AppSettings instance = null;
    /**
     * Field initializers run in textual order, so app must stay above every field whose
     * initializer reads preferences or device data through it.
     */
    private MDDApplication app = MDDApplication.getInstance();
    private String baseUrlCache = null;
    /**
     * Defaults to "20" when no version has been saved.
     */
    public String htmlVersion = this.readString("htmlVersion", "20");
    public String deviceId = getDeviceId();
    public String appChannel = getAppChannel();
    public String deviceCode = getDeviceCode();
    public String registrationId = getRegistrationId();
    /**
     * Built once: the system user agent followed by the app version.
     */
    public String userAgent = System.getProperty("http.agent", "Android") + " android_2.1";

    public String historyCity = readString("historyCityJson", null);
    public String cityList = readString("cityListJson", null);
    public boolean hasMessage = readBoolean("hasMessage", false);
    public String lastDate = readString("date", null);
    /**
     * Neither loaded nor saved here; it stays null until other code assigns it.
     */
    public AddressInfo addressInfo = null;

    private User user = null;

    private String loadingH5Files = null;

    private AppSettings() {
    }

    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    private String readString(String key, String defValue) {
        return PrefsUtils.getString(app, key, defValue);

    }

    private boolean writeString(String key, String value) {
        return PrefsUtils.putString(app, key, value);
    }

    private boolean readBoolean(String key, boolean defValue) {
        return PrefsUtils.getBoolean(app, key, defValue);
    }

    public void setHasMessage(boolean hasMessage) {
        boolean result = PrefsUtils.putBoolean(app, "hasMessage", hasMessage);
        if (result) {
            this.hasMessage = hasMessage;
        }
    }

    public void setHtmlVersion(String htmlVersion) {
        boolean result = PrefsUtils.putString(app, "htmlVersion", htmlVersion);
        if (result) {
            this.htmlVersion = htmlVersion;
        }
    }

    /**
     * Each call queries again; the public fields above keep the value taken when the instance was
     * built.
     */
    public String getDeviceId() {
        return CacheDirs.getDeviceId(app);
    }

    public String getAppChannel() {
        return AppInfoUtils.getAppChannel(app);
    }

    public String getDeviceCode() {
        return CacheDirs.getDeviceCode(app);
    }

    public String getRegistrationId() {
        return cn.jpush.android.api.d.b(app);
    }

    public void setHistoryCity(String cityJson) {
        boolean result = PrefsUtils.putString(app, "historyCityJson", cityJson);
        if (result) {
            this.historyCity = cityJson;
            LogUtils.info("城市信息保存成功：cityJson=" + cityJson);
        }
    }

    /**
     * Unlike the other city values, the location city has no cached field: every read goes to
     * preferences, and the result of the write is ignored.
     */
    public String getLocationCity() {
        return PrefsUtils.getString(app, "locationCityJson", null);
    }

    public void setLocationCity(String cityJson) {
        PrefsUtils.putString(app, "locationCityJson", cityJson);
    }

    public String getCityList() {
        return this.cityList;
    }

    public void setCityList(String cityList) {
        boolean result = PrefsUtils.putString(app, "cityListJson", cityList);
        if (result) {
            this.cityList = cityList;
        }
    }

    /**
     * Rereads preferences on every call, so the field only holds the last value read or written.
     */
    public String getLoadingH5Files() {
        loadingH5Files = readString("LOADINGH5FILEMAPS", null);
        return this.loadingH5Files;
    }

    /**
     * The field is updated even if the commit fails.
     */
    public void setLoadingH5Files(String loadingH5Files) {
        this.writeString("LOADINGH5FILEMAPS", loadingH5Files);
        this.loadingH5Files = loadingH5Files;
    }

    /**
     * Parses the stored JSON only while the cache is empty; if nothing is stored it returns null
     * and tries again on the next call.
     */
    public User getUser() {
        if (user == null) {
            String userInfo = readString("USERINFO", null);
            if (userInfo != null) {
                user = JSON.parseObject(userInfo, User.class);
            }
        }
        return user;
    }

    /**
     * If serialization yields null, nothing is written and the cache is left unchanged.
     */
    public void setUser(User user) {
        String userJson = JSON.toJSONString(user);
        if (userJson != null) {
            boolean result = this.writeString("USERINFO", userJson);
            if (result) {
                this.user = user;
            }
        }
    }

    public String getUserJson() {
        return readString("USERINFO", null);
    }

    /**
     * Writing an empty or null string clears the cached user; otherwise the cache is rebuilt from
     * the same JSON that was stored.
     */
    public void setUserJson(String userJson) {
        boolean result = this.writeString("USERINFO", userJson);
        if (result) {
            if (!TextUtils.isEmpty(userJson)) {
                user = JSON.parseObject(userJson, User.class);
            } else {
                user = null;
            }
        }
    }

    /**
     * Only when ApiUrls.env is 0 can a saved override replace ApiUrls.originBase; for any other
     * value the saved override is ignored and the cache is overwritten with originBase.
     */
    public String getBaseUrl() {
        if (ApiUrls.env == 0) {
            baseUrlCache = readString("baseUrl", ApiUrls.originBase);
        } else {
            baseUrlCache = ApiUrls.originBase;
        }
        return baseUrlCache;
    }

    public void setBaseUrl(String baseUrl) {
        // Empty or null URLs are ignored, so this method cannot clear a saved override.
        if (!TextUtils.isEmpty(baseUrl)) {
            boolean result = this.writeString("baseUrl", baseUrl);
            if (result) {
                baseUrlCache = baseUrl;
            }
        }
    }
}
