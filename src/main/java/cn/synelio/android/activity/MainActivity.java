/*
 * Hosts three web-backed pages in one container and switches between them by bottom bar taps or by
 * horizontal flings anywhere on screen. showFragment hides every page created so far, adds the
 * chosen page under its tag the first time it is needed, and shows it, all in one transaction.
 * currentIndex, currentFragment and currentButton are shared state that showFragment and setButton
 * keep in step. Back first steps back in the current page's web view, then needs a second press
 * within 2 seconds to exit. Receivers registered in onCreate are unregistered in onDestroy.
 */
package cn.synelio.android.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.synelio.android.ApiUrls;
import cn.synelio.android.R;
import cn.synelio.android.bean.RequestInfo;
import cn.synelio.android.fragment.BaseFragment;
import cn.synelio.android.fragment.HomeFragment;
import cn.synelio.android.fragment.MiFragment;
import cn.synelio.android.fragment.RecordFragment;
import cn.synelio.android.receiver.NetStateReceiver;
import cn.synelio.android.receiver.UpdateReceiver;
import cn.synelio.android.util.AppUtils;
import cn.synelio.android.util.LocationHelper;
import cn.synelio.android.util.LogUtils;
import cn.synelio.android.view.ImageTextView;
import cn.synelio.android.webView.MDDWebViewResponder;

/**
 * APP首页
 */
@SuppressLint("NewApi")
public class MainActivity extends FragmentActivity {

	private ImageTextView mBar1, mBar2, mBar3; 				// 底部栏
	/**
	 * Static, so other classes can read it without a reference; it is true only between onResume
	 * and onPause.
	 */
	public static boolean isForeground = false;				// 当前界面是否在前台
	private FragmentManager fragmentManager;  				// Fragment管理器
	private HomeFragment homeFragment;						// 首页Fragment
	private RecordFragment recordFragment;					// 全部兼职Fragment
	private MiFragment miFragment;							// 我的Fragment
	private NetStateReceiver netStateReceiver;
	private UpdateReceiver updateReceiver;
	private String[] tabTitles = {"首页", "全部兼职", "我的"};
	private int[] tabImages = {
			R.drawable.bar_1, R.drawable.bar_2, R.drawable.bar_3};
	/**
	 * Kept within 1..3 to match the cases in showFragment; it is a short so it can be passed
	 * straight to setBarEnableForIndex.
	 */
	short currentIndex = 1;		// 当前显示的项目序号。主要用来方便左右滑动的计算。
	private View view, currentButton;  
	private BaseFragment currentFragment = null;
	public Context mContext;
	public GestureDetector mainGestureDetector;				// 底部栏手势识别
	public RequestInfo requestInfo;
	/**
	 * Starts at 0, so the first Back press always differs from the current time by more than 2000
	 * ms and only shows the toast.
	 */
	private long backKeyEventLastTime = 0;	// 上一次屏幕按键事件的时间，用于程序退出
	
	/**
	 * 注册手势事件
	 */
	GestureDetector.OnGestureListener mainGestureListener = new GestureDetector.SimpleOnGestureListener() {
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Only horizontal distance counts and velocity is ignored. Example: touch down at
			// x=100 and lift at x=400 gives 300 > 250, so the previous tab is shown.
			if ((e2.getX() - e1.getX()) > 250) {
				// 由左向右滑动
				if (currentIndex <= 3 && currentIndex > 1) {
					currentIndex--;
					// A fling does not go through onClickListener, so the bar state has to be
					// updated separately here.
					showFragment(currentIndex);
					setBarEnableForIndex(currentIndex);
				}
				// The left-to-right fling is consumed even on tab 1, where nothing changes.
				return true;
			} else if ((e1.getX() - e2.getX()) > 250) {
				// 由右向左滑动
				if (currentIndex >= 1 && currentIndex < 3) {
					currentIndex++;
					showFragment(currentIndex);
					setBarEnableForIndex(currentIndex);
				}
			}
			// A right-to-left fling, or a short swipe, falls through to the default result.
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);					// 不显示标题栏
		view = getLayoutInflater().inflate(R.layout.activity_main, null);
		setContentView(view);
		mContext = this.getApplicationContext();
		fragmentManager = getSupportFragmentManager();
		// 恢复状态时找回已恢复的Fragment，避免重复添加
		homeFragment = (HomeFragment) fragmentManager.findFragmentByTag("home");
		recordFragment = (RecordFragment) fragmentManager.findFragmentByTag("record");
		miFragment = (MiFragment) fragmentManager.findFragmentByTag("mi");
		
		// 1 初始化底部导航栏
		initButtomBar();
		
		// 2 注册手势
		mainGestureDetector = new GestureDetector(this,
				mainGestureListener);
		
		// 3注册广播
		registReceiver();
		
	}

	/**
	 * 把触摸事件交给手势识别，再照常分发
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event before the child views, and its result is ignored so the
		// children still receive the touch.
		mainGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 初始化底部导航栏，并且设置监听事件。
	 */
	private void initButtomBar() {
		mBar1 = (ImageTextView) findViewById(R.id.buttom_bar1);
		mBar2 = (ImageTextView) findViewById(R.id.buttom_bar2);
		mBar3 = (ImageTextView) findViewById(R.id.buttom_bar3);

		mBar1.setText(tabTitles[0]);
		mBar2.setText(tabTitles[1]);
		mBar3.setText(tabTitles[2]);
		mBar1.setTextColor(getResources().getColor(R.color.main_tab_text_normal));
		mBar2.setTextColor(getResources().getColor(R.color.main_tab_text_normal));
		mBar3.setTextColor(getResources().getColor(R.color.main_tab_text_normal));
		mBar1.setImageResource(tabImages[0]);
		mBar2.setImageResource(tabImages[1]);
		mBar3.setImageResource(tabImages[2]);

		// 底部栏事件监听
		mBar1.setOnClickListener(onClickListener);
		mBar2.setOnClickListener(onClickListener);
		mBar3.setOnClickListener(onClickListener);
		// 设置默认被选择的按钮
		mBar1.performClick();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// 用于统计
		AppUtils.onResume(this);
		
		// 极光推送
		JPushInterface.onResume(this);
		isForeground = true;
		
	}

	/**
	 * 注册广播接收器
	 */
	private void registReceiver() {
		netStateReceiver = new NetStateReceiver();
		IntentFilter netFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered on the activity, so it is unregistered in onDestroy.
		registerReceiver(netStateReceiver, netFilter);
		
		// 版本更新器
		updateReceiver = new UpdateReceiver();
		IntentFilter updateFilter = new IntentFilter("update");
		registerReceiver(updateReceiver, updateFilter);
	}

	/**
	 * 显示不同的Fragment
	 */
	public void showFragment(int index) {
		// Everything is hidden first so that only one page is visible. An index outside 1..3
		// changes no field and shows the previous page again.
		FragmentTransaction fragTran = fragmentManager.beginTransaction();
		hideFragments(fragTran);
		switch (index) {
		case 1:
			if (homeFragment == null) {
				homeFragment = new HomeFragment();
				// Added only on first use; later calls only show the existing instance, so the
				// page keeps its state.
				fragTran.add(R.id.fl_content, homeFragment, "home");
			}
			currentIndex = 1;
			currentFragment = homeFragment;
			break;
		case 2:
			if (recordFragment == null) {
				recordFragment = new RecordFragment();
				fragTran.add(R.id.fl_content, recordFragment, "record");
			}
			currentIndex = 2;
			currentFragment = recordFragment;
			break;
		case 3:
			if (miFragment == null) {
				miFragment = new MiFragment();
				fragTran.add(R.id.fl_content, miFragment, "mi");
			}
			currentIndex = 3;
			currentFragment = miFragment;
			break;
		}
		fragTran.show(currentFragment);
		fragTran.commit();
	}

	/**
	 * 改变按钮的功能状态
	 * 
	 * @param button
	 *            即将要显示为enable=false的按钮
	 */
	final void setButton(View button) {
		// The ids are compared so that tapping the tab that is already current does not enable it
		// again. A disabled button ignores taps, so the current tab cannot be reselected.
		if (currentButton != null && currentButton.getId() != button.getId()) {
			currentButton.setEnabled(true);
			((ImageTextView) currentButton)
					.setTextColor(getResources().getColor(R.color.main_tab_text_normal));
		}
		button.setEnabled(false);
		((ImageTextView) button).setTextColor(getResources().getColor(R.color.main_tab_text_pressed));
		currentButton = button;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// 统计
		AppUtils.onPause(this);
		
		// 极光推送
		JPushInterface.onPause(this);
		isForeground = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (netStateReceiver != null) {
			unregisterReceiver(netStateReceiver);
		}
		if (updateReceiver != null) {
			unregisterReceiver(updateReceiver);
		}
		
	}

	/**
	 * Only pages already created are hidden; null fields are skipped.
	 */
	public void hideFragments(FragmentTransaction fragTran) {
		if (homeFragment != null) {
			fragTran.hide(homeFragment);
		}
		if (recordFragment != null) {
			fragTran.hide(recordFragment);
		}
		if (miFragment != null) {
			fragTran.hide(miFragment);
		}
	}
	
	/**
	 * 根据手势显示的Fragment设置此Fragment所属的底部BAR不可用点击
	 * */
	protected void setBarEnableForIndex(short index) {
		switch (index) {
		case 1:
			setButton(mBar1);
			break;
		case 2:
			setButton(mBar2);
			break;
		case 3:
			setButton(mBar3);
			break;
		}
	}

	/**
	 * 按当前城市刷新页面
	 * 
	 */
	public void refresh() {
		if (homeFragment != null) {
			// Both pages use the city chosen on the home fragment. History is cleared so Back cannot
			// return to pages from the old city. The mine fragment is not reloaded.
			homeFragment.url = ApiUrls.indexUrl(homeFragment.cityId);
			homeFragment.mddWebView.clearHistory();
			homeFragment.mddWebView.loadUrl(homeFragment.getUrl());
			LogUtils.info("更新url->1："+homeFragment.getUrl());
		}
		if (recordFragment != null) {
			// The record page takes its city from the home page, so both show the same city.
			recordFragment.cityId = homeFragment.cityId;
			recordFragment.url = ApiUrls.allJobUrl(homeFragment.cityId);
			recordFragment.mddWebView.clearHistory();
			recordFragment.mddWebView.loadUrl(recordFragment.getUrl());
			LogUtils.info("更新url->2："+recordFragment.getUrl());
		}
		
	}
	
	/**
	 * 底部栏点击监听事件
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		// The button state is updated first; an id outside the three tabs updates the button but
		// shows no page.
		public void onClick(View v) {
			setButton(v);
			switch (v.getId()) {
			case R.id.buttom_bar1:
				showFragment(1);
				break;
			case R.id.buttom_bar2:
				showFragment(2);
				break;
			case R.id.buttom_bar3:
				showFragment(3);
				break;
			}
		}
	};
	
	/**
	 * 监听屏幕的返回键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		// 动作：按下返回键
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			// The web view history is used up before the exit logic runs.
			if (currentFragment.mddWebView.canGoBack()) {
				currentFragment.mddWebView.goBack();
				return true;
			} 
			long t2 = System.currentTimeMillis();
			
			// 两次事件的时间间隔大于2秒
			if (t2 - backKeyEventLastTime > 2000) {
				backKeyEventLastTime = t2;
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				return true;
			}
			
			// 2次小于2秒退出系统
			LocationHelper.getInstance().stop();
			AppUtils.onKillProcess(this);
			this.finish();
			System.exit(0);
		}
		
		// Key-up events and keys other than Back get the default handling.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result is passed to the current page's web view, so the page that started the
		// request receives it.
		MDDWebViewResponder.bridgeCallBackWithActivityResult(requestCode, data, currentFragment.mddWebView);
	}
	
}
