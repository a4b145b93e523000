/*
 * Lets the user pick a residential address from a list. On open it locates the device and
 * reverse-geocodes nearby addresses; the search icon or the keyboard search action geocodes a
 * typed name instead. Both lookups run Geocoder on a new background thread and pass their list to
 * showAddress, which swaps it into addressList on the UI thread. The adapter and the row click
 * handler both read that same list, and tapping a row returns the address through chooseAddress.
 */
package cn.synelio.android.activity;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.synelio.android.R;
import cn.synelio.android.bean.AddressInfo;
import cn.synelio.android.util.LocationHelper;
import cn.synelio.android.util.LogUtils;
import cn.synelio.android.util.TipsToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 居住地址选择：列出当前位置附近的地址，也可按名称搜索地址。
 * 选中的地址以AddressInfo放在结果的"addressInfo"里返回；返回键不带结果。
 */
public class LiveAddressActivity extends BasicActivity {

	/**
	 * Upper bound on the number of addresses asked from Geocoder, used by both the nearby lookup
	 * and the name lookup.
	 */
	private static final int MAX_RESULTS = 10;

	private EditText edtSearch;
	private ListView lvAddress;
	private AddressAdapter adapter;
	/**
	 * Backing list for the adapter. It changes only inside showAddress on the UI thread, so row
	 * positions and this list stay in step.
	 */
	private List<AddressInfo> addressList = new ArrayList<AddressInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewById(R.layout.activity_live_addr);

		edtSearch = (EditText) findViewById(R.id.autotv_search);
		lvAddress = (ListView) findViewById(R.id.lv_near_addr);
		adapter = new AddressAdapter();
		lvAddress.setAdapter(adapter);

		// 网页传来的原地址放进搜索框
		AddressInfo oldAddress = (AddressInfo) getIntent().getSerializableExtra("addressInfo");
		if (oldAddress != null && !TextUtils.isEmpty(oldAddress.getAddress())) {
			edtSearch.setText(oldAddress.getAddress());
		}

		findViewById(R.id.iv_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action starts a lookup; returning false leaves other
				// actions to their default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});
		lvAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the same list the adapter draws from, so the tapped row is
				// the address that gets returned.
				chooseAddress(addressList.get(position));
			}
		});

		loadNearAddress();
	}

	@Override
	public String title() {
		return getString(R.string.select_live_address);
	}

	/**
	 * 定位后列出附近的地址
	 */
	private void loadNearAddress() {
		LocationHelper.getInstance(this).requestLocation(new LocationHelper.LocationListener() {
			@Override
			public void onGetLocation(final AddressInfo addressInfo) {
				// The location callback can arrive after the page has closed, and in that case
				// nothing is shown.
				if (isFinishing()) {
					return;
				}
				if (addressInfo == null) {
					TipsToast.showMessage(LiveAddressActivity.this, "定位失败，请输入地址搜索");
					return;
				}
				// Geocoder lookups block, so they run off the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						List<AddressInfo> result = new ArrayList<AddressInfo>();
						try {
							Geocoder geocoder = new Geocoder(LiveAddressActivity.this, Locale.CHINA);
							List<Address> addresses = geocoder.getFromLocation(addressInfo.getLatitude(),
									addressInfo.getLongitude(), MAX_RESULTS);
							result = toAddressInfos(addresses);
						} catch (Exception e) {
							LogUtils.error("附近地址获取失败：" + e.getMessage());
						}
						// When the lookup throws or finds nothing, the located address itself
						// becomes the only row, so the list is not empty after a successful fix.
						if (result.isEmpty()) {
							result.add(addressInfo);
						}
						showAddress(result, null);
					}
				}).start();
			}
		});
	}

	/**
	 * 按搜索框里的名称查找地址
	 */
	final void search() {
		final String name = edtSearch.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			TipsToast.showMessage(this, "请输入地址");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<AddressInfo> result = new ArrayList<AddressInfo>();
				try {
					Geocoder geocoder = new Geocoder(LiveAddressActivity.this, Locale.CHINA);
					result = toAddressInfos(geocoder.getFromLocationName(name, MAX_RESULTS));
				} catch (Exception e) {
					LogUtils.error("地址搜索失败：" + e.getMessage());
				}
				// A failed lookup also leaves the list empty, so an error and a lack of matches
				// show the same not-found toast, and the old rows are still cleared.
				showAddress(result, result.isEmpty() ? "没有找到该地址" : null);
			}
		}).start();
	}

	private void showAddress(final List<AddressInfo> result, final String emptyMessage) {
		// This method is called from background threads, so the list and the adapter are updated
		// on the UI thread. The isFinishing check skips a page that has already closed.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				addressList.clear();
				addressList.addAll(result);
				adapter.notifyDataSetChanged();
				if (emptyMessage != null) {
					TipsToast.showMessage(LiveAddressActivity.this, emptyMessage);
				}
			}
		});
	}

	final void chooseAddress(AddressInfo addressInfo) {
		Intent data = new Intent();
		data.putExtra("addressInfo", addressInfo);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * A null result from Geocoder becomes an empty list, which the callers rely on for their
	 * isEmpty checks.
	 */
	static List<AddressInfo> toAddressInfos(List<Address> addresses) {
		List<AddressInfo> list = new ArrayList<AddressInfo>();
		if (addresses == null) {
			return list;
		}
		for (Address address : addresses) {
			list.add(LocationHelper.toAddressInfo(address));
		}
		return list;
	}

	class AddressAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return addressList.size();
		}

		@Override
		public Object getItem(int position) {
			return addressList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(LiveAddressActivity.this).inflate(R.layout.live_address_near,
						parent, false);
			}
			AddressInfo info = addressList.get(position);
			TextView tvName = (TextView) convertView.findViewById(R.id.tv_auto_name);
			TextView tvAddress = (TextView) convertView.findViewById(R.id.tv_auto_address);
			tvName.setText(info.getAddress());
			tvAddress.setText(join(info.getProvince(), info.getCity(), info.getDistrict()));
			return convertView;
		}

		/**
		 * Joins the non-empty parts with no separator and skips any part already contained in the
		 * text so far. For example, province 北京市, city 北京市 and district 朝阳区 give 北京市朝阳区.
		 */
		private String join(String... parts) {
			StringBuilder sb = new StringBuilder();
			for (String part : parts) {
				// 直辖市的省和市相同，只显示一次
				if (!TextUtils.isEmpty(part) && sb.indexOf(part) < 0) {
					sb.append(part);
				}
			}
			return sb.toString();
		}
	}
}
