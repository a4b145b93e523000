/*
 * Shows the launch screen and schedules a jump to the main or guide screen three seconds later.
 * Meanwhile it starts UpdateService, initialises app-wide utilities and asks for the device
 * location. The jump runs through mHandler: jumpIntent posts a delayed GO_HOME or GO_GUIDE
 * message, handleMessage calls goHome or goGuide, and each of those starts the next activity and
 * finishes this one. onDestroy clears pending messages so no jump fires after the screen is gone.
 * A located city whose short name differs from the stored history city is matched, saved and
 * broadcast.
 */
package cn.synelio.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;
import cn.synelio.android.ApiUrls;
import cn.synelio.android.R;
import cn.synelio.android.bean.AddressInfo;
import cn.synelio.android.bean.CityModel;
import cn.synelio.android.receiver.NotificationReceiver;
import cn.synelio.android.service.UpdateService;
import cn.synelio.android.util.AppSettings;
import cn.synelio.android.util.AppState;
import cn.synelio.android.util.AppUtils;
import cn.synelio.android.util.CityDataHelper;
import cn.synelio.android.util.LocationHelper;
import cn.synelio.android.util.PrefsUtils;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * 启动图界面
 */
public class SplashActivity extends Activity
{
	// 延迟三秒
	private static final int delay = 3000;
	/**
	 * 延迟时间，然后跳转主界面
	 */
	private static final int GO_HOME = 1000;
	/**
	 * 延迟时间，然后跳转引导页
	 */
	private static final int GO_GUIDE = 1001;

	// 是否是第一次启动 默认为false
	boolean isFirstIn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		jumpIntent();
		startUpdateService();
		AppUtils.initApp(getApplicationContext());
		// 开启时定位城市
		locationCity();
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case GO_HOME:
				goHome();
				break;
			case GO_GUIDE:
				goGuide();
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void startUpdateService()
	{
		Intent intent = new Intent(this, UpdateService.class);
		startService(intent);
	}

	private void locationCity()
	{
		// No request is made when location is unavailable, so the stored cities stay as they were.
		if (LocationHelper.isLocationAvailable(this))
		{
			LocationHelper.getInstance().requestLocation(new LocationHelper.LocationListener()
			{

				@Override
				public void onGetLocation(AddressInfo info)
				{
					dealLocationResult(info);
				}
			});
		}
	}

	final void dealLocationResult(final AddressInfo info)
	{
		if (info != null && !TextUtils.isEmpty(info.getCity()))
		{
			String oldMatched = null;
			String cityStr = AppSettings.getInstance().historyCity;
			// An empty history leaves oldMatched null, so the comparison below cannot return early
			// and a match is always attempted.
			if (!TextUtils.isEmpty(cityStr))
			{
				oldMatched = JSON.parseObject(cityStr, CityModel.class).short_name;
			}
			
			String newCity = info.getCity();
			String shortName = CityDataHelper.getShortName(newCity);
			// Only short names are compared. If the history city's short_name equals the short
			// name derived from the located city, nothing is matched, saved or broadcast.
			if (oldMatched != null && oldMatched.equals(shortName))
			{
				return;
			}
			CityDataHelper.matchCity(newCity, new CityDataHelper.CityCallback()
			{

				@Override
				public void match(CityModel city)
				{

					if (city != null)
					{
						String cityJson = city.toJson();
						// The matched city is saved as JSON before the CityChangeNotification is
						// posted with the same city as its cityModel extra.
						AppSettings.getInstance().setLocationCity(cityJson);
						
						Intent changeIntent = new Intent();
						changeIntent.putExtra("cityModel", city);
						NotificationReceiver.post(SplashActivity.this, "CityChangeNotification", changeIntent);
	
					}
				}

				@Override
				public void cityList(List<CityModel> citys)
				{

				}
			});
		}
	}

	private void jumpIntent()
	{
		// Any env other than 0 goes straight home after the delay, skipping the isLoading reset
		// and the first-run check.
		if (ApiUrls.env != 0)
		{
			mHandler.sendEmptyMessageDelayed(GO_HOME, delay);
			return;
		}
		AppState.getInstance().isLoading = false;
		// 判断程序是否第一次运行
		isFirstIn = PrefsUtils.getBoolean(getApplicationContext(), "isFirstRun", true);
		// A missing isFirstRun preference reads as true, so a fresh install is sent to the guide.
		if (!isFirstIn)
		{
			// 3秒后跳转到MainActivity
			mHandler.sendEmptyMessageDelayed(GO_HOME, delay);
		} else
		{
			// 3秒后跳转到GuideActivity
			mHandler.sendEmptyMessageDelayed(GO_GUIDE, delay);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		AppUtils.onResume(this);
        JPushInterface.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		AppUtils.onPause(this);
        JPushInterface.onPause(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// 离开启动页时取消尚未执行的跳转
		mHandler.removeCallbacksAndMessages(null);
	}

	final void goHome()
	{
		// 跳过登录时清空用户数据
		if (ApiUrls.loginSkip)
		{
			AppSettings.getInstance().setUserJson(null);
		}
		AppUtils.start(this, MainActivity.class);
		finish();
	}

	final void goGuide()
	{
		AppUtils.start(this, GuideActivity.class);
		finish();
	}

	public void setStrictMode()
	{
		// penaltyDeath makes any detected thread-policy violation end the process after logging
		// and showing a dialog, while VM-policy violations are only logged.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll()
				.penaltyLog().penaltyDialog().penaltyDeath().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
	}

}
