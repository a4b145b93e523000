/*
 * Wraps LocalBroadcastManager as a simple in-process observer mechanism. addObserver creates an
 * instance tied to one action name and one listener, then registers the instance's inner receiver.
 * post stamps the action name onto a caller-supplied Intent and sends it to every receiver
 * registered for that action. The caller must keep the returned instance and call removeObserver
 * on it to stop receiving broadcasts.
 */
package cn.synelio.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class NotificationReceiver {

	NotificationReceiverListener mListener;
	private String action;
	public static final String LoginOutNotification = "LoginOutNotification";
	public static final String CityChangeNotification = "CityChangeNotification";

	public interface NotificationReceiverListener {
		public void notification(Intent intent);
	}
	
	private NotificationReceiver(String action,
			NotificationReceiverListener listener) {
		super();
		this.action = action;
		this.mListener = listener;
	}

	/**
	 * 添加观察者
	 * 
	 * @param context
	 * @param name
	 * @param listener
	 */
	public static NotificationReceiver addObserver(Context context,
			String name, NotificationReceiverListener listener) {
		// Registration happens only after construction, when the mBroadcastReceiver field
		// initializer has already run.
		NotificationReceiver or = new NotificationReceiver(name, listener);
		or.registerBoradcastReceiver(context);
		return or;
	}

	/**
	 * 删除观察者
	 * 
	 * @param context
	 */
	public void removeObserver(Context context) {
		unregisterBoradcastReceiver(context);
	}

	/**
	 * 发送通知
	 * 
	 * @param name
	 */
	public static void post(Context context, String name, Intent intent) {
		// Overwrites any action already set on the caller's Intent, so the same Intent object
		// leaves here carrying the new name.
		intent.setAction(name);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * 动态注册广播
	 */
	public void registerBoradcastReceiver(Context context) {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(action);
		// 注册广播
		LocalBroadcastManager.getInstance(context).registerReceiver(
				mBroadcastReceiver, myIntentFilter);
	}

	/**
	 * 销毁广播
	 */
	public void unregisterBoradcastReceiver(Context context) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(
				mBroadcastReceiver);
	}

	// 定义广播接受者
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			mListener.notification(intent);
		}
	};
}
