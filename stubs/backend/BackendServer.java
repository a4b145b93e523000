// Replacement for the app's backend, which can't be had: a small working HTTP server on
// 127.0.0.1 (free port) that keeps users, codes, bindings, uploads, ID checks and schedules in
// memory and computes every answer from the requests it got. Replies are shaped as the app's
// callers parse them: JSON with success, message and result (the user) where they read them.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

	static class User {
		int id;
		String phone;
		String password;
		int isVirgin = 1;
		int hasResume = 0;
		int hasBasicinfo = 0;
		final JSONObject resume = new JSONObject(true);
	}

	private final SecureRandom random = new SecureRandom();
	private final Map<String, User> usersByPhone = new LinkedHashMap<>();
	private final Map<String, User> usersByToken = new HashMap<>();
	private final Map<String, String> codes = new HashMap<>();
	private final Map<String, Integer> bindings = new HashMap<>();
	private final Map<String, byte[]> uploads = new LinkedHashMap<>();
	private final Map<String, byte[]> hosted = new HashMap<>();
	private final List<JSONObject> schedules = new ArrayList<>();
	private final List<JSONObject> records = new ArrayList<>();
	private final Map<String, List<Received>> received = new LinkedHashMap<>();
	private final Map<String, Integer> failures = new HashMap<>();
	private final JSONObject appInfo = new JSONObject(true);
	private JSONArray districts;
	private int nextId = 1001;

	private HttpServer server;
	private ExecutorService executor;

	public static BackendServer start() {
		BackendServer backend = new BackendServer();
		try {
			backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} catch (IOException e) {
			throw new IllegalStateException("backend: cannot bind 127.0.0.1", e);
		}
		backend.executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		});
		backend.server.setExecutor(backend.executor);
		backend.server.createContext("/", backend::handle);
		backend.server.start();
		System.out.println("backend: listening on " + backend.base());
		return backend;
	}

	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	// ---- setters and readers for runs and tests ----

	/** The last code generated for that number, or null. */
	public synchronized String lastCode(String phone) {
		return codes.get(phone);
	}

	/** Registers a user with a password; the reply holds a fresh access_token. */
	public synchronized JSONObject createUser(String phone, String password) {
		User user = findOrCreate(phone);
		user.password = password;
		return login(user);
	}

	public synchronized void bindThirdParty(int userId, String platform, String openid) {
		bindings.put(platform + ":" + openid, userId);
	}

	/** Adds a schedule of that user on that date (yyyy-MM-dd); the stored object is returned and may be changed further. */
	public synchronized JSONObject addSchedule(int userId, String date, String taskTitle) {
		JSONObject s = new JSONObject(true);
		s.put("id", schedules.size() + 1);
		s.put("user_id", String.valueOf(userId));
		s.put("date", date);
		s.put("task_title", taskTitle);
		s.put("working", false);
		schedules.add(s);
		return s;
	}

	public synchronized void setUpdateInfo(String appVersion, String features, String updateUrl) {
		appInfo.put("app_version", appVersion);
		appInfo.put("features", features);
		appInfo.put("update_url", updateUrl);
	}

	public synchronized void setUpdateInfo(String appVersion, String features, String updateUrl, String htmlVersion) {
		setUpdateInfo(appVersion, features, updateUrl);
		appInfo.put("html_version", htmlVersion);
	}

	/** Holds a file the server serves at the returned URL (GET /files/NAME). */
	public synchronized String hostFile(String name, byte[] data) {
		hosted.put(name, data);
		return base() + "/files/" + name;
	}

	/** Sets the ID check of a user's resume as the reviewers would. */
	public synchronized void setExamStatus(int userId, int status, String message, String messageSub) {
		JSONObject resume = userById(userId).resume;
		resume.put("exam_status", status);
		resume.put("exam_message", message);
		resume.put("exam_message_sub", messageSub);
	}

	public synchronized JSONObject resume(int userId) {
		return resumeOf(userById(userId));
	}

	public synchronized JSONObject user(String phone) {
		User user = usersByPhone.get(phone);
		return user == null ? null : toJson(user, null);
	}

	/** Every request received at that path (e.g. "/v1/entry/login"), oldest first. */
	public synchronized List<Received> received(String path) {
		return new ArrayList<>(received.getOrDefault(path, new ArrayList<>()));
	}

	/** The last request received at that path, or null. */
	public synchronized Received last(String path) {
		List<Received> list = received.get(path);
		return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
	}

	/** An uploaded file by the filename the upload reply gave. */
	public synchronized byte[] uploaded(String storedName) {
		return uploads.get(storedName);
	}

	/** Clock-in records received ({schedule_id, user_id, lat, lng}). */
	public synchronized List<JSONObject> records() {
		return new ArrayList<>(records);
	}

	/** The next request to that path gets this HTTP status and no work is done (a failing network or server). */
	public synchronized void failNext(String path, int status) {
		failures.put(path, status);
	}

	/** Where TestActivity's upload goes. */
	public String testUploadUrl() {
		return base() + "/HttpServer/upload.jsp";
	}

	// ---- request handling ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			Received req = new Received(ex);
			Object reply;
			int status = 200;
			synchronized (this) {
				received.computeIfAbsent(req.path, k -> new ArrayList<>()).add(req);
				Integer fail = failures.remove(req.path);
				if (fail != null) {
					send(ex, fail, "text/plain", ("failure " + fail).getBytes(StandardCharsets.UTF_8));
					return;
				}
				if (req.path.startsWith("/files/") && hosted.containsKey(req.path.substring(7))) {
					send(ex, 200, "application/octet-stream", hosted.get(req.path.substring(7)));
					return;
				}
				reply = route(req);
				if (reply == null) {
					status = 404;
					reply = fail("没有这个接口: " + req.method + " " + req.path);
				} else if (reply instanceof Integer) {
					status = (Integer) reply;
					reply = fail(status == 401 ? "请先登录" : "请求被拒绝");
				}
			}
			send(ex, status, "application/json; charset=utf-8",
					JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	/** The reply object, an Integer for an HTTP error status, or null when nothing is there. */
	private Object route(Received req) {
		String p = req.path;
		boolean get = "GET".equals(req.method);
		User user = userOf(req);
		if (user == null && (p.startsWith("/v1/user/") || p.startsWith("/v1/resume/") || p.startsWith("/time-book/"))) {
			// the profile answers an unknown token with 401, the others with a refusal
			return p.equals("/v1/user/profile") ? (Object) 401 : fail("登录已失效，请重新登录");
		}
		switch (p) {
			case "/v1/entry/vcode": return sendCode(req, false);
			case "/v1/entry/vcode-for-signup": return sendCode(req, true);
			case "/v1/entry/vlogin": return vlogin(req);
			case "/v1/entry/login": return passwordLogin(req);
			case "/v1/entry/signup": return signup(req);
			case "/v1/entry/t-login": return thirdPartyLogin(req);
			case "/v1/entry/report-device": return reportDevice(req);
			case "/v1/entry/report-push-id": return reportPushId(req);
			case "/v1/entry/check-update": return checkUpdate();
			case "/v1/user/set-password": return setPassword(req, user);
			case "/v1/user/bind-third-party-account": return bind(req, user);
			case "/v1/user/tear": return tear(req, user);
			case "/v1/user/profile": return profile(req, user);
			case "/v1/district": return district(req);
			case "/v1/upload-image/upload": return upload(req, user, true);
			case "/HttpServer/upload.jsp": return upload(req, user, false);
			case "/time-book/schedule": return schedule(req, user);
			case "/time-book/record": return record(req, user);
			default:
				if (p.startsWith("/v1/resume/")) {
					return resume(req, user, p.substring("/v1/resume/".length()), !get);
				}
				return null;
		}
	}

	private Object sendCode(Received req, boolean forSignup) {
		String phone = phoneOf(req);
		if (phone == null || !phone.matches("1\\d{10}")) {
			return fail("手机号码格式不正确");
		}
		if (forSignup && usersByPhone.containsKey(phone)) {
			return fail("该手机号已注册，请直接登录");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, code);
		System.out.println("backend: code for " + phone + " is " + code);
		return ok("验证码已发送");
	}

	private Object vlogin(Received req) {
		String phone = phoneOf(req);
		if (!takeCode(phone, req.field("code"))) {
			return fail("验证码错误");
		}
		return ok("验证成功", login(findOrCreate(phone)));
	}

	private Object passwordLogin(Received req) {
		User user = usersByPhone.get(phoneOf(req));
		String password = req.field("password");
		if (user == null || user.password == null || !user.password.equals(password)) {
			return fail("手机号或密码错误");
		}
		return ok("登录成功", login(user));
	}

	private Object signup(Received req) {
		String phone = phoneOf(req);
		if (phone != null && usersByPhone.containsKey(phone)) {
			return fail("该手机号已注册，请直接登录");
		}
		if (!takeCode(phone, req.field("code"))) {
			return fail("验证码错误");
		}
		return ok("注册成功", login(findOrCreate(phone)));
	}

	private Object thirdPartyLogin(Received req) {
		Integer userId = bindings.get(req.field("platform") + ":" + req.field("params[openid]"));
		if (userId == null) {
			return fail("该账号还未绑定手机号，请先绑定手机号");
		}
		return ok("登录成功", login(userById(userId)));
	}

	private Object reportDevice(Received req) {
		String deviceId = req.header("Device-Id");
		if (isEmpty(deviceId)) {
			return fail("缺少设备ID");
		}
		return ok("设备已登记");
	}

	private Object reportPushId(Received req) {
		if (isEmpty(req.field("push_id"))) {
			return fail("缺少推送ID");
		}
		return ok("推送ID已登记");
	}

	private Object checkUpdate() {
		JSONObject info = new JSONObject(true);
		info.put("id", 1);
		info.put("device_type", 1);
		info.put("app_version", "2.1");
		info.put("html_version", "20");
		info.put("features", "");
		info.put("update_url", "");
		info.putAll(appInfo);
		return ok("", info);
	}

	private Object setPassword(Received req, User user) {
		String password = req.field("password");
		if (isEmpty(password)) {
			return fail("密码不能为空");
		}
		if (!password.equals(req.field("password2"))) {
			return fail("两次输入的密码不一致");
		}
		user.password = password;
		return ok("密码设置成功", toJson(user, tokenOf(req)));
	}

	private Object bind(Received req, User user) {
		String key = req.field("platform") + ":" + req.field("params[app_openid]");
		if (isEmpty(req.field("platform")) || isEmpty(req.field("params[app_openid]"))) {
			return fail("第三方账号信息不完整");
		}
		Integer bound = bindings.get(key);
		if (bound != null && bound != user.id) {
			return fail("该账号已绑定其他手机号");
		}
		bindings.put(key, user.id);
		return ok("绑定成功", toJson(user, tokenOf(req)));
	}

	private Object tear(Received req, User user) {
		user.isVirgin = 0;
		return ok("", toJson(user, tokenOf(req)));
	}

	private Object profile(Received req, User user) {
		return ok("", toJson(user, tokenOf(req)));
	}

	private Object district(Received req) {
		JSONArray filters = new JSONArray();
		if (!isEmpty(req.field("filters"))) {
			try {
				filters = JSON.parseArray(req.field("filters"));
			} catch (RuntimeException e) {
				return fail("filters 格式不正确");
			}
		}
		JSONArray items = new JSONArray();
		for (Object o : districts()) {
			JSONObject d = (JSONObject) o;
			boolean match = true;
			for (Object f : filters) {
				JSONArray c = (JSONArray) f;
				if ("=".equals(c.getString(0)) && !String.valueOf(d.get(c.getString(1))).equals(c.getString(2))) {
					match = false;
				}
			}
			if (match) {
				items.add(d);
			}
		}
		JSONObject reply = ok("");
		reply.put("items", items);
		return reply;
	}

	private Object resume(Received req, User user, String id, boolean put) {
		if (!id.equals(String.valueOf(user.id))) {
			return fail("无权查看该简历");
		}
		if (put) {
			for (String key : new String[] {"name", "gov_id", "gov_id_pic_front", "gov_id_pic_back", "gov_id_pic_take"}) {
				String value = req.field(key);
				if (key.startsWith("gov_id_pic") && value != null && !uploads.containsKey(value)) {
					return fail("照片未上传: " + value);
				}
				if (value != null) {
					user.resume.put(key, value);
				}
			}
			if ("1".equals(req.field("exam_status"))) {
				user.resume.put("exam_status", 1);
				user.resume.put("exam_message", "你的身份证信息认证审核中...");
				user.resume.put("exam_message_sub", "将在24小时内审核完毕");
			}
			return ok("提交成功", resumeOf(user));
		}
		JSONObject reply = resumeOf(user);
		reply.put("success", true);
		reply.put("message", "");
		return reply;
	}

	private Object upload(Received req, User user, boolean needsLogin) {
		if (needsLogin && user == null) {
			return fail("登录已失效，请重新登录");
		}
		if (req.files.isEmpty()) {
			return fail("没有收到文件");
		}
		Received.Upload file = req.files.values().iterator().next();
		String stored = (user == null ? "anon" : "u" + user.id) + "_" + (uploads.size() + 1) + "_"
				+ new File(file.filename).getName();
		uploads.put(stored, file.data);
		JSONObject reply = ok("上传成功");
		reply.put("filename", stored);
		reply.put("size", file.data.length);
		if (req.field("msg") != null) {
			reply.put("msg", req.field("msg"));
		}
		return reply;
	}

	private Object schedule(Received req, User user) {
		String date = normalizeDate(req.field("date"));
		JSONArray items = new JSONArray();
		for (JSONObject s : schedules) {
			if (String.valueOf(user.id).equals(s.getString("user_id")) && normalizeDate(s.getString("date")).equals(date)) {
				items.add(s);
			}
		}
		JSONObject reply = ok("");
		reply.put("items", items);
		return reply;
	}

	private Object record(Received req, User user) {
		for (JSONObject s : schedules) {
			if (s.getString("id").equals(req.field("schedule_id")) && s.getString("user_id").equals(String.valueOf(user.id))) {
				JSONObject record = new JSONObject(true);
				record.put("schedule_id", s.getIntValue("id"));
				record.put("user_id", user.id);
				record.put("lat", req.field("lat"));
				record.put("lng", req.field("lng"));
				records.add(record);
				return ok("打卡成功", record);
			}
		}
		// a refused clock-in is an error status, as the app reads it
		return 403;
	}

	// ---- helpers ----

	private static JSONObject ok(String message) {
		JSONObject o = new JSONObject(true);
		o.put("success", true);
		o.put("message", message);
		return o;
	}

	private static JSONObject ok(String message, Object result) {
		JSONObject o = ok(message);
		o.put("result", result);
		return o;
	}

	private static JSONObject fail(String message) {
		JSONObject o = new JSONObject(true);
		o.put("success", false);
		o.put("message", message);
		return o;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty() || "null".equals(s);
	}

	private static String phoneOf(Received req) {
		return req.field("phonenum") != null ? req.field("phonenum") : req.field("phone");
	}

	private boolean takeCode(String phone, String code) {
		if (phone == null || code == null || !code.equals(codes.get(phone))) {
			return false;
		}
		codes.remove(phone);
		return true;
	}

	private User findOrCreate(String phone) {
		User user = usersByPhone.get(phone);
		if (user == null) {
			user = new User();
			user.id = nextId++;
			user.phone = phone;
			user.resume.put("exam_status", 0);
			user.resume.put("exam_message", "");
			user.resume.put("exam_message_sub", "");
			usersByPhone.put(phone, user);
		}
		return user;
	}

	private User userById(int id) {
		for (User u : usersByPhone.values()) {
			if (u.id == id) {
				return u;
			}
		}
		throw new IllegalArgumentException("backend: no user " + id);
	}

	private JSONObject login(User user) {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes) {
			token.append(String.format("%02x", b));
		}
		usersByToken.put(token.toString(), user);
		return toJson(user, token.toString());
	}

	private static String tokenOf(Received req) {
		return req.field("access_token");
	}

	private User userOf(Received req) {
		String token = tokenOf(req);
		return token == null ? null : usersByToken.get(token);
	}

	private static JSONObject toJson(User user, String token) {
		JSONObject o = new JSONObject(true);
		o.put("id", user.id);
		o.put("username", user.phone);
		o.put("access_token", token);
		o.put("is_virgin", user.isVirgin);
		o.put("has_resume", user.hasResume);
		o.put("has_basicinfo", user.hasBasicinfo);
		return o;
	}

	private static JSONObject resumeOf(User user) {
		JSONObject o = new JSONObject(new LinkedHashMap<>(user.resume));
		o.put("user_id", user.id);
		return o;
	}

	private static String normalizeDate(String date) {
		if (date == null) {
			return "";
		}
		String[] parts = date.trim().split("-");
		if (parts.length != 3) {
			return date.trim();
		}
		try {
			return String.format("%04d-%02d-%02d", Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
					Integer.parseInt(parts[2].length() > 2 ? parts[2].substring(0, 2) : parts[2]));
		} catch (NumberFormatException e) {
			return date.trim();
		}
	}

	/** The districts from cities.json (on the classpath as backend/cities.json, else the file
	 * stubs/backend/cities.json under the working directory, or the path in -Dbackend.cities). */
	private JSONArray districts() {
		if (districts == null) {
			try (InputStream in = BackendServer.class.getResourceAsStream("/backend/cities.json")) {
				byte[] data;
				if (in != null) {
					data = Received.readAll(in);
				} else {
					File f = new File(System.getProperty("backend.cities", "stubs/backend/cities.json"));
					data = Files.readAllBytes(f.toPath());
				}
				districts = JSON.parseObject(new String(data, StandardCharsets.UTF_8)).getJSONArray("districts");
			} catch (IOException e) {
				throw new IllegalStateException("backend: cities.json not found", e);
			}
		}
		return districts;
	}
}
