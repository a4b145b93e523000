/*
 * Serializable holder for the parameters of a page request. It records whether a navigation bar
 * and a tab bar are shown, the page address and title, a message with an operation type and a
 * display delay, and the method names bound to the left and right navigation buttons. It only
 * stores values through getters and setters; nothing here reads or checks them.
 */
package cn.synelio.android.bean;

import java.io.Serializable;

public class RequestInfo implements Serializable {

	/**
	 * Checked on deserialization; changing it stops previously serialized instances from loading.
	 */
	private static final long serialVersionUID = -6158094709473237587L;
	/**
	 * Both flags are false until set, because Java initialises boolean fields that way.
	 */
	private boolean has_nav;
	private boolean has_tab;
	/***
	 * 网页地址
	 */
	private String url;
	/***
	 * 页面标题
	 */

	private String title;
	/***
	 * 消息内容
	 */

	private String message;
	/***
	 * 操作类型
	 */

	private String operation;
	/***
	 * 提示消失时间
	 */

	private short disappear_delay;

	/***
	 * 导航栏左侧按钮方法名
	 */
	private String left_action;
	/***
	 * 导航栏右侧按钮方法名
	 */
	private String right_action;

	public boolean isHas_nav() {
		return has_nav;
	}

	public void setHas_nav(boolean has_nav) {
		this.has_nav = has_nav;
	}

	public boolean isHas_tab() {
		return has_tab;
	}

	public void setHas_tab(boolean has_tab) {
		this.has_tab = has_tab;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLeft_action() {
		return left_action;
	}

	public void setLeft_action(String left_action) {
		this.left_action = left_action;
	}

	public String getRight_action() {
		return right_action;
	}

	public void setRight_action(String right_action) {
		this.right_action = right_action;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public short getDisappear_delay() {
		return disappear_delay;
	}

	public void setDisappear_delay(short disappear_delay) {
		this.disappear_delay = disappear_delay;
	}

}
