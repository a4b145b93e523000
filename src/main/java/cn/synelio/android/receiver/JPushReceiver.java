/*
 * Handles incoming broadcasts by comparing the intent action with constants on d, after first
 * logging every extra. On one action it logs the string stored under d.m. On another it configures
 * an a_2 instance and passes it to d.a with an int taken from the extras, then sets the hasMessage
 * flag in AppSettings to true. On a third it opens JpushActivity with the same extras and sets
 * that flag back to false.
 */
package cn.synelio.android.receiver;

import android.app.Dialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.a_2;
import cn.jpush.android.api.d;
import cn.synelio.android.R;
import cn.synelio.android.activity.JpushActivity;
import cn.synelio.android.activity.MainActivity;
import cn.synelio.android.util.AppSettings;
import cn.synelio.android.util.DialogUtils;
import cn.synelio.android.util.LogUtils;

/**
 * 自定义接收器
 */
public class JPushReceiver extends BroadcastReceiver {
	
	private static final String TAG = "JPush";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// The whole extras Bundle is formatted for the log before any action is checked.
		LogUtils.info("JpushReceiver - " + intent.getAction() + ", extras: " + printBundle(bundle));

		if (d.b.equals(intent.getAction())) {
			String regId = bundle.getString(d.m);
			LogUtils.infoWithTag(TAG, "JpushReceiver接收Registration Id : " + regId);
		} else if (d.f.equals(intent.getAction())) {
			// 自定义消息不做处理
		} else if (d.g.equals(intent.getAction())) {
		    customNotificationStyle(context, bundle);
		} else if (d.h_2.equals(intent.getAction())) {
			openNotification(context, bundle);
		} else if(d.F.equals(intent.getAction())) {
			bundle.getString(d.x);
		}else if(d.a.equals(intent.getAction())){
			intent.getBooleanExtra(d.l_2, false);
		}
	}
	
	public interface OnUpdateUIListener{
		public void onUpdateUI(boolean isConnected);
	}
    
	private void customNotificationStyle(Context context, Bundle bundle) {
		// The int stored under d.y is passed to d.a together with the builder. Its fields c, b and
		// a receive the logo drawable, FLAG_AUTO_CANCEL, and the combined DEFAULT_SOUND,
		// DEFAULT_VIBRATE and DEFAULT_LIGHTS mask.
		int notificationId = bundle.getInt(d.y);
        a_2 builder = new a_2(context);
        builder.c = R.drawable.ic_logo;
        builder.b = Notification.FLAG_AUTO_CANCEL;
        builder.a = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        d.a(notificationId, builder);
        
        AppSettings.getInstance().setHasMessage(true);
	}
	
	private void openNotification(Context context, Bundle bundle) {
		Intent intent = new Intent(context, JpushActivity.class);
		intent.putExtras(bundle);
		// FLAG_ACTIVITY_NEW_TASK is required because a receiver's Context is not an Activity;
		// CLEAR_TOP brings an existing JpushActivity to the front instead of stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		
		AppSettings.getInstance().setHasMessage(false);
	}

	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		// Reads each key with a typed getter: the key d.y is read as an int, d.l_2 as a boolean,
		// and every other key as a String. The typed getters are needed because Bundle.getString
		// returns null for values that are not strings.
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(d.y)) {
				sb.append("\nkey=" + key + ", value=" + bundle.getInt(key));
			}else if (key.equals(d.l_2)) {
				sb.append("\nkey=" + key + ", value=" + bundle.getBoolean(key));
			}else{
				sb.append("\nkey=" + key + ", value=" + bundle.getString(key));
			}
		}
		return sb.toString();
	}
	
	// 前台时以对话框显示自定义消息
	private void processCustomMessage(Context context, Bundle bundle) {
		if (MainActivity.isForeground) {
			String notifactionId = bundle.getString(d.w);
			String message = bundle.getString(d.u);
			String extras = bundle.getString(d.x);
			
			DialogInterface.OnClickListener listener = null;
			Dialog confirmDialog = DialogUtils.createConfirmDialog(context,
					"JPush自定义消息:" + notifactionId, 
					"message:" + message + "\nextras:" + extras, "确定", listener, null, null);
			confirmDialog.show();
		}
	}

}
