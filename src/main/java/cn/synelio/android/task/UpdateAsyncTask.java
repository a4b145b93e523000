/*
 * Downloads a file from the given URL into the app's download directory on a background thread.
 * Progress is reported through publishProgress and the result through onPostExecute or
 * onCancelled. Each progress update is a pair: a type tag, then either the total length or the
 * bytes so far, which onProgressUpdate routes to the matching listener method. An I/O failure or a
 * cancellation deletes the partial file and yields a null path.
 */
package cn.synelio.android.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import cn.synelio.android.MDDApplication;
import cn.synelio.android.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载安装包到应用的存储目录。
 * 回调都在主线程：onGetDataLength(文件总字节数)、onProgressUpdate(已下载字节数)、
 * onGetFilePath(文件路径，失败为null)
 */
public class UpdateAsyncTask extends AsyncTask<String, Integer, String> {

	private static final int TYPE_LENGTH = 0;
	private static final int TYPE_PROGRESS = 1;

	private OnUpdateListener onUpdateListener;

	public interface OnUpdateListener {
		public void onGetDataLength(int dataLen);

		public void onProgressUpdate(int progress);

		public void onGetFilePath(String filePath);
	}

	public void setOnUpdateListener(OnUpdateListener listener) {
		this.onUpdateListener = listener;
	}

	@Override
	protected String doInBackground(String... params) {
		String urlString = params[0];
		File file = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			File dir = downloadDir();
			if (dir == null) {
				return null;
			}
			// The file name is the last path segment without the query; for example,
			// .../app.apk?v=3 gives app.apk.
			String name = urlString.substring(urlString.lastIndexOf('/') + 1);
			if (name.contains("?")) {
				name = name.substring(0, name.indexOf('?'));
			}
			file = new File(dir, name);

			conn = (HttpURLConnection) new URL(urlString).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Only a 200 response is saved, and any other code ends with a null path.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LogUtils.error("下载失败：HTTP " + conn.getResponseCode());
				return null;
			}
			// The length is -1 when the server does not send one.
			publishProgress(TYPE_LENGTH, conn.getContentLength());

			is = conn.getInputStream();
			os = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int total = 0;
			int lastPublished = 0;
			int len;
			while ((len = is.read(buffer)) != -1) {
				// A cancellation is turned into an IOException so that the catch block removes the
				// partial file.
				if (isCancelled()) {
					throw new IOException("下载已取消");
				}
				os.write(buffer, 0, len);
				total += len;
				// Progress is published at most once per 32 KiB written; starting from zero, it
				// fires after 40000 bytes but not after 30000.
				if (total - lastPublished >= 32 * 1024) {
					lastPublished = total;
					publishProgress(TYPE_PROGRESS, total);
				}
			}
			os.flush();
			// A final update reports the exact total, including any bytes written after the last
			// 32 KiB step.
			publishProgress(TYPE_PROGRESS, total);
			return file.getAbsolutePath();
		} catch (IOException e) {
			LogUtils.error("下载失败：" + e.getMessage());
			if (file != null && file.exists()) {
				file.delete();
			}
			return null;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** 应用的下载目录：外部存储的应用目录，不可用时用内部files目录 */
	private File downloadDir() {
		Context context = MDDApplication.getInstance();
		if (context == null) {
			return null;
		}
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (onUpdateListener == null) {
			return;
		}
		if (values[0] == TYPE_LENGTH) {
			onUpdateListener.onGetDataLength(values[1]);
		} else {
			onUpdateListener.onProgressUpdate(values[1]);
		}
	}

	@Override
	protected void onPostExecute(String filePath) {
		if (onUpdateListener != null) {
			onUpdateListener.onGetFilePath(filePath);
		}
	}

	@Override
	protected void onCancelled() {
		// After a cancel, AsyncTask calls onCancelled instead of onPostExecute, so the listener
		// still gets a null path here.
		if (onUpdateListener != null) {
			onUpdateListener.onGetFilePath(null);
		}
	}
}
