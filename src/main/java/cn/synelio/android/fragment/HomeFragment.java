/*
 * Home tab built on BaseFragment; it loads an index page for the current city id and keeps that
 * city in step with the device location. init subscribes to CityChangeNotification, warns when
 * location is off and compares the stored history city with the stored location city. That
 * comparison sets the global isSyncing flag, which getUrl reads to decide whether to append
 * noMatch=1. A city picked from the title bar or accepted in the switch dialog goes through
 * refreshCity, which saves it as the history city and asks MainActivity to refresh.
 */
package cn.synelio.android.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cn.synelio.android.ApiUrls;
import cn.synelio.android.R;
import cn.synelio.android.activity.CityListActivity;
import cn.synelio.android.activity.MainActivity;
import cn.synelio.android.util.AppSettings;
import cn.synelio.android.util.AppState;
import cn.synelio.android.util.AppUtils;
import cn.synelio.android.util.DialogUtils;
import cn.synelio.android.util.LocationHelper;
import cn.synelio.android.util.LogUtils;
import cn.synelio.android.util.TipsToast;
import cn.synelio.android.bean.CityModel;
import cn.synelio.android.receiver.NotificationReceiver;

import com.alibaba.fastjson.JSON;

@SuppressLint("NewApi")
public class HomeFragment extends BaseFragment {

	public String url;
	private CityModel historyCityModel;
	CityModel locationCityModel;
	private NotificationReceiver cityObserver;

	@Override
	public void init(Bundle savedInstanceState) {
		super.init(savedInstanceState);
		// Each notification carries a CityModel under cityModel. It becomes the new location city
		// and may prompt a switch. onDestroy removes this observer.
		cityObserver = NotificationReceiver.addObserver(getActivity(), "CityChangeNotification", 
				new NotificationReceiver.NotificationReceiverListener() {

					@Override
					public void notification(Intent intent) {
						locationCityModel = (CityModel) intent
								.getSerializableExtra("cityModel");
						shouldChangeCity(locationCityModel);
					}
				});

		if (!LocationHelper.isLocationEnabled(getActivity())) {
			TipsToast.makeText(getActivity(), "您已经禁用了定位服务，请到设置，位置信息，授权管理处打开",
					Toast.LENGTH_LONG).show();
		}
		String jsonStr = AppSettings.getInstance().historyCity;
		historyCityModel = JSON.parseObject(jsonStr, CityModel.class);
		String locationCity = AppSettings.getInstance().getLocationCity();
		if (locationCity != null) {
			locationCityModel = JSON.parseObject(locationCity,
					CityModel.class);
			shouldChangeCity(locationCityModel);
		}
		// isSyncing is set true only when both stored cities share an id. This block never sets it
		// false, so an earlier true value stays.
		if (historyCityModel != null && locationCityModel != null
				&& locationCityModel.id == historyCityModel.id) {
			AppState.getInstance().isSyncing = true;
		}
		if (savedInstanceState != null) {
			mddWebView.restoreState(savedInstanceState);
		} else {
			mddWebView.loadUrl(getUrl());
		}
	}

	@Override
	public void initTitleBarAndWebView(Bundle savedInstanceState) {
		super.initTitleBarAndWebView(savedInstanceState);
		titleBar.setTitleBarCenterIcon(R.drawable.ic_main_logo);
		titleBar.setTitleBarLeftButton(city, R.drawable.ic_down,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(activity,
								CityListActivity.class);
						HomeFragment.this.startActivityForResult(intent,
								4355);
					}
				});
	}

	/**
	 * Example: if the chosen city differs from the located one, refreshCity has set isSyncing
	 * false, so the URL built for cityId gains &noMatch=1.
	 */
	public String getUrl() {
		url = ApiUrls.indexUrl(cityId);
		if (!AppState.getInstance().isSyncing) {
			url += "&noMatch=1";
		}
		return url;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only 4355, the code used when the city list is launched, is handled. The city is applied
		// only when the result has a cityModel and its isAlive extra is true.
		switch (requestCode) {
		case 4355:
			if (data != null && data.hasExtra("cityModel")) {
				CityModel model = (CityModel) data
						.getSerializableExtra("cityModel");
				boolean changeCity = data.getBooleanExtra("isAlive", false);
				if (model != null && changeCity) {
					refreshCity(model);
				}
			}
			break;
		}
	}

	/**
	 * With no history city, the located city is applied at once. A different id asks the user
	 * first, and the same id does nothing.
	 */
	final void shouldChangeCity(final CityModel model) {
		if (historyCityModel == null) {
			refreshCity(model);
		} else {
			if (model.id == historyCityModel.id) {
				// 无需切换
			} else {

				DialogUtils.createConfirmDialog(
						getActivity(),
						"提示",
						"定位为" + model.name + "，是否切换？",
						"切换",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								refreshCity(model);
							}
						}, "取消", null).show();
			}
		}
	}

	final void refreshCity(CityModel model) {
		if (model != null) {
			// isSyncing becomes true only when the applied city has the located city's id, and
			// false when there is no located city. The final cast means this fragment must live in
			// MainActivity.
			if (locationCityModel == null || model.id != locationCityModel.id) {
				AppState.getInstance().isSyncing = false;
			} else {
				AppState.getInstance().isSyncing = true;
			}
			city = model.getShort_name();
			cityId = model.id;
			titleBar.setTitleBarLeftTitle(city);
			String cityStr = model.toJson();
			AppSettings.getInstance().setHistoryCity(cityStr);
			LogUtils.info("cityJson = " + cityStr);
			((MainActivity) activity).refresh();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		cityObserver.removeObserver(activity);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		AppUtils.onPageStart("首页");
	}

	@Override
	public void onPause() {
		super.onPause();
		AppUtils.onPageEnd("首页");
	}

}
