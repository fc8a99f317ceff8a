/*
 * Changes the span's speed with ServiceVideoSlowFast; the vidType extra decides which pair of
 * speeds is offered.
 */
package com.fenrevel.videoeditingkit.videotrimmer.activities;

import android.content.Intent;
import android.os.Bundle;

import com.fenrevel.videoeditingkit.services.ServiceVideoSlowFast;

/** Slow motion (extra vidType "slow": speed below 1) or fast motion ("fast": above 1). */
public class ActivityTrimmerSlowFast extends ActivityTrimmerBase {
	/**
	 * One speed factor per label, in the same order as the labels; set in onCreate before any
	 * export can read it.
	 */
	double[] speeds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any vidType other than "fast", including a missing one, gives the slow pair.
		if ("fast".equals(getIntent().getStringExtra("vidType"))) {
			speeds = new double[]{1.5, 2.0};
			showOptions(true, true, "1.5x", "2x");
		} else {
			speeds = new double[]{0.5, 0.75};
			showOptions(true, true, "0.5x", "0.75x");
		}
	}

	@Override
	protected Intent serviceIntent(long start, long end) {
		// Looks up the chosen label's factor, e.g. fast mode with 2x chosen sends 2.0.
		return putMusic(new Intent(this, ServiceVideoSlowFast.class).putExtra("min", start).putExtra("max", end)
				.putExtra("speedValue", speeds[getChoice()]).putExtra("isOrignalSound", isOriginalSound()));
	}
}
