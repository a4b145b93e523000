/*
 * City record whose public fields are filled from JSON. It offers a JSON form for saving and a
 * readable toString for logging.
 */
package cn.synelio.android.bean;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * 已开通城市。字段名与接口 /district 返回的 JSON 一致，sortLetters 是列表排序用的首字母。
 */
public class CityModel implements Serializable {

	private static final long serialVersionUID = 1L;

	public int id;
	public String name;
	public String short_name;
	public String pinyin;
	public String short_pinyin;
	public int is_hot;
	public String sortLetters;

	public String getShort_name() {
		return short_name;
	}

	/**
	 * 转成 JSON，用于保存定位城市和历史城市
	 */
	public String toJson() {
		// fastjson serializes public fields, so every field, sortLetters included, ends up in the
		// saved JSON.
		return JSON.toJSONString(this);
	}

	@Override
	public String toString() {
		return "CityModel [id=" + id + ", name=" + name + ", short_name=" + short_name
				+ ", pinyin=" + pinyin + ", short_pinyin=" + short_pinyin + ", is_hot="
				+ is_hot + ", sortLetters=" + sortLetters + "]";
	}
}
