/*
 * Exercises two helpers on one screen. The button opens AppUtils.fetchDate starting from its own
 * text and shows the date chosen. A bitmap returned through onActivityResult by PhotoHelper is
 * shown scaled and uploaded to uploadUrl, with connection, progress and result logged.
 */
package cn.synelio.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.synelio.android.HttpClient;
import cn.synelio.android.R;
import cn.synelio.android.util.AppUtils;
import cn.synelio.android.util.LogUtils;
import cn.synelio.android.util.PhotoHelper;

import com.b.a.b.b;
import com.b.a.c.d;
import com.b.a.c.e;

import java.io.File;

public class TestActivity extends Activity {

	// Upload address: a setting, so a run can point it at another server
	public static String uploadUrl = "http://192.168.1.199/HttpServer/upload.jsp";
	private HttpClient httpClient;
	private PhotoHelper selectPhotoUtils;
	Activity activity;

	private ImageView ivTest;
	Button btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		httpClient = HttpClient.getInstance();
		activity = this;
		selectPhotoUtils = PhotoHelper.create(activity);
		
		ivTest = (ImageView) findViewById(R.id.image);
		btn = (Button) findViewById(R.id.btn);
		btn.setText("2015-8-17");
		
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The current button text is passed as the starting date and the callback writes
				// the chosen date back, so each click starts from the previous choice.
				String dateStr = btn.getText().toString();
				AppUtils.fetchDate(activity, dateStr, new AppUtils.DataCallback() {
					
					@Override
					public void getDate(String date) {
						btn.setText(date);
					}
				});
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is handed to PhotoHelper, and a null bitmap skips both display and
		// upload.
		Bitmap bitmap = selectPhotoUtils.handleResult(requestCode, data);
		String imagePath = selectPhotoUtils.getResultPath();
		if (bitmap != null) {
			btn.setText(imagePath);
			// The preview is forced to 600x800 whatever the original size, as traced in zoomImage.
			Bitmap mBitmap = zoomImage(bitmap, 600, 800);
			ivTest.setImageBitmap(mBitmap);
			// The request carries the path under "msg" and a File at that path under "file", and
			// it is sent with postWithTimeout.
			d params = new d();
			params.b("msg", imagePath);
			params.a("file", new File(imagePath));
			
			
			httpClient.postWithTimeout(uploadUrl, params, new com.b.a.c.a.d<String>() {

				@Override
				public void onStart() {
					super.onStart();
					LogUtils.info("conn...");
				}

				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					super.onLoading(total, current, isUploading);
					// One callback reports both directions: current/total is logged as upload
					// while isUploading is true and as reply otherwise.
					if (isUploading) {
						LogUtils.info("upload: " + current + "/" + total);
					} else {
						LogUtils.info("reply: " + current + "/" + total);
					}
				}

				@Override
				public void onSuccess(e<String> t) {
					LogUtils.info("reply: " + t.a);
				}

				@Override
				public void onFailure(b error, String msg) {
					LogUtils.info("上传失败，error=" + error.getMessage() + "msg=" + msg);
				}

			});

		}

	}
	
	/**
	 * Width and height are scaled independently, so the aspect ratio is not kept. A 1000x1000
	 * bitmap gets sx 0.6 and sy 0.8 and comes back 600x800, while a 1200x1600 one gets 0.5 for
	 * both.
	 */
	public static Bitmap zoomImage(Bitmap bitmap, double newWidth, double newHeight) {
		// 获取这个图片的宽和高
		float width = bitmap.getWidth();
		float height = bitmap.getHeight();
		// 创建操作图片用的matrix对象
		Matrix matrix = new Matrix();
		// 计算缩放比例
		float sx = (float) newWidth / width;
		float sy = (float) newHeight / height;
		// 设置缩放比例
		matrix.postScale(sx, sy);
		// 建立新的bitmap，其内容是对原bitmap的缩放后的图
		return Bitmap.createBitmap(bitmap, 0, 0, (int) width, (int) height, matrix, true);
	}


}
