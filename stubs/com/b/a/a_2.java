// Stand-in for the shipped HTTP client library (shortened names com.b.a.*): a small working
// replacement doing real HTTP with java.net. Each request runs on a background thread; its
// callbacks are delivered on the Android main thread. A non-2xx status or an I/O error goes to
// onFailure (status in b.a(), 0 for an I/O error).
package com.b.a;

import android.os.Handler;
import android.os.Looper;

import com.b.a.b.b;
import com.b.a.c.a.d;
import com.b.a.c.b.b.a.e;
import com.b.a.c.b.b.g;
import com.b.a.c.b.c_2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class a_2 {

	private static final int DEFAULT_TIMEOUT = 15000;
	private static final int CHUNK = 8192;

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "http-client");
			t.setDaemon(true);
			return t;
		}
	});

	private final int timeout;
	private String charset = "UTF-8";

	public a_2() {
		this(DEFAULT_TIMEOUT);
	}

	public a_2(int timeoutMillis) {
		this.timeout = timeoutMillis;
	}

	/** Charset of form fields and text parts (and of the reply when it names none). */
	public void a(String charset) {
		if (charset != null) {
			this.charset = charset;
		}
	}

	/** Sends a request; the reply body goes to onSuccess as a String. */
	public <T> void a(final c_2.a_2 method, final String url, final com.b.a.c.d params,
			final d<T> callback) {
		deliverStart(callback);
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = open(url);
					conn.setRequestMethod(method.name());
					if (params != null) {
						for (Map.Entry<String, String> h : params.getHeaders()) {
							if (h.getKey() != null && h.getValue() != null) {
								conn.setRequestProperty(h.getKey(), h.getValue());
							}
						}
					}
					if (method != c_2.a_2.GET) {
						writeBody(conn, params, callback);
					}
					int status = conn.getResponseCode();
					if (status < 200 || status > 299) {
						InputStream err = conn.getErrorStream();
						String text = err == null ? "" : new String(readAll(err, -1, null), replyCharset(conn));
						String msg = text.length() > 0 ? text : (status + " " + conn.getResponseMessage());
						deliverFailure(callback, new b(status, msg), msg);
						return;
					}
					byte[] body = readAll(conn.getInputStream(), conn.getContentLengthLong(), callback);
					@SuppressWarnings("unchecked")
					T result = (T) new String(body, replyCharset(conn));
					deliverSuccess(callback, result);
				} catch (IOException ex) {
					deliverFailure(callback, new b(0, ex), String.valueOf(ex.getMessage()));
				} catch (RuntimeException ex) {
					deliverFailure(callback, new b(0, ex), String.valueOf(ex.getMessage()));
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}

	/** Downloads url into targetPath; onSuccess gets the written File. */
	public void a(final String url, final String targetPath, boolean autoResume, boolean autoRename,
			final d<File> callback) {
		deliverStart(callback);
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				File target = new File(targetPath);
				try {
					conn = open(url);
					int status = conn.getResponseCode();
					if (status < 200 || status > 299) {
						String msg = status + " " + conn.getResponseMessage();
						deliverFailure(callback, new b(status, msg), msg);
						return;
					}
					File parent = target.getAbsoluteFile().getParentFile();
					if (parent != null && !parent.exists()) {
						parent.mkdirs();
					}
					long total = conn.getContentLengthLong();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(target);
					try {
						copy(in, out, total, callback);
					} finally {
						out.close();
						in.close();
					}
					deliverSuccess(callback, target);
				} catch (IOException ex) {
					target.delete();
					deliverFailure(callback, new b(0, ex), String.valueOf(ex.getMessage()));
				} catch (RuntimeException ex) {
					target.delete();
					deliverFailure(callback, new b(0, ex), String.valueOf(ex.getMessage()));
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setUseCaches(false);
		return conn;
	}

	private void writeBody(HttpURLConnection conn, com.b.a.c.d params, d<?> callback) throws IOException {
		byte[] body;
		String contentType;
		if (params != null && params.isMultipart()) {
			String boundary = "----form" + UUID.randomUUID().toString().replace("-", "");
			contentType = "multipart/form-data; boundary=" + boundary;
			body = multipart(params, boundary);
		} else {
			contentType = "application/x-www-form-urlencoded; charset=" + charset;
			body = formEncoded(params);
		}
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", contentType);
		conn.setFixedLengthStreamingMode(body.length);
		OutputStream out = conn.getOutputStream();
		try {
			long total = body.length;
			int off = 0;
			while (off < body.length) {
				int n = Math.min(CHUNK, body.length - off);
				out.write(body, off, n);
				off += n;
				deliverLoading(callback, total, off, true);
			}
			out.flush();
		} finally {
			out.close();
		}
	}

	private byte[] formEncoded(com.b.a.c.d params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> f : params.getFields()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(f.getKey(), charset)).append('=');
				if (f.getValue() != null) {
					sb.append(URLEncoder.encode(f.getValue(), charset));
				}
			}
		}
		return sb.toString().getBytes(charset);
	}

	private byte[] multipart(com.b.a.c.d params, String boundary) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		g body = params.getBody();
		if (body != null) {
			for (Map.Entry<String, e> p : body.getParts()) {
				textPart(out, boundary, p.getKey(), p.getValue() == null ? "" : p.getValue().getText());
			}
		}
		for (Map.Entry<String, String> f : params.getFields()) {
			textPart(out, boundary, f.getKey(), f.getValue() == null ? "" : f.getValue());
		}
		for (Map.Entry<String, File> f : params.getFiles()) {
			File file = f.getValue();
			String type = URLConnection.guessContentTypeFromName(file.getName());
			if (type == null) {
				type = "application/octet-stream";
			}
			out.write(("--" + boundary + "\r\n").getBytes(charset));
			out.write(("Content-Disposition: form-data; name=\"" + f.getKey() + "\"; filename=\""
					+ file.getName() + "\"\r\n").getBytes(charset));
			out.write(("Content-Type: " + type + "\r\n\r\n").getBytes(charset));
			InputStream in = new FileInputStream(file);
			try {
				copy(in, out, -1, null);
			} finally {
				in.close();
			}
			out.write("\r\n".getBytes(charset));
		}
		out.write(("--" + boundary + "--\r\n").getBytes(charset));
		return out.toByteArray();
	}

	private void textPart(OutputStream out, String boundary, String name, String value) throws IOException {
		out.write(("--" + boundary + "\r\n").getBytes(charset));
		out.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n").getBytes(charset));
		out.write(("Content-Type: text/plain; charset=" + charset + "\r\n\r\n").getBytes(charset));
		out.write(value.getBytes(charset));
		out.write("\r\n".getBytes(charset));
	}

	private String replyCharset(HttpURLConnection conn) {
		String type = conn.getContentType();
		if (type != null) {
			for (String piece : type.split(";")) {
				piece = piece.trim();
				if (piece.toLowerCase().startsWith("charset=")) {
					return piece.substring(8).replace("\"", "").trim();
				}
			}
		}
		return charset;
	}

	private byte[] readAll(InputStream in, long total, d<?> callback) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copy(in, out, total, callback);
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	/** Copies in to out; with a callback, reports reading progress (isUploading false). */
	private void copy(InputStream in, OutputStream out, long total, d<?> callback) throws IOException {
		byte[] buf = new byte[CHUNK];
		long current = 0;
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
			current += n;
			if (callback != null) {
				deliverLoading(callback, total >= 0 ? total : current, current, false);
			}
		}
	}

	// Delivery on the main thread. Outside an Android host (no main looper) the call is direct.

	private static void post(Runnable r) {
		Looper main = Looper.getMainLooper();
		if (main == null) {
			r.run();
		} else {
			new Handler(main).post(r);
		}
	}

	private static void deliverStart(final d<?> callback) {
		if (callback == null) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				callback.onStart();
			}
		});
	}

	private static void deliverLoading(final d<?> callback, final long total, final long current,
			final boolean isUploading) {
		if (callback == null) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				callback.onLoading(total, current, isUploading);
			}
		});
	}

	private static <T> void deliverSuccess(final d<T> callback, final T result) {
		if (callback == null) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(new com.b.a.c.e<T>(result));
			}
		});
	}

	private static void deliverFailure(final d<?> callback, final b error, final String msg) {
		if (callback == null) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				callback.onFailure(error, msg);
			}
		});
	}
}
