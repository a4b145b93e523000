/*
 * Orders CityModel entries by sortLetters: "@" before all others, "#" after all others, other
 * values by String.compareTo, and null or empty values last.
 */
package cn.synelio.android.view.letterindexer;

import android.text.TextUtils;

import cn.synelio.android.bean.CityModel;

import java.util.Comparator;

public class PinyinComparator implements Comparator<CityModel> {

	public int compare(CityModel o1, CityModel o2) {
		if (!TextUtils.isEmpty(o1.sortLetters) && !TextUtils.isEmpty(o2.sortLetters)) {
			if (o1.sortLetters.equals(o2.sortLetters)) {
				return 0;
			} else if (o1.sortLetters.equals("@")
					|| o2.sortLetters.equals("#")) {
				return -1;
			} else if (o1.sortLetters.equals("#")
					|| o2.sortLetters.equals("@")) {
				return 1;
			} else {
				return o1.sortLetters.compareTo(o2.sortLetters);
			}
		} else {
			// 没有排序字母的城市排在最后
			return TextUtils.isEmpty(o1.sortLetters) ? (TextUtils.isEmpty(o2.sortLetters) ? 0 : 1) : -1;
		}
	}
}
