/*
 * Swipe-back operations both activities expose: layout access, gesture switch, scroll-to-finish.
 */
package cn.synelio.android.view.swipeback;

public interface SwipeBackActivityBase {
	
    public SwipeBackLayout getSwipeBackLayout();

    public void setSwipeBackEnable(boolean enable);

    public void scrollToFinishActivity();

}
