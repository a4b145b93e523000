/*
 * Builds the server and web-page URLs the app requests, starting from two base addresses that the
 * static blocks pick once from env. API endpoints go through buildApiUrl, which puts /v1 after
 * apiBase. Endpoints that need login also pass through appendAccessToken, which reads the current
 * user from AppSettings on every call, so a URL built before login carries no token. Page URLs
 * join originBase to one of four page paths, and the second static block swaps those paths when
 * env is 2.
 */
package cn.synelio.android;

import cn.synelio.android.bean.User;
import cn.synelio.android.util.AppSettings;
import cn.synelio.android.util.AppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ApiUrls {
	
	// 0 线上  1 测试  2 本地
	public static int env = 0;
	
	public static boolean loginSkip = false;
	
	public static boolean debugMode = false;
	
	public static String apiBase = null;
	
	public static String originBase = null;
	
	public static String apiFallback = "";

	static {
		// Runs once when the class loads, so changing env afterwards does not change apiBase or
		// originBase. Any env other than 0 or 1 falls into the last branch.
		if (ApiUrls.env == 0) {
			apiBase = "http://api.jobapp.example";
			originBase = "http://origin.jobapp.example";
		} else if (ApiUrls.env == 1) {
			apiBase = "http://api.test1.devhost.example";
			originBase = "http://origin.test2.devhost.example";
		} else {
			apiBase = "http://api.test3.devhost.example";
			
			originBase = "http://192.168.1.145:8800";

			// apiFallback keeps its empty initial value unless env selects this branch.
			apiFallback = "http://api.jobapp.example";

			loginSkip = false;
			debugMode = false;
		}
	}

	/**
	 * Static initializers run in text order, so these defaults are assigned first and the next
	 * block can replace them when env is 2.
	 */
	private static String indexPath = "/v1/view/index.html";
	private static String jobListPath = "/v1/view/job/all-job.html";
	private static String userCenterPath = "/v1/view/user/center-index.html";
	private static String msgPath = "/v1/view/user/msg.html";

	static {
		if (ApiUrls.env == 2) {
			indexPath = "/webapp/view/index.html";
			jobListPath = "/webapp/view/job/all-job.html";
			userCenterPath = "/webapp/view/user/center-index.html";
			msgPath = "/webapp/view/user/msg.html";
		}
	}

	/**
	 * No separator is added, so path must begin with a slash. For example, /entry/login becomes
	 * apiBase followed by /v1/entry/login.
	 */
	public final static String buildApiUrl(String path) {
		return apiBase + "/v1" + path;
	}

	/**
	 * The token is joined with & when the URL already has a query string, and with ? otherwise.
	 * With no stored user the URL is returned unchanged, and the token text is appended without
	 * encoding.
	 */
	public final static String appendAccessToken(String url) {
		User user = AppSettings.getInstance().getUser();

		if (user != null) {
			if (url.contains("?")) {
				url += "&access_token=" + user.getAccess_token();
			} else {
				url += "?access_token=" + user.getAccess_token();
			}
		}
		return url;
	}

	public final static String buildAuthUrl(String path) {
		return appendAccessToken(buildApiUrl(path));
	}

	public final static String reportDeviceUrl() {
		return buildApiUrl("/entry/report-device");
	}

	public final static String reportPushIdUrl() {
		return buildApiUrl("/entry/report-push-id");
	}

	public final static String checkUpdateUrl() {
		return buildApiUrl("/entry/check-update");
	}

	public final static String profileUrl() {
		return buildAuthUrl("/user/profile");
	}

	public final static String uploadImageUrl() {
		return buildAuthUrl("/upload-image/upload");
	}

	/**
	 * The filter JSON is percent-encoded as UTF-8 so it can sit in the query. If encoding throws,
	 * the method returns null.
	 */
	public final static String districtUrl() {
		String url = null;
		String raw = "[[\"=\",\"level\",\"city\"]]";

		try {
			String filters = URLEncoder.encode(raw, "UTF-8");
			url = buildApiUrl("/district?filters=") + filters;

			System.out.println(url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return url;
	}

	public final static String vcodeUrl() {
		return buildApiUrl("/entry/vcode");
	}

	public final static String vloginUrl() {
		return buildApiUrl("/entry/vlogin");
	}

	public final static String loginUrl() {
		return buildApiUrl("/entry/login");
	}

	public final static String vcodeForSignupUrl() {
		return buildApiUrl("/entry/vcode-for-signup");
	}

	public final static String signupUrl() {
		return buildApiUrl("/entry/signup");
	}

	public final static String tLoginUrl() {
		return buildApiUrl("/entry/t-login");
	}

	public final static String bindThirdPartyUrl() {
		return buildAuthUrl("/user/bind-third-party-account");
	}

	public final static String setPasswordUrl() {
		return buildAuthUrl("/user/set-password");
	}

	/**
	 * indexPath contains no ?, so the second branch is taken. For cityId 12 the result is
	 * originBase + indexPath + ?city_id=12.
	 */
	public final static String indexUrl(int cityId) {
		String url = originBase + indexPath;
		return url.contains("?") ? String.format(url + "&city_id=%d", cityId)
				: String.format(url + "?city_id=%d", cityId);
	}

	public final static String allJobUrl(int cityId) {
		String url = originBase + jobListPath;

		return url.contains("?") ? String.format(url + "&city_id=%d", cityId)
				: String.format(url + "?city_id=%d", cityId);
	}

	public final static String userCenterUrl() {
		return originBase + userCenterPath;
	}

	public final static String msgUrl() {
		return originBase + msgPath;
	}

	public final static String scheduleUrl() {
		String date = AppUtils.formatDate(null);
		// This URL and timeBookRecordUrl are built directly on apiBase, so they lack the /v1
		// prefix that buildApiUrl adds.
		return appendAccessToken(apiBase + "/time-book/schedule?date=" + date);
	}

	public final static String timeBookRecordUrl() {
		return appendAccessToken(apiBase + "/time-book/record");
	}

	public final static String resumeUrl() {
		// The user id is added as a path segment only when a user is stored. Without a user the
		// result is apiBase/v1/resume with no id and no token.
		String url = buildApiUrl("/resume");
		if (AppSettings.getInstance().getUser() != null) {
			url = url + "/" + AppSettings.getInstance().getUser().getId();
		}

		return appendAccessToken(url);
	}

	public final static String shortResumeUrl() {
		// Unlike the other page URLs, this path is fixed and is not switched when env is 2.
		return originBase + "/v1/view/user/short-resume.html";
	}

	public final static String tearUrl() {
		return buildAuthUrl("/user/tear");
	}
}
