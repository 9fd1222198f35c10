package com.sytevia.customcontrols;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytevia.R;

/**
 * One page of the intro pager: the title and text at its position in the user_guide_titles and
 * user_guide_texts arrays. The host draws the page background.
 */
public class UserGuideFragmentStatic extends Fragment {
	static final String TAG = UserGuideFragmentStatic.class.getSimpleName();
	int position;

	public static UserGuideFragmentStatic newInstance(int position) {
		UserGuideFragmentStatic fragment = new UserGuideFragmentStatic();
		Bundle bundle = new Bundle();
		bundle.putInt("position", position);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		position = getArguments().getInt("position");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_guide_static, container, false);
		String[] titles = getResources().getStringArray(R.array.user_guide_titles);
		String[] texts = getResources().getStringArray(R.array.user_guide_texts);
		((TextView) view.findViewById(R.id.fragment_user_guide_static_title)).setText(titles[position]);
		((TextView) view.findViewById(R.id.fragment_user_guide_static_text)).setText(texts[position]);
		return view;
	}
}
