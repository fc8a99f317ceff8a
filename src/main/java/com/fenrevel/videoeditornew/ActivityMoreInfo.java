/*
 * Shows the app's name and version in one padded TextView built in code, with no layout file.
 */
package com.fenrevel.videoeditornew;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.fenrevel.videoeditingkit.BuildConfig;
import com.fenrevel.videoeditingkit.R;

/** The info screen: the app's name and version. */
public class ActivityMoreInfo extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView info = new TextView(this);
		// Padding is in pixels, not dp, so it looks smaller on denser screens.
		info.setPadding(32, 32, 32, 32);
		// VERSION_NAME comes from the build's generated BuildConfig.
		info.setText(getString(R.string.app_name) + "\nVersion " + BuildConfig.VERSION_NAME);
		setContentView(info);
	}
}
