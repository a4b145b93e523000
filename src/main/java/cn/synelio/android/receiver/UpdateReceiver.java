/*
 * Handles the "update" broadcast. It reads an AppInfo extra, removes the sticky broadcast, and
 * shows a confirm dialog listing the new version and its features. Confirming with an update_url
 * that ends in ".apk" shows a horizontal progress dialog and runs an UpdateAsyncTask. The task's
 * listener callbacks set the dialog's maximum and progress in KB and post messages to a Handler,
 * which sets the maximum and rewrites the dialog text in MB. When a file path comes back, the html
 * version is saved and the package installer is opened for that file.
 */
package cn.synelio.android.receiver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.synelio.android.bean.AppInfo;
import cn.synelio.android.task.UpdateAsyncTask;
import cn.synelio.android.util.AppSettings;
import cn.synelio.android.util.DialogUtils;
import cn.synelio.android.util.LogUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 自动更新的接收器
 *
 */
public class UpdateReceiver extends BroadcastReceiver {

	ProgressDialog mProgressDialog;
	AppInfo appInfo;
	UpdateAsyncTask asyncTask;
	Context mContext;
	int maxProgress;
	DecimalFormat df;
	
	
	private long lastTimeStamp = 0l;
    private long lastTotalRxBytes = 0l;
	
    @SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				mProgressDialog.setMax(maxProgress);
				break;
			case 2:
				//msg.arg1 是已下载大小(KB)
			    double apkDownLoad = (double) msg.arg1 / 1024;
			    double apkSize = (double) maxProgress / 1024;
			    mProgressDialog.setMessage("文件共" + df.format(apkSize) + "M，已下载" + df.format(apkDownLoad) + "M");
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		String action = intent.getAction();
		if("update".equals(action)) {
			appInfo = (AppInfo) intent.getSerializableExtra("appInfo");
			// 粘性广播只提示一次：收到后移除，之后新建的主界面不再提示
			context.removeStickyBroadcast(intent);
			
			showUpdateDialog(context);
		}
	}

	private void showUpdateDialog(final Context context) {
		StringBuffer sb = new StringBuffer();
		sb.append("\t\t米多多发现新版本:"+appInfo.getApp_version());
		sb.append("，新版本做出以下更新：\n"+appInfo.getFeatures());
		sb.append("\n前往更新?");
		
		initDownLoadInfo(context);
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String urlString = appInfo.getUpdate_url();
				// Any URL that is empty or does not end in ".apk" only shows the "下载失败" toast, and
				// no download starts.
				if (!TextUtils.isEmpty(urlString) && urlString.endsWith(".apk")) {
					mProgressDialog.show();
					asyncTask.execute(urlString);
				} else {
					Toast.makeText(context, "下载失败", Toast.LENGTH_LONG).show();
				}
			}
		};
		
		Dialog dialog = DialogUtils.createConfirmDialog(context, "版本更新", sb.toString(), "确定", listener, "取消", null);
		dialog.show();
	}

	@SuppressLint("NewApi")
	private void initDownLoadInfo(Context context) {
		df = new DecimalFormat("#.##");
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setTitle("下载");
		mProgressDialog.setMessage("正在下载，请稍后...");
		
		// Progress and max are both kept in KB, which matches the "kb" units in this format
		// string.
		mProgressDialog.setProgressNumberFormat("%1d kb/%2d kb");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// 点外面不能取消
		mProgressDialog.setCanceledOnTouchOutside(false);
		// 按返回键可以取消
		mProgressDialog.setCancelable(true);
		
		asyncTask = new UpdateAsyncTask();
		asyncTask.setOnUpdateListener(new UpdateAsyncTask.OnUpdateListener() {
			
			@Override
			public void onProgressUpdate(int progress) {
				// progress is divided by 1024 into the same KB unit as maxProgress. For example,
				// 3145728 becomes 3072.
				int apkDownLoad = progress / 1024;
				mProgressDialog.setProgress(apkDownLoad);
				Message msg = Message.obtain();
				msg.arg1 = apkDownLoad;
				msg.what = 2;
				handler.sendMessage(msg);
			}

			@Override
			public void onGetFilePath(String filePath) {
				//关闭更新进度条
				mProgressDialog.dismiss();
				LogUtils.info("下载路径 = " + filePath);
				if(!TextUtils.isEmpty(filePath)) {
					AppSettings.getInstance().setHtmlVersion(appInfo.getHtml_version());
					
					Intent i = new Intent();
					// NEW_TASK is needed because mContext is the receiver's Context rather than an
					// Activity.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setAction(android.content.Intent.ACTION_VIEW);
					i.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
					mContext.startActivity(i);
				}else {
					Toast.makeText(context, "下载失败", Toast.LENGTH_LONG).show();
				}
				
				Message msg = Message.obtain();
				msg.what = 3;
				handler.sendMessage(msg);
			}

			@Override
			public void onGetDataLength(int dataLen) {
				// Sets maxProgress first, so that when message 1 is handled the dialog's maximum
				// is already in KB.
				maxProgress = dataLen / 1024;
				//刚进入下载页面，设置大小
				Message msg = Message.obtain();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * 获取流量
	 */
	private long getTotalRxBytes() {
        // Returns 0 when per-uid counting reports UNSUPPORTED; otherwise it returns the
        // device-wide received bytes divided by 1024.
        return TrafficStats.getUidRxBytes(mContext.getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ? 0 : (TrafficStats.getTotalRxBytes() / 1024);//转为KB
    }
	
	TimerTask task = new TimerTask() {
        @Override
        public void run() {
        	showNetSpeed();
        }
    };
    
    /**
     * 显示网速
     */
    final void showNetSpeed() {
        long totalRxBytes = getTotalRxBytes();
        long nowTimeStamp = System.currentTimeMillis();
        // The KB difference is multiplied by 1000 before dividing by the elapsed milliseconds,
        // giving KB per second. For example, 300 KB received over 1500 ms gives 200.
        int speed = (int) ((totalRxBytes - lastTotalRxBytes) * 1000 / (nowTimeStamp - lastTimeStamp));//毫秒转换
 
        lastTimeStamp = nowTimeStamp;
        lastTotalRxBytes = totalRxBytes;
        
        Message msg = handler.obtainMessage();
        msg.what = 4;
        msg.obj = String.valueOf(speed) + "kb/s";
        handler.sendMessage(msg);
    }
    
    /** 开始启动定时器 */
    private void startTimer() {
        // Seeds the previous byte total and timestamp so that the first speed sample measures only
        // the first interval.
        lastTotalRxBytes = getTotalRxBytes();
        lastTimeStamp = System.currentTimeMillis();
        Timer timer = new Timer();
        timer.schedule(task, 1000, 1000); // 1s后启动任务，每1s执行一次
    }
	
	
}
