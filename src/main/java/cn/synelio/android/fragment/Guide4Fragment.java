/*
 * Last guide page. Its start button opens MainActivity, marks the first run as done and closes the
 * guide. Resume and pause report the start and end of the same page name.
 */
package cn.synelio.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.synelio.android.R;
import cn.synelio.android.activity.GuideActivity;
import cn.synelio.android.activity.MainActivity;
import cn.synelio.android.util.AppUtils;
import cn.synelio.android.util.PrefsUtils;

public class Guide4Fragment extends Fragment implements View.OnClickListener {

	private Button enterHome;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_guide4, container, false);
		enterHome = (Button) v.findViewById(R.id.btn_start_app);
		enterHome.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		// The host is cast to GuideActivity, so this fragment must only be placed in that
		// activity. isFirstRun is cleared after MainActivity starts, and finish closes the guide
		// so Back does not return to it.
		GuideActivity ga = (GuideActivity) getActivity();
		AppUtils.start(ga, MainActivity.class);
		PrefsUtils.putBoolean(ga, "isFirstRun", false);
		AppUtils.onEvent(getActivity(), "first_Enter");
		ga.finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		AppUtils.onPageStart("引导页面");
	}

	@Override
	public void onPause() {
		super.onPause();
		AppUtils.onPageEnd("引导页面");
	}

}
