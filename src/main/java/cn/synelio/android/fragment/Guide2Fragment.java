/*
 * Shows the second static guide page by inflating fragment_guide2 with attachToRoot false, so the
 * host container attaches the view itself.
 */
package cn.synelio.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.synelio.android.R;

public class Guide2Fragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_guide2, container, false);
	}

}
