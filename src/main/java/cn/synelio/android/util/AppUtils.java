/*
 * Static helpers for screens: starting an activity, analytics hooks that only write log lines,
 * phone and ID-number checks, a system share sheet, MIME types for file paths, date formatting,
 * and a year-month-day wheel dialog. fetchDate keeps the day wheel's range in step with the chosen
 * year and month, and it reports the pick as yyyy-M-d text.
 */
package cn.synelio.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.MimeTypeMap;

import android.view.LayoutInflater;
import android.view.View;

import cn.synelio.android.R;
import cn.synelio.android.bean.ShareModel;
import cn.synelio.android.view.wheelview.CalendarUtils;
import cn.synelio.android.view.wheelview.NumericWheelAdapter;
import cn.synelio.android.view.wheelview.OnWheelChangedListener;
import cn.synelio.android.view.wheelview.WheelView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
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

    /**
     * Like the hooks below it, this only writes a log line through LogUtils.
     */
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
        // The number must be eleven digits that start with 1, followed by a second digit from 3 to
        // 9. Spaces or a country prefix make the check fail.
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
        // Non-lenient parsing rejects a day beyond the month's length, and a birth date after
        // today is also refused.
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
            // The regex guarantees that the first 17 characters are digits, so subtracting '0'
            // gives each digit's value to multiply by its weight.
            sum += (id.charAt(i) - '0') * weights[i];
        }
        // The weighted sum mod 11 picks the expected check character from the string. For example,
        // a remainder of 2 expects X, which matches in either case.
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    /**
     * 交给系统分享面板
     */
    public static void shareContent(Activity activity, ShareModel model, String ext) {
        LogUtils.info("分享: " + model.getTitleUrl() + " ext=" + ext);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Only the subject and text are sent, as plain text, and the chooser is titled with the
        // share title.
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, model.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, model.getContent());
        activity.startActivity(Intent.createChooser(intent, model.getTitle()));
    }

    public static String getMimeType(String path) {
        // The extension is lower-cased so that PNG and png match. A path without an extension
        // yields an empty string and falls through to the platform map, which returns null for
        // unknown extensions.
        String ext = MimeTypeMap.getFileExtensionFromUrl(path).toLowerCase(Locale.US);
        // Common web types are fixed here before the platform map is consulted.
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

    /**
     * 选中日期的回调，日期为yyyy-M-d
     */
    public interface DataCallback {
        void getDate(String date);
    }

    /**
     * The year wheel covers 1900 to 2100, and its index is the year minus START_YEAR, so 2000 sits
     * at index 100.
     */
    private static final int START_YEAR = 1900;
    private static final int END_YEAR = 2100;

    /**
     * 年月日滚轮选择日期：从date（yyyy-M-d，不合法时为今天）开始，确定后把选中的日期交给callback，取消则不回调
     */
    public static void fetchDate(Activity activity, String date, final DataCallback callback) {
        Calendar calendar = Calendar.getInstance();
        if (CalendarUtils.isDate(date, "yyyy-M-d")) {
            String[] parts = date.split("-");
            // Calendar months start at 0, so the month from the text is reduced by one.
            calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        }
        final Context context = activity;
        View view = LayoutInflater.from(activity).inflate(R.layout.timepicker, null);
        final WheelView year = (WheelView) view.findViewById(R.id.year);
        final WheelView month = (WheelView) view.findViewById(R.id.month);
        final WheelView day = (WheelView) view.findViewById(R.id.day);
        year.setViewAdapter(new NumericWheelAdapter(context, START_YEAR, END_YEAR, "年"));
        year.setCurrentItem(calendar.get(Calendar.YEAR) - START_YEAR);
        month.setViewAdapter(new NumericWheelAdapter(context, 1, 12, "月"));
        // The 0-based Calendar month is used directly as the month wheel index, whose items start
        // at 1.
        month.setCurrentItem(calendar.get(Calendar.MONTH));
        // The day wheel starts with as many days as the initial month has; for example, a
        // leap-year February gives 29.
        day.setViewAdapter(new NumericWheelAdapter(context, 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH), "日"));
        day.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);

        // 天数随年月变化
        OnWheelChangedListener listener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                Calendar c = Calendar.getInstance();
                // Calling clear and setting day 1 make getActualMaximum depend only on the chosen
                // year and month, not on today's day; for example, a non-leap February gives 28.
                c.clear();
                c.set(year.getCurrentItem() + START_YEAR, month.getCurrentItem(), 1);
                day.setViewAdapter(new NumericWheelAdapter(context, 1, c.getActualMaximum(Calendar.DAY_OF_MONTH), "日"));
            }
        };
        // Only changes to the year or month rebuild the day wheel.
        year.addChangingListener(listener);
        month.addChangingListener(listener);

        new AlertDialogBuilder(activity).create()
                .setTitle("选择日期")
                .setCustomView(view)
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The wheel indexes are turned back into numbers without zero padding.
                        // This matches the yyyy-M-d form the dialog accepts, so the result can be
                        // passed back in as date.
                        callback.getDate((year.getCurrentItem() + START_YEAR) + "-" + (month.getCurrentItem() + 1) + "-"
                                + (day.getCurrentItem() + 1));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
