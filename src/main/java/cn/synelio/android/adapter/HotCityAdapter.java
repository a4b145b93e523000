/*
 * Adapts hot cities for a grid and builds each cell in code as a centred TextView showing the
 * city's short name. Taps are reported by position to an optional GridItemClickListener, and
 * callers can look the city up with getItem.
 */
package cn.synelio.android.adapter;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.synelio.android.bean.CityModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 热门城市网格，每格显示城市简称
 */
public class HotCityAdapter extends BaseAdapter {

    private List<CityModel> mList = new ArrayList<>();
    private GridItemClickListener gridItemClickListener;

    public void setDatas(List<CityModel> list) {
        // Null becomes an empty list, so the counts stay valid.
        mList = list != null ? list : new ArrayList<CityModel>();
        notifyDataSetChanged();
    }

    public void setGridItemClickListener(GridItemClickListener listener) {
        this.gridItemClickListener = listener;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public CityModel getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TextView tvCity;
        if (convertView == null) {
            // The cell height is 36 dp converted to pixels; at density 2.0 that is 72 px.
            float density = parent.getResources().getDisplayMetrics().density;
            tvCity = new TextView(parent.getContext());
            // Children of a grid or list view need AbsListView layout params.
            tvCity.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (36 * density)));
            tvCity.setGravity(Gravity.CENTER);
            tvCity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tvCity.setTextColor(0xff333333);
            tvCity.setBackgroundColor(0xffeeeeee);
        } else {
            // Every cell this adapter creates is a TextView, so a recycled view can be cast
            // directly.
            tvCity = (TextView) convertView;
        }
        tvCity.setText(mList.get(position).getShort_name());
        // The listener is set again on each bind so that it carries the position this view now
        // shows.
        tvCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gridItemClickListener != null) {
                    gridItemClickListener.clickItem(position);
                }
            }
        });
        return tvCity;
    }

    public interface GridItemClickListener {
        void clickItem(int position);
    }
}
