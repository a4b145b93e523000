/*
 * Shows four guide pages that the user swipes through, with no title bar. onCreate fills a
 * fragment array and gives a ViewPager an adapter whose getItem and getCount read that array, so
 * both the page order and the page count come from the array.
 */
package cn.synelio.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;

import cn.synelio.android.R;
import cn.synelio.android.fragment.Guide1Fragment;
import cn.synelio.android.fragment.Guide2Fragment;
import cn.synelio.android.fragment.Guide3Fragment;
import cn.synelio.android.fragment.Guide4Fragment;

/**
 * 引导页：四个页面左右滑动，最后一页的按钮进入首页
 */
public class GuideActivity extends FragmentActivity {

	private ViewPager viewPager;
	private Fragment[] guides;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this call comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		guides = new Fragment[] { new Guide1Fragment(), new Guide2Fragment(),
				new Guide3Fragment(), new Guide4Fragment() };
		viewPager = (ViewPager) findViewById(R.id.guide_viewpager);
		viewPager.setAdapter(new GuidePagerAdapter(getSupportFragmentManager()));
	}

	private class GuidePagerAdapter extends FragmentPagerAdapter {

		public GuidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The pager asks only for positions below getCount(), so the index always falls inside
			// the array.
			return guides[position];
		}

		@Override
		public int getCount() {
			return guides.length;
		}
	}
}
