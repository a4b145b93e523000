package cn.synelio.android.view.wheelview;

/**
 * Wheel adapter.
 */
public interface WheelAdapter {
    /**
     * The number of items available.
     */
     int getItemsCount();
    
    /**
     * Returns the text item to display for the specified index.
     * @return A String to be displayed for the given item.
     */
    String getItem(int index);

    int getMaximumLength();
}
