/*
 * Shows a city picker and sends the chosen city back to the caller through the activity result,
 * then finishes. onCreate builds the progress dialog and calls init, which runs initView,
 * initListener and initBDLocation in that order. initView asks CityDataHelper for the city list;
 * its callback fills aliveCityList and hotCityList, which the hot-city grid, the search box and
 * the letter indexer then read. The list has a header with the located-city button and the
 * hot-city grid, so every list position is one more than the matching adapter position.
 */
package cn.synelio.android.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.synelio.android.R;
import cn.synelio.android.adapter.CityListAdapter;
import cn.synelio.android.adapter.HotCityAdapter;
import cn.synelio.android.bean.AddressInfo;
import cn.synelio.android.bean.CityModel;
import cn.synelio.android.util.CityDataHelper;
import cn.synelio.android.util.LocationHelper;
import cn.synelio.android.util.LogUtils;
import cn.synelio.android.util.TipsToast;
import cn.synelio.android.view.CleanableEditText;
import cn.synelio.android.view.MultiGridView;
import cn.synelio.android.view.letterindexer.LettersIndexer;
import cn.synelio.android.view.letterindexer.PinyinComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 城市选择
 */
public class CityListActivity extends BasicActivity {

    /**
     * Stays null until the load callback delivers a non-null list; the search watcher checks for
     * null and empty before filtering.
     */
    List<CityModel> aliveCityList;
    /**
     * Holds the same CityModel objects as aliveCityList, narrowed to those with is_hot == 1.
     */
    List<CityModel> hotCityList;
    ListView mListView;
    CleanableEditText etSearch;
    Button btnLocation;
    LettersIndexer lettersIndexer;
    CityListAdapter aliveCityAdapter;
    ProgressDialog loadingDialog;

    /**
     * 索引Dialog
     */
    private TextView dialog;
    private HotCityAdapter hotCityAdapter;
    private PinyinComparator pinyinComparator;
    /**
     * Added as the list header, so list position 0 is the header and adapter item i sits at list
     * position i + 1.
     */
    private View header;
    private MultiGridView mGridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewById(R.layout.activity_city_list);
        pinyinComparator = new PinyinComparator();
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("加载中");
        init();
    }

    /**
     * initListener and initBDLocation use views that initView looks up, so initView must run first
     * or those fields are still null.
     */
    private void init() {
        initView();
        initListener();
        initBDLocation();
    }

    @SuppressLint("InflateParams")
    private void initView() {
        // Shown before the load starts and dismissed in the cityList callback on both success and
        // failure.
        loadingDialog.show();
        lettersIndexer = (LettersIndexer) findViewById(R.id.letters_indexer);
        dialog = (TextView) findViewById(R.id.dialog);
        etSearch = (CleanableEditText) findViewById(R.id.city_search_edt);
        mListView = (ListView) findViewById(R.id.city_all_lv);
        lettersIndexer.setTextView(dialog);// 设置字母索引控件显示区域
        header = getLayoutInflater().inflate(R.layout.city_list_header, null, false);
        mListView.addHeaderView(header);
        aliveCityAdapter = new CityListAdapter();
        mListView.setAdapter(aliveCityAdapter);

        // 定位位置
        btnLocation = (Button) header.findViewById(R.id.city_location_btn);
        btnLocation.setGravity(Gravity.CENTER);
        // 热门城市GridView
        mGridView = (MultiGridView) header.findViewById(R.id.city_hot_gv);
        mGridView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        hotCityAdapter = new HotCityAdapter();
        hotCityAdapter.setDatas(hotCityList);
        hotCityAdapter.setGridItemClickListener(new HotCityAdapter.GridItemClickListener() {
            @Override
            public void clickItem(int position) {
                // The index is read from the list most recently assigned to hotCityList, which the
                // load callback also sorts and hands to the adapter, so grid positions line up
                // with it.
                CityModel model = hotCityList.get(position);
                setResultCity(model, true);
            }
        });
        mGridView.setAdapter(hotCityAdapter);
        CityDataHelper.loadCityList(new CityDataHelper.CityCallback() {
            /**
             * 回调城市列表，如果列表不能加载则返回null
             */
            public void cityList(List<CityModel> cityList) {
                loadingDialog.dismiss();
                // A null list means loading failed; both city lists stay null, so search and
                // hot-city selection have no data.
                if (cityList == null) {
                    TipsToast.showMessage(CityListActivity.this, "获取城市数据失败，请检查网络");
                } else {
                    aliveCityList = cityList;
                    // getHotCityList also sets sortLetters on every city before either list is
                    // sorted and handed to its adapter.
                    hotCityList = getHotCityList(aliveCityList);
                    setHotCityAdapter(hotCityList);
                    setAliveCityAdapter(aliveCityList);
                }
            }

            @Override
            public void match(CityModel cityModel) {

            }
        });
    }

    private void initBDLocation() {
        // Without permission, no location is requested; the button shows the failure text and a
        // long toast is shown.
        if (LocationHelper.hasLocationPermission(mContext)) {
            LocationHelper.getInstance().requestLocation(new LocationHelper.LocationListener() {
                @Override
                public void onGetLocation(AddressInfo addressInfo) {
                    // A null addressInfo leaves the button text unchanged.
                    if (addressInfo != null) {
                        if (TextUtils.isEmpty(addressInfo.getCity())) {
                            btnLocation.setText("定位失败，请手动选择城市");
                        } else {
                            // The formatted name becomes the button text, and the button's click
                            // handler later passes that text to matchCity.
                            String text = CityDataHelper.formatCityName(addressInfo.getCity());
                            btnLocation.setText(text);
                        }
                    }
                }
            });
        } else {
            TipsToast.makeText(mContext, "橙果的定位权限已被禁用", Toast.LENGTH_LONG).show();
            btnLocation.setText("定位失败，请手动选择城市");
        }
    }

    /**
     * 获取热门城市
     */
    public List<CityModel> getHotCityList(List<CityModel> mCityList) {
        // Returns null for a null input, otherwise a new list; each city's sortLetters is changed
        // in place, including cities that are not hot.
        List<CityModel> dataList = null;
        if (mCityList != null) {
            dataList = new ArrayList<>();
            int size = mCityList.size();
            for (int i = 0; i < size; i++) {
                CityModel cityModel = mCityList.get(i);
                //设置该城市的排序字母
                cityModel.sortLetters = getSortLetterByPinyin(cityModel.short_pinyin);
                // 获取热门城市
                if (cityModel.is_hot == 1) {
                    dataList.add(cityModel);
                }
            }
        }
        return dataList;
    }

    /**
     * 设置全部城市数据
     */
    final void setAliveCityAdapter(List<CityModel> mList) {
        // The list is sorted in place. When it is aliveCityList, the field itself ends up sorted,
        // so clearing the search later restores the sorted order.
        if (mList != null && mList.size() != 0) {
            Collections.sort(mList, pinyinComparator);// 按照字母重新排序
        }
        aliveCityAdapter.setDatas(mList);
    }

    /**
     * 设置热门城市数据
     */
    final void setHotCityAdapter(List<CityModel> mList) {
        if (mList != null && mList.size() != 0) {
            Collections.sort(mList, pinyinComparator);// 按照字母重新排序
        }
        hotCityAdapter.setDatas(mList);
    }

    private void initListener() {
        etSearch.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
                // Typing does nothing until the cities have loaded.
                if (aliveCityList != null && aliveCityList.size() != 0) {
                    String keyword = etSearch.getText().toString();
                    if (keyword.length() > 0) {
                        // An empty result leaves the adapter showing whatever it held before.
                        List<CityModel> filterList = search(keyword);
                        if (filterList.size() != 0) {
                            aliveCityAdapter.setDatas(filterList);
                            // 将ListView滚动到搜索结果的顶端
                            mListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mListView.setSelection(1);
                                }
                            });
                        }
                    } else {
                        // An empty keyword restores the full list and scrolls back to the header.
                        aliveCityAdapter.setDatas(aliveCityList);
                        mListView.setSelection(0);
                    }
                }
            }
        });
        lettersIndexer
                .setOnTouchingLetterChangedListener(new LettersIndexer.OnTouchingLetterChangedListener() {
                    @Override
                    public void onTouchingLetterChanged(String s) {
                        // 该字母首次出现的位置
                        if (s.equals(lettersIndexer.getIndexLetters()[0])) {
                            mListView.setSelection(0);
                        }
                        // The section lookup returns an adapter position, so one is added to skip
                        // the header. For example, a first "B" city at adapter index 5 is selected
                        // at list position 6. A result of -1 leaves the scroll where it is.
                        int position = aliveCityAdapter.getPositionForSection(s.charAt(0));
                        if (position != -1) {
                            mListView.setSelection(position + 1);
                        }
                    }
                });
        btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current button text is used as the city name to match.
                if (LocationHelper.getInstance().isLocated()) {
                    // 定位地址可用，尝试将其匹配成已开通城市
                    CityDataHelper.matchCity(btnLocation.getText().toString(), new CityDataHelper.CityCallback() {
                        @Override
                        public void cityList(List<CityModel> cityList) {
                        }

                        @Override
                        public void match(CityModel cityModel) {
                            // A match with a non-empty short_name is returned as an alive city.
                            // Otherwise an empty CityModel is returned with isAlive false.
                            if (cityModel != null && !TextUtils.isEmpty(cityModel.short_name)) {
                                setResultCity(cityModel, true);
                            } else {
                                // 匹配失败，
                                CityModel mCityModel = new CityModel();
                                setResultCity(mCityModel, false);
                            }
                        }
                    });
                } else {
                    TipsToast.showMessage(mContext, "正在定位，请稍等...");
                }
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position,
                                    long id) {
                // Position 0 is the header and is ignored. getItemAtPosition takes the header
                // offset into account, so position maps straight to the city.
                if (position != 0) {
                    CityModel model = (CityModel) adapter.getItemAtPosition(position);
                    setResultCity(model, true);
                }
            }
        });
    }

    @Override
    public String title() {
        return "选择城市";
    }

    @Override
    public void onBackClick() {
        // The exit animation is set right after finish, so the screen leaves by sliding out to the
        // bottom.
        finish();
        // The 0 means the screen being returned to gets no enter animation.
        overridePendingTransition(0, R.anim.out_to_bottom);
    }

    /**
     * 取拼音首字母作为排序字母，不是A-Z则归类成#
     */
    private String getSortLetterByPinyin(String pinyin) {
        // A null or blank pinyin gives null. Otherwise the first character is upper-cased; for
        // example "bj" gives "B" and "1a" gives "#".
        String sortString = null;
        if (pinyin == null || "".equals(pinyin.trim())) {
            return sortString;
        }
        sortString = pinyin.trim().substring(0, 1).toUpperCase(Locale.CHINESE);
        if (!sortString.matches("[A-Z]")) {
            sortString = "#";
        }
        return sortString;
    }

    /**
     * 根据输入内容搜索城市
     */
    final List<CityModel> search(String key) {
        // Keeps only ASCII letters and the CJK range 4E00–9FA5, so "bj 2" becomes "bj". If nothing
        // is left, the key is empty and name.contains matches every city that has a name.
        key = key.replaceAll("[^a-zA-Z\\u4E00-\\u9FA5]", ""); // 正则去掉数字与字符
        LogUtils.info("关键字 = " + key);
        List<CityModel> list = new ArrayList<>();
        for (CityModel mCityModel : aliveCityList) {
            if (mCityModel.name == null) {
                continue;
            }
            // A city matches if its name contains the key, if its space-free pinyin or its
            // short_pinyin starts with the key, or if the key starts with its short_pinyin. For
            // example, the key "bjx" still matches a short_pinyin of "bj".
            if (mCityModel.name.contains(key)
                    || mCityModel.pinyin.replace(" ", "").toLowerCase(Locale.CHINESE)
                    .startsWith(key.toLowerCase(Locale.CHINESE))
                    || mCityModel.short_pinyin.toLowerCase(Locale.CHINESE)
                    .startsWith(key.toLowerCase(Locale.CHINESE))
                    || key.toLowerCase(Locale.CHINESE).startsWith(
                    mCityModel.short_pinyin.toLowerCase(Locale.CHINESE))) {
                // Duplicate entries are skipped using CityModel equality.
                if (!list.contains(mCityModel)) {
                    list.add(mCityModel);
                }
            }
        }
        return list;
    }

    /**
     * 点击城市返回截面
     *
     * @param isAlive   是否已经开通服务的城市
     */
    final void setResultCity(CityModel cityModel, boolean isAlive) {
        // The caller reads the extras "cityModel" and "isAlive" from a RESULT_OK result. Putting
        // the model in an Intent requires CityModel to be Parcelable or Serializable.
        Intent data = new Intent();
        data.putExtra("cityModel", cityModel);
        data.putExtra("isAlive", isAlive);
        setResult(RESULT_OK, data);
        LogUtils.info("选择城市：" + cityModel.toString());
        finish();
    }

}
