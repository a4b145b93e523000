package cn.synelio.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.MimeTypeMap;

import cn.synelio.android.bean.ShareModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App helpers. The analytics calls (page, event, activity and process callbacks) log through
 * LogUtils: they are the plain stand-in of the analytics service the app reported to.
 */
public class AppUtils {

    public static void start(Activity activity, Class<?> cls) {
        activity.startActivity(new Intent(activity, cls));
    }

    public static void initApp(Context context) {
        LogUtils.info("统计初始化: " + context.getPackageName());
    }

    public static void onResume(Activity activity) {
        LogUtils.info("统计 onResume: " + activity.getClass().getSimpleName());
    }

    public static void onPause(Activity activity) {
        LogUtils.info("统计 onPause: " + activity.getClass().getSimpleName());
    }

    public static void onPageStart(String page) {
        LogUtils.info("统计 页面开始: " + page);
    }

    public static void onPageEnd(String page) {
        LogUtils.info("统计 页面结束: " + page);
    }

    public static void onEvent(Context context, String event) {
        LogUtils.info("统计 事件: " + event);
    }

    public static void onKillProcess(Context context) {
        LogUtils.info("统计 进程结束");
    }

    /**
     * 11位大陆手机号码
     */
    public static boolean isMobileNumber(String number) {
        return number != null && number.matches("^1[3-9]\\d{9}$");
    }

    /**
     * 18位大陆身份证号码：出生日期真实存在，末位校验码正确
     */
    public static boolean isValidIdCard(String id) {
        if (id == null || !id.matches("^\\d{17}[\\dXx]$")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        format.setLenient(false);
        try {
            Date birth = format.parse(id.substring(6, 14));
            if (birth.after(new Date())) {
                return false;
            }
        } catch (ParseException e) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    /**
     * 交给系统分享面板
     */
    public static void shareContent(Activity activity, ShareModel model, String ext) {
        LogUtils.info("分享: " + model.getTitleUrl() + " ext=" + ext);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, model.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, model.getContent());
        activity.startActivity(Intent.createChooser(intent, model.getTitle()));
    }

    public static String getMimeType(String path) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(path).toLowerCase(Locale.US);
        if (ext.equals("html") || ext.equals("htm")) {
            return "text/html";
        } else if (ext.equals("js")) {
            return "application/javascript";
        } else if (ext.equals("css")) {
            return "text/css";
        } else if (ext.equals("png")) {
            return "image/png";
        } else if (ext.equals("jpg") || ext.equals("jpeg")) {
            return "image/jpeg";
        } else if (ext.equals("gif")) {
            return "image/gif";
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    /**
     * yyyy-MM-dd，null为今天
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date == null ? new Date() : date);
    }
}
