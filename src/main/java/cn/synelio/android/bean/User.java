/*
 * Logged-in user record holding the id, username, access token and three profile flags, each with
 * a getter and a setter. The field names keep the underscores of the server keys, so accessors
 * such as getAccess_token carry them too.
 */
package cn.synelio.android.bean;

/**
 * 登录用户，与服务器返回的用户 JSON 字段同名
 */
public class User {

	private int id;
	private String username;
	private String access_token;
	/**
	 * 1 while the user has not filled in a resume yet.
	 */
	private int is_virgin;
	/**
	 * The boolean getters use the get prefix, so bean introspection names these properties
	 * has_resume and has_basicinfo, the same as the fields.
	 */
	private boolean has_resume;
	private boolean has_basicinfo;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public int getIs_virgin() {
		return is_virgin;
	}

	public void setIs_virgin(int is_virgin) {
		this.is_virgin = is_virgin;
	}

	public boolean getHas_resume() {
		return has_resume;
	}

	public void setHas_resume(boolean has_resume) {
		this.has_resume = has_resume;
	}

	public boolean getHas_basicinfo() {
		return has_basicinfo;
	}

	public void setHas_basicinfo(boolean has_basicinfo) {
		this.has_basicinfo = has_basicinfo;
	}
}
