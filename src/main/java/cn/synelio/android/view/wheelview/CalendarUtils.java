/*
 * Checks strictly whether a string parses under a SimpleDateFormat pattern; null or empty input
 * and any parse exception give false.
 */
package cn.synelio.android.view.wheelview;

import android.text.TextUtils;

import java.text.SimpleDateFormat;

public class CalendarUtils {
	/**
	 * 校验日期是否合法
	 */
	public static boolean isDate(String calendar,String rule){
		if (TextUtils.isEmpty(calendar)) return false;
		boolean convertSuccess=true;
		//format.setLenient(false)是不要解析不合法日期
		SimpleDateFormat simpleDateFormat=new SimpleDateFormat(rule);
		simpleDateFormat.setLenient(false);
		try{
			// The formatted text is discarded; only whether parsing throws decides the result.
			simpleDateFormat.format(simpleDateFormat.parse(calendar));
		}catch(Exception e){
			//如果throw java.text.ParseException或者NullPointerException
			//就说明格式不对
			convertSuccess=false;
		}
		return convertSuccess;
	}
}
