/*
 * Wrappers over org.json that swallow JSONException and return a fallback value instead, so
 * callers check results rather than catch exceptions.
 */
package cn.synelio.android.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Returns null when the text is not a valid JSON object.
     */
    public static JSONObject parseObject(String json) {
        JSONObject result = null;
        try {
            result = new JSONObject(json);
        } catch (JSONException e) {

        }
        return result;
    }

    /**
     * @param o 源数据
     * @param key 属性
     * @return 属性的字符串值，不存在或出错时返回null
     */
    public static String optString(JSONObject o, String key) {
        String result = null;
        // An absent key and a JSON null both give null, not the string "null".
        if (o != null && !o.isNull(key)) {
            try {
                result = o.getString(key);
            } catch (JSONException e) {
            }
        }
        return result;
    }

    public static int optInt(JSONObject o, String key) {
        // -1 is the fallback for a null object or key, an absent or null value, or a value that
        // cannot be read as an int, so a stored -1 looks the same as a missing one.
        int result = -1;
        if (o == null || key == null) {
            return result;
        }
        if (!o.isNull(key)) {
            try {
                result = o.getInt(key);
            } catch (JSONException e) {
            }
        }
        return result;
    }

    public static Boolean optBoolean(JSONObject o, String key) {
        // Returns false for a missing, null or non-boolean value, boxed to Boolean.
        boolean result = false;
        if (o == null) {
            return result;
        }
        if (!o.isNull(key)) {
            try {
                result = o.getBoolean(key);
            } catch (JSONException e) {
            }
        }
        return result;
    }

    /**
     * Unlike optBoolean, a JSON null here falls back to defaultValue through the caught exception.
     */
    public static Boolean getBooleanOrDefault(JSONObject o, String key, boolean defaultValue) {
        boolean result = defaultValue;
        try {
            result = o.getBoolean(key);
        } catch (JSONException e) {
        }
        return result;
    }

    public static JSONObject optJsonObject(JSONObject o, String key) {
        JSONObject result = null;
        try {
            result = o.getJSONObject(key);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * On success put returns the same object, so the result is jsonObject itself; null means put
     * threw.
     */
    public static JSONObject putValue(JSONObject jsonObject, String key, Object value) {
        JSONObject result = null;
        try {
            result = jsonObject.put(key, value);
        } catch (JSONException e) {
        }
        return result;
    }
}
