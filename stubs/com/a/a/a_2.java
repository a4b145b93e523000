// Stand-in for the shipped JSON binder (shortened name com.a.a.a_2): hands each call on to
// com.alibaba:fastjson (JSON.parseObject / toJSONString / parseArray).
package com.a.a;

import com.alibaba.fastjson.JSON;

import java.util.List;

public class a_2 {

	/** Binds JSON text to an object of the class; null text gives null. */
	public static <T> T a(String text, Class<T> clazz) {
		if (text == null) {
			return null;
		}
		return JSON.parseObject(text, clazz);
	}

	/** Writes the object as JSON text; null gives null. */
	public static String a(Object object) {
		if (object == null) {
			return null;
		}
		return JSON.toJSONString(object);
	}

	/** Binds a JSON array to a list of objects of the class; null text gives null. */
	public static <T> List<T> b(String text, Class<T> clazz) {
		if (text == null) {
			return null;
		}
		return JSON.parseArray(text, clazz);
	}
}
