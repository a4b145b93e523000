/*
 * Keeps a stack of activities so they can be closed together. Pages are pushed when they open.
 * finishActivity removes and finishes one page, and finishAuthActivities pops and finishes the
 * rest, leaving the stack empty.
 */
package cn.synelio.android.util;

import android.app.Activity;

import java.util.Stack;

/**
 * 登录、注册等授权页面的堆栈管理
 */
public class ActivityStackManager {
    private static ActivityStackManager instance = null;
    private Stack<Activity> activityStack = new Stack<Activity>();

    private ActivityStackManager() {
    }

    public static ActivityStackManager getInstance() {
        // The instance is created on the first call.
        if (instance == null) {
            instance = new ActivityStackManager();
        }
        return instance;
    }

    /**
     * 页面入栈
     */
    public void pushActivity(Activity activity) {
        activityStack.push(activity);
    }

    public int getSize() {
        return activityStack.size();
    }

    /**
     * 页面出栈并关闭
     */
    public void finishActivity(Activity activity) {
        if (activity != null) {
            // Removing the page first keeps finishAuthActivities from touching it later, and the
            // isFinishing check avoids a second finish.
            activityStack.remove(activity);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * 关闭栈中所有页面并清空堆栈
     */
    public void finishAuthActivities() {
        while (!activityStack.isEmpty()) {
            Activity activity = activityStack.pop();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
