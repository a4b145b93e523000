package cn.synelio.android.view.wheelview;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * An adapter for wheel.
 */
public interface WheelViewAdapter {
    /**
     * Returns view for specified item.
     */
    View getItem(int index, View convertView, ViewGroup parent);
    
    /**
     * Returns view for empty item.
     */
    View getEmptyItem(View convertView, ViewGroup parent);
    
    /**
     * Register an observer that is called when changes happen to the data used by this adapter.
     */
    void registerDataSetObserver(DataSetObserver observer);
    
    /**
     * Unregister an observer that has previously been registered
     */
    void unregisterDataSetObserver(DataSetObserver observer);
    
    /**
     * The number of items available.
     */
    int getItemsCount();
}
