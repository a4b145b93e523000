/*
 * Tests choosing a city: the splash locating the device and home offering a switch, the city list
 * screen loading from /v1/district and then searching, sorting, indexing and returning a pick,
 * plus short-name derivation, matching and a failed load. Location is faked with Robolectric
 * shadows: permission is granted, GPS is enabled, a fix is set or delivered later, and the
 * geocoder's reply is set on LocationHelper's private geocoder field. Cities are handled as
 * CityModel JSON stored in AppSettings. Assertions read back the saved history and location cities
 * and the URLs last loaded in the home and record fragments' web views. The ids asserted are those
 * the backend's district data gives.
 */
package cn.synelio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.alibaba.fastjson.JSON;

import cn.synelio.android.activity.CityListActivity;
import cn.synelio.android.activity.MainActivity;
import cn.synelio.android.activity.SplashActivity;
import cn.synelio.android.bean.CityModel;
import cn.synelio.android.fragment.BaseFragment;
import cn.synelio.android.util.AppSettings;
import cn.synelio.android.util.CityDataHelper;
import cn.synelio.android.util.LocationHelper;
import cn.synelio.android.view.letterindexer.LettersIndexer;
import cn.synelio.android.view.letterindexer.PinyinComparator;

public class CityTest extends AppTestCase {

	/**
	 * Looks only at fields declared on the object's own class, not inherited ones; reflective
	 * failures are rethrown unchecked.
	 */
	private static Object get(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static LocationManager lm() {
		return (LocationManager) MDDApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The device is on, allowed and placed in that city; with last, its last known fix, else one to come. */
	private static Location locateIn(String city, boolean last) {
		shadowOf(MDDApplication.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(lm()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// The coordinates never decide the city; the locality comes from the geocoder reply set
		// below.
		fix.setLatitude(39.9);
		fix.setLongitude(116.4);
		fix.setTime(System.currentTimeMillis());
		// When last is false, no fix is known yet; the caller delivers the returned fix later with
		// simulateLocation.
		if (last) {
			shadowOf(lm()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		}
		Address address = new Address(Locale.CHINA);
		address.setLocality(city);
		// Reads the geocoder from the LocationHelper instance that setUpApp creates, so this must
		// run after setup. Any fix then resolves to the given locality.
		shadowOf((android.location.Geocoder) get(LocationHelper.getInstance(), "geocoder")).setFromLocation(Arrays.asList(address));
		return fix;
	}

	/**
	 * For example, city(9, "上海") gives id 9, name 上海市 and short_name 上海.
	 */
	private static String city(int id, String shortName) {
		CityModel m = new CityModel();
		m.id = id;
		m.name = shortName + "市";
		m.short_name = shortName;
		return m.toJson();
	}

	private static MainActivity main() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Clicks the second tab and then the first, so the second tab has been shown once and the
		// home tab is selected again before the checks.
		main.findViewById(R.id.buttom_bar2).performClick();
		main.findViewById(R.id.buttom_bar1).performClick();
		idle();
		return main;
	}

	private static String cityButton(MainActivity main) {
		return ((TextView) home(main).titleBar.findViewById(R.id.title_btn_left)).getText().toString();
	}

	private static BaseFragment home(MainActivity main) {
		return (BaseFragment) get(main, "homeFragment");
	}

	/**
	 * fragment names a private field of MainActivity, such as homeFragment or recordFragment.
	 */
	private static String loaded(MainActivity main, String fragment) {
		return shadowOf(((BaseFragment) get(main, fragment)).mddWebView).getLastLoadedUrl();
	}

	private static CityListActivity cityList() {
		return Robolectric.buildActivity(CityListActivity.class).setup().get();
	}

	private static List<String> shown(CityListActivity screen) {
		ListView lv = (ListView) screen.findViewById(R.id.city_all_lv);
		List<String> names = new ArrayList<>();
		// Starts at position 1: position 0 is not a city row. The pick at position 1 and the
		// header views read at i + 1 below both rely on this.
		for (int i = 1; i < lv.getCount(); i++) {
			names.add(((CityModel) lv.getItemAtPosition(i)).short_name);
		}
		return names;
	}

	private static void search(CityListActivity screen, String key) {
		((TextView) screen.findViewById(R.id.city_search_edt)).setText(key);
		// Setting the text starts the filter; idling runs whatever it posted before the caller
		// reads the list.
		idle();
	}

	private static Dialog switchDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only a showing dialog that has the custom message view counts, so a spinner or sheet on
		// top gives null.
		return d != null && d.isShowing() && d.findViewById(R.id.customdialog_message) != null ? d : null;
	}

	@Test
	public void splashLocatesTheDeviceAndHomeOffersTheSwitch() {
		AppSettings.getInstance().setHistoryCity(city(9, "上海"));
		MainActivity main = main();
		// History city 9 is what home shows before any location is known.
		assertEquals("上海", cityButton(main));
		locateIn("北京市", true);
		Robolectric.buildActivity(SplashActivity.class).setup();
		// Building the splash starts location; the geocoder reply comes back off the main thread,
		// so the test waits for the dialog rather than idling once.
		waitFor("the switch dialog", () -> switchDialog() != null);
		Dialog dialog = switchDialog();
		assertEquals("定位为北京市，是否切换？", ((TextView) dialog.findViewById(R.id.customdialog_message)).getText().toString());
		// While the dialog is open, the located city (id 3) is saved as the location city but the
		// history city is still 9; only confirming replaces the history.
		assertEquals(3, JSON.parseObject(AppSettings.getInstance().getLocationCity(), CityModel.class).id);
		assertEquals(9, JSON.parseObject(AppSettings.getInstance().historyCity, CityModel.class).id);
		dialog.findViewById(R.id.customdialog_confirm_btn).performClick();
		idle();
		assertEquals("北京", cityButton(main));
		assertEquals(3, JSON.parseObject(AppSettings.getInstance().historyCity, CityModel.class).id);
		// After confirming, both fragments reload with the new id and no extra parameter.
		assertEquals(ApiUrls.indexUrl(3), loaded(main, "homeFragment"));
		assertEquals(ApiUrls.allJobUrl(3), loaded(main, "recordFragment"));
	}

	@Test
	public void locatedCityAfterTheMainScreenIsMadeAgainAsksOnce() {
		AppSettings.getInstance().setHistoryCity(city(9, "上海"));
		// A first main screen is created and destroyed before the live one. The single shown
		// dialog proves the destroyed screen does not ask as well.
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		MainActivity main = main();
		locateIn("北京市", true);
		Robolectric.buildActivity(SplashActivity.class).setup();
		waitFor("the switch dialog", () -> switchDialog() != null);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		switchDialog().findViewById(R.id.customdialog_confirm_btn).performClick();
		idle();
		assertEquals("北京", cityButton(main));
	}

	@Test
	public void homeSwitchesAtOnceWithoutSavedCityAndWarnsWhenLocationIsOff() {
		// With both providers off, no fix can come; the only city known is the stored location
		// city.
		shadowOf(lm()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		AppSettings.getInstance().setLocationCity(city(22, "天津"));
		MainActivity main = main();
		// Without a saved history city, home takes the location city at once: no dialog appears,
		// and the city is written as history.
		assertNull(switchDialog());
		assertEquals("天津", cityButton(main));
		assertEquals(22, JSON.parseObject(AppSettings.getInstance().historyCity, CityModel.class).id);
		assertEquals(ApiUrls.indexUrl(22), loaded(main, "homeFragment"));
		assertTrue(ShadowToast.showedToast("您已经禁用了定位服务，请到设置，位置信息，授权管理处打开"));
	}

	@Test
	public void cityListLoadsSearchesAndReturnsThePickedCity() {
		MainActivity main = main();
		main.findViewById(R.id.title_btn_left).performClick();
		Intent request = shadowOf(main).getNextStartedActivity();
		assertEquals(CityListActivity.class.getName(), request.getComponent().getClassName());
		CityListActivity screen = Robolectric.buildActivity(CityListActivity.class, request).setup().get();
		assertEquals("选择城市", ((TextView) screen.findViewById(R.id.title_txt)).getText().toString());
		waitFor("the cities", () -> shown(screen).size() > 0);
		// The list request must send a filter limiting districts to the city level.
		assertEquals("[[\"=\",\"level\",\"city\"]]", server.last("/v1/district").field("filters"));
		assertEquals(14, shown(screen).size());
		android.widget.GridView hot = (android.widget.GridView) screen.findViewById(R.id.city_hot_gv);
		assertEquals(6, hot.getAdapter().getCount());
		search(screen, "广");
		assertEquals(Arrays.asList("广州"), shown(screen));
		ListView lv = (ListView) screen.findViewById(R.id.city_all_lv);
		// Position 1 is the first city row, here the single match 广州; picking it finishes the
		// screen with RESULT_OK.
		lv.performItemClick(null, 1, 1);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The result is handed back by hand, since Robolectric does not deliver it between the two
		// activities.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		idle();
		assertEquals("广州", cityButton(main));
		// A city picked from the list loads with &noMatch=1 appended, unlike the switch made from
		// the dialog.
		assertEquals(ApiUrls.indexUrl(289) + "&noMatch=1", loaded(main, "homeFragment"));
		assertEquals(ApiUrls.allJobUrl(289) + "&noMatch=1", loaded(main, "recordFragment"));
	}

	@Test
	public void shortNamesAndMatching() {
		// Short names drop the administrative suffix: 市, 特别行政区, 自治州 and 地区 in these four cases.
		assertEquals("北京", CityDataHelper.getShortName("北京市"));
		assertEquals("香港", CityDataHelper.getShortName("香港特别行政区"));
		assertEquals("延边朝鲜族", CityDataHelper.getShortName("延边朝鲜族自治州"));
		assertEquals("阿里", CityDataHelper.getShortName("阿里地区"));
		int asked = server.received("/v1/district").size();
		List<CityModel> matched = new ArrayList<>();
		CityDataHelper.CityCallback cb = new CityDataHelper.CityCallback() {
			public void cityList(List<CityModel> list) {
			}

			public void match(CityModel m) {
				matched.add(m);
			}
		};
		CityDataHelper.matchCity("上海市", cb);
		// The first match has no stored list yet, so it fetches one from the backend and also
		// saves it in AppSettings.
		waitFor("a match", () -> matched.size() == 1);
		assertEquals(9, matched.get(0).id);
		assertTrue(AppSettings.getInstance().getCityList().contains("杭州"));
		// These two calls are answered from the stored list: idling alone delivers them, and only
		// one district request is made in the whole test. 拉萨市 is not in the list and matches null,
		// while 上海 without 市 still matches id 9.
		CityDataHelper.matchCity("拉萨市", cb);
		CityDataHelper.matchCity("上海", cb);
		idle();
		assertEquals(3, matched.size());
		assertNull(matched.get(1));
		assertEquals(9, matched.get(2).id);
		assertEquals(asked + 1, server.received("/v1/district").size());
	}

	@Test
	public void locationButtonPicksTheLocatedCityOnlyWhenOpened() {
		// No last known fix is set, so the button has to ask for updates; the fix is simulated
		// after the click.
		Location fix = locateIn("成都市", false);
		CityListActivity screen = cityList();
		TextView button = (TextView) screen.findViewById(R.id.city_location_btn);
		button.performClick();
		assertTrue(ShadowToast.showedToast("正在定位，请稍等..."));
		shadowOf(lm()).simulateLocation(fix);
		waitFor("the located city", () -> "成都".equals(button.getText().toString()));
		button.performClick();
		waitFor("the pick", screen::isFinishing);
		Intent result = shadowOf(screen).getResultIntent();
		// A pick made after locating on demand carries isAlive true.
		assertEquals(385, ((CityModel) result.getSerializableExtra("cityModel")).id);
		assertTrue(result.getBooleanExtra("isAlive", false));

		// This time a last known fix exists, so the button fills in without a click, and the pick
		// carries isAlive false.
		locateIn("拉萨市", true);
		CityListActivity other = cityList();
		TextView button2 = (TextView) other.findViewById(R.id.city_location_btn);
		waitFor("the located city", () -> "拉萨".equals(button2.getText().toString()));
		button2.performClick();
		waitFor("the pick", other::isFinishing);
		assertFalse(shadowOf(other).getResultIntent().getBooleanExtra("isAlive", true));
	}

	@Test
	public void sortPutsLettersInOrderAndNonLettersLast() {
		AppSettings.getInstance().setCityList("[{\"id\":1,\"name\":\"一号\",\"short_name\":\"一号\",\"pinyin\":\"1 hao\",\"short_pinyin\":\"1h\"},"
				+ "{\"id\":2,\"name\":\"上海市\",\"short_name\":\"上海\",\"pinyin\":\"shang hai\",\"short_pinyin\":\"sh\"},"
				+ "{\"id\":3,\"name\":\"北京市\",\"short_name\":\"北京\",\"pinyin\":\"bei jing\",\"short_pinyin\":\"bj\"},"
				+ "{\"id\":4,\"name\":\"包头市\",\"short_name\":\"包头\",\"pinyin\":\"bao tou\",\"short_pinyin\":\"bt\"}]");
		// The stored list is used as is: the request count below must stay unchanged.
		int asked = server.received("/v1/district").size();
		CityListActivity screen = cityList();
		idle();
		// 北京 stays ahead of 包头 although bao comes before bei, so within one letter the order is
		// not by full pinyin. The digit-led 一号 comes last.
		assertEquals(Arrays.asList("北京", "包头", "上海", "一号"), shown(screen));
		assertEquals(asked, server.received("/v1/district").size());
		ListView lv = (ListView) screen.findViewById(R.id.city_all_lv);
		String[] headers = new String[4];
		for (int i = 0; i < 4; i++) {
			TextView letter = (TextView) lv.getAdapter().getView(i + 1, null, lv).findViewById(R.id.city_letter);
			// A letter header is shown only on the first row of its group; hidden headers are
			// recorded as null. That gives B, then none for 包头, S, and # for the non-letter row.
			headers[i] = letter.getVisibility() == android.view.View.VISIBLE ? letter.getText().toString() : null;
		}
		assertEquals(Arrays.asList("B", null, "S", "#"), Arrays.asList(headers));

		// equal marks, and cities without a letter, give one order whichever way they are compared
		String[] letters = { "@", "@", "B", "#", "#", null, "" };
		PinyinComparator order = new PinyinComparator();
		for (String x : letters) {
			for (String y : letters) {
				CityModel a = new CityModel(), b = new CityModel();
				a.sortLetters = x;
				b.sortLetters = y;
				// Checks all 49 ordered pairs, including null and empty marks: swapping the
				// arguments must flip the sign of the result, with zero staying zero.
				assertEquals(x + " " + y, Integer.signum(order.compare(a, b)), -Integer.signum(order.compare(b, a)));
			}
		}
	}

	@Test
	public void searchByInitialsPinyinAndNameAndEmptyRestores() {
		CityListActivity screen = cityList();
		waitFor("the cities", () -> shown(screen).size() == 14);
		search(screen, "hz");
		// hz matches by pinyin initials, chongqing by full pinyin, and c by the first initial,
		// giving three cities in list order.
		assertEquals(Arrays.asList("杭州"), shown(screen));
		search(screen, "chongqing");
		assertEquals(Arrays.asList("重庆"), shown(screen));
		search(screen, "c");
		assertEquals(Arrays.asList("成都", "重庆", "长沙"), shown(screen));
		search(screen, "");
		assertEquals(14, shown(screen).size());
		View bar = screen.findViewById(R.id.letters_indexer);
		// Aims at the middle of G's slot, taking the bar as 27 equal slots over its height. If G
		// were at index 7, y = height × 7.5 / 27.
		float y = bar.getHeight() * (Arrays.asList(((LettersIndexer) bar).getIndexLetters()).indexOf("G") + 0.5f) / 27;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		idle();
		ListView lv = (ListView) screen.findViewById(R.id.city_all_lv);
		// Touching the letter scrolls the list so that the first city under G is the first visible
		// row.
		assertEquals("广州", ((CityModel) lv.getItemAtPosition(lv.getFirstVisiblePosition())).short_name);
	}

	@Test
	public void failedLoadShowsTheNetworkMessage() {
		// Only the next district request fails, with status 500; later tests in the run get normal
		// replies.
		server.failNext("/v1/district", 500);
		CityListActivity screen = cityList();
		waitFor("the failure", () -> ShadowToast.showedToast("获取城市数据失败，请检查网络"));
		assertEquals(0, shown(screen).size());
		// A failed load saves no city list, so the next screen will ask again.
		assertNull(AppSettings.getInstance().getCityList());
		screen.findViewById(R.id.title_btn_left).performClick();
		assertTrue(screen.isFinishing());
		// Closing with the back button must use the out_to_bottom exit animation.
		assertEquals(R.anim.out_to_bottom, shadowOf(screen).getPendingTransitionExitAnimationResourceId());
	}
}
