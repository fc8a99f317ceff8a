/*
 * Builds each main-screen page as a scrolling column of buttons, with page 0 holding ids 1 to 12
 * and any other page holding ids 13 to 21, each labelled LABELS[id - 1]. A tap first records the
 * id's AppFlags.activityType when TYPES has one for it. It then asks the hosting MainActivity
 * whether permissions are granted: if so the id opens at once, otherwise it is parked in
 * MainActivity.actOpenVal and the permission request starts. The fragment must sit in a
 * MainActivity, since open casts getActivity() to it.
 */
package com.fenrevel.videoeditingkit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.fenrevel.videoeditornew.AppFlags;

/** One page of the main screen: a button for each openActivity id of that page. */
public class TabFragment extends Fragment {
	/**
	 * Indexed by id - 1, so the labels must stay in id order, e.g. id 13 reads LABELS[12], "Trim".
	 */
	private static final String[] LABELS = { "Slow motion", "Fast motion", "Rotate", "Flip",
			"Video to MP3", "Grab frame", "Add audio", "Reverse", "My slow/fast videos",
			"My rotate/flip videos", "My audios and images", "My reverse/add-audio videos", "Trim",
			"Mute", "Square", "Resize", "Merge videos", "Audio from videos", "My trim/mute videos",
			"My merged videos/audios", "My resize/square videos" };
	/** AppFlags.activityType each id sets, by id - 1; 0 for the creations screens, which set none. */
	private static final int[] TYPES = { 1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0, 0, 11, 12, 13, 14, 15,
			16, 0, 0, 0 };

	/**
	 * The page travels in the arguments Bundle under "page", which onCreateView reads back.
	 */
	public static TabFragment newInstance(int page) {
		TabFragment fragment = new TabFragment();
		Bundle args = new Bundle();
		args.putInt("page", page);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int page = getArguments().getInt("page");
		LinearLayout list = new LinearLayout(getActivity());
		list.setOrientation(LinearLayout.VERTICAL);
		// Page 0 runs ids 1 to 12 and every other value runs 13 to 21, e.g. page 1 gives nine
		// buttons.
		for (int activityId = page == 0 ? 1 : 13; activityId <= (page == 0 ? 12 : 21); activityId++) {
			// A final copy per pass, so each listener opens its own id and not the loop's last
			// value.
			final int id = activityId;
			Button button = new Button(getActivity());
			button.setText(LABELS[id - 1]);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					open(id);
				}
			});
			list.addView(button);
		}
		ScrollView scroll = new ScrollView(getActivity());
		scroll.addView(list);
		return scroll;
	}

	private void open(int activityId) {
		// A 0 entry leaves AppFlags.activityType as it was, e.g. opening id 9 keeps the type of
		// the last tool opened.
		if (TYPES[activityId - 1] != 0) {
			AppFlags.activityType = TYPES[activityId - 1];
		}
		MainActivity main = (MainActivity) getActivity();
		if (main.CheckingPermissionIsEnabledOrNot()) {
			main.openActivity(activityId);
		} else {
			MainActivity.actOpenVal = activityId;
			main.RequestMultiplePermission();
		}
	}
}
