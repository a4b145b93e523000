/*
 * Converts between dp and px with the display density; both directions add 0.5 before truncating,
 * so positive values round to nearest, e.g. 10 dp at density 2.75 gives 27.5 + 0.5 → 28 px.
 */
package cn.synelio.android.util;

import android.content.Context;

/**
 * dp 与 px 之间的换算
 */
public class DensityUtils {

    /**
     * dp 转为 px
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * px 转为 dp
     */
    public static int pxToDp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
}
