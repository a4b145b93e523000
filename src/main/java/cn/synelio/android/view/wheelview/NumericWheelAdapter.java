/*
 * Supplies wheel rows as TextViews, one for each whole number from minValue to maxValue inclusive,
 * with the label appended. A convertView that is already a TextView is reused, and otherwise a
 * styled one is built. Observers registered by the wheel are kept in a DataSetObservable.
 */
package cn.synelio.android.view.wheelview;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Numbers from minValue to maxValue, each shown with a label after it (e.g. 2015年).
 */
public class NumericWheelAdapter implements WheelViewAdapter {
    private Context context;
    private int minValue;
    private int maxValue;
    private String label;
    private DataSetObservable observable = new DataSetObservable();

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String label) {
        this.context = context;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.label = label;
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        TextView view = getTextView(convertView);
        // The index counts from minValue: with minValue 2000, index 15 shows 2015 followed by the
        // label; callers keep the index below getItemsCount.
        view.setText((minValue + index) + label);
        return view;
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        TextView view = getTextView(convertView);
        // Blank rows fill the positions past either end and use the same style.
        view.setText("");
        return view;
    }

    private TextView getTextView(View convertView) {
        if (convertView instanceof TextView) {
            return (TextView) convertView;
        }
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine();
        view.setTextColor(Color.BLACK);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // 8 dp, truncated to whole pixels.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    @Override
    public int getItemsCount() {
        // The range is inclusive: 2000 to 2015 gives 16, equal bounds give 1, and a maxValue below
        // minValue gives zero or less.
        return maxValue - minValue + 1;
    }
}
