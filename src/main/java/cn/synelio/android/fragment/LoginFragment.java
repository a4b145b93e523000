/*
 * Inflates fragment_common with no further setup. Unlike BaseFragment, it extends the platform
 * Fragment and wires up no title bar or web view.
 */
package cn.synelio.android.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.synelio.android.R;

@SuppressWarnings("deprecation")
public class LoginFragment extends Fragment {
	public LoginFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_common, container, false);
	}

}
