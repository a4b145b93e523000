/*
 * Supplies the list of opened cities and maps a located city name onto one of them. loadCityList
 * passes the list to CityCallback.cityList: it reads the JSON cached in AppSettings first and
 * fetches ApiUrls.districtUrl() only when that cache is empty, writing a fetched non-empty list
 * back to the cache. matchCity strips the administrative suffix with getShortName, loads the list
 * the same way and reports the first city whose short_name equals it through CityCallback.match.
 */
package cn.synelio.android.util;

import android.text.TextUtils;

import cn.synelio.android.ApiUrls;
import cn.synelio.android.HttpClient;
import cn.synelio.android.bean.CityModel;

import com.alibaba.fastjson.JSON;
import com.b.a.b.b;
import com.b.a.c.a.d;
import com.b.a.c.e;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 已开通城市数据：加载城市列表，把定位城市匹配成已开通城市
 */
public class CityDataHelper {

    /**
     * 城市名末尾的行政区划后缀，长的在前
     */
    private static final String[] SUFFIXES = {"特别行政区", "自治州", "地区", "市", "盟", "县"};

    /**
     * loadCityList calls only cityList and matchCity calls only match, so each caller implements
     * the half it needs.
     */
    public interface CityCallback {
        /**
         * 回调城市列表，如果列表不能加载则返回null
         */
        void cityList(List<CityModel> cityList);

        /**
         * 回调匹配到的已开通城市，没有匹配则返回null
         */
        void match(CityModel cityModel);
    }

    /**
     * 加载已开通城市：先用缓存的列表，没有缓存时从服务器获取并缓存
     */
    public static void loadCityList(final CityCallback callback) {
        List<CityModel> cached = parseCityList(AppSettings.getInstance().getCityList());
        // An empty cached array counts as no cache, so the server is asked again.
        if (cached != null && cached.size() != 0) {
            callback.cityList(cached);
            return;
        }
        boolean started = HttpClient.getInstance().get(ApiUrls.districtUrl(), new d<String>() {
            @Override
            public void onSuccess(e<String> responseInfo) {
                List<CityModel> cityList = null;
                // Errors are caught so the callback below still runs; only the items array, not
                // the whole reply, is stored, and only when it parsed to a non-empty list.
                try {
                    JSONObject result = new JSONObject(responseInfo.a);
                    JSONArray items = result.getJSONArray("items");
                    String itemsJson = items.toString();
                    cityList = parseCityList(itemsJson);
                    if (cityList != null && cityList.size() != 0) {
                        AppSettings.getInstance().setCityList(itemsJson);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                callback.cityList(cityList);
            }

            @Override
            public void onFailure(b error, String msg) {
                LogUtils.info("获取城市数据失败：" + msg);
                callback.cityList(null);
            }
        });
        // When the request is not started, the caller still gets a null answer instead of no
        // answer at all.
        if (!started) {
            callback.cityList(null);
        }
    }

    /**
     * Returns null both for empty text and for JSON that fastjson cannot read as a CityModel
     * array, so callers test one case.
     */
    private static List<CityModel> parseCityList(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return JSON.parseArray(json, CityModel.class);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * 把城市名匹配成已开通城市，回调 match，没有匹配时为null
     */
    public static void matchCity(String cityName, final CityCallback callback) {
        final String shortName = getShortName(cityName);
        loadCityList(new CityCallback() {
            @Override
            public void cityList(List<CityModel> cityList) {
                CityModel matched = null;
                // A null list or an empty short name gives no match; otherwise the first city in
                // list order with an exactly equal short_name wins.
                if (cityList != null && !TextUtils.isEmpty(shortName)) {
                    for (CityModel city : cityList) {
                        if (shortName.equals(city.short_name)) {
                            matched = city;
                            break;
                        }
                    }
                }
                callback.match(matched);
            }

            @Override
            public void match(CityModel cityModel) {
            }
        });
    }

    /**
     * 去掉城市名末尾的行政区划后缀，如 北京市 得 北京
     */
    public static String getShortName(String cityName) {
        if (cityName == null) {
            return null;
        }
        String name = cityName.trim();
        for (String suffix : SUFFIXES) {
            // The length check keeps at least two characters: 沙市 (2 − 1 = 1) stays whole, while
            // 香港特别行政区 (7 − 5 = 2) becomes 香港. Only the first matching suffix is removed.
            if (name.endsWith(suffix) && name.length() - suffix.length() >= 2) {
                return name.substring(0, name.length() - suffix.length());
            }
        }
        return name;
    }

    /**
     * 定位按钮上显示的城市名
     */
    public static String formatCityName(String cityName) {
        return getShortName(cityName);
    }
}
