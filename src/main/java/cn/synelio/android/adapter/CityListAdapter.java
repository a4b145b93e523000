/*
 * Adapts a list of cities for a list view and shows a letter header above the first city of each
 * sortLetters group. getView calls getPositionForSection to find where the current row's first
 * letter first occurs. The list must already be grouped by letter, or a letter's later rows get no
 * header.
 */
package cn.synelio.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.synelio.android.R;
import cn.synelio.android.bean.CityModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 全部城市列表，每个字母的第一个城市上方显示该字母
 */
public class CityListAdapter extends BaseAdapter {

    private List<CityModel> mList = new ArrayList<>();

    public void setDatas(List<CityModel> list) {
        // Null is replaced by an empty list, so getCount never reads null.
        mList = list != null ? list : new ArrayList<CityModel>();
        notifyDataSetChanged();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city, parent, false);
            holder = new ViewHolder();
            holder.tvLetter = (TextView) convertView.findViewById(R.id.city_letter);
            holder.tvName = (TextView) convertView.findViewById(R.id.city_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CityModel model = mList.get(position);
        // 该城市是所在字母的第一个时显示字母
        String letter = model.sortLetters;
        // For rows A, A, B the header shows at positions 0 and 2. The linear scan runs again for
        // every row drawn.
        if (letter != null && letter.length() > 0 && position == getPositionForSection(letter.charAt(0))) {
            holder.tvLetter.setVisibility(View.VISIBLE);
            holder.tvLetter.setText(letter);
        } else {
            // A recycled row may still show a header, so the header is hidden explicitly here.
            holder.tvLetter.setVisibility(View.GONE);
        }
        holder.tvName.setText(model.name);
        return convertView;
    }

    /**
     * 某字母第一次出现的位置，没有则返回-1
     */
    public int getPositionForSection(int section) {
        for (int i = 0; i < mList.size(); i++) {
            String letter = mList.get(i).sortLetters;
            // The section is compared as a character code, so callers pass a char such as 'B'.
            // Rows without sortLetters never match.
            if (letter != null && letter.length() > 0 && letter.charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    static class ViewHolder {
        TextView tvLetter;
        TextView tvName;
    }
}
