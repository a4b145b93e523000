/*
 * Serializable value holder for one application release record: numeric ids for the app and device
 * type, version strings for the app, API and HTML content, an update location, a release time, a
 * map file name and a feature description. Every field is private and is read or written only
 * through its own getter and setter, with no validation or derived values.
 */
package cn.synelio.android.bean;

import java.io.Serializable;

public class AppInfo implements Serializable {

	/**
	 * Java serialization compares this id when reading, so changing it makes previously serialized
	 * instances fail to load with InvalidClassException.
	 */
	private static final long serialVersionUID = -681859741164780016L;
	/***
	 * app id
	 */
	private short id;
	/***
	 * 设备类型
	 */
	private short device_type;
	/***
	 * 应用版本
	 */
	private String app_version;
	/***
	 * Api版本
	 */
	private String api_version;
	/***
	 * HTML版本
	 */
	private String html_version;
	/***
	 * 升级地址
	 */
	private String update_url;
	/***
	 * 版本发布时间
	 */
	private String release_time;
	private String h5_map_file;
	/***
	 * 版本新增功能
	 */
	private String features;

	public short getId() {
		return id;
	}

	public void setId(short id) {
		this.id = id;
	}

	public short getDevice_type() {
		return device_type;
	}

	public void setDevice_type(short device_type) {
		this.device_type = device_type;
	}

	public String getApp_version() {
		return app_version;
	}

	public void setApp_version(String app_version) {
		this.app_version = app_version;
	}

	public String getApi_version() {
		return api_version;
	}

	public void setApi_version(String api_version) {
		this.api_version = api_version;
	}

	public String getHtml_version() {
		return html_version;
	}

	public void setHtml_version(String html_version) {
		this.html_version = html_version;
	}

	public String getUpdate_url() {
		return update_url;
	}

	public void setUpdate_url(String update_url) {
		this.update_url = update_url;
	}

	public String getRelease_time() {
		return release_time;
	}

	public void setRelease_time(String release_time) {
		this.release_time = release_time;
	}

	public String getH5_map_file() {
		return h5_map_file;
	}

	public void setH5_map_file(String h5_map_file) {
		this.h5_map_file = h5_map_file;
	}

	public String getFeatures() {
		return features;
	}

	public void setFeatures(String features) {
		this.features = features;
	}

}
