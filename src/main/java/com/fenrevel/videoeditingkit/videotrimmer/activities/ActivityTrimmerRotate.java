/*
 * Rotates the span clockwise with ServiceVideoRotate and passes the sound flag and any music.
 */
package com.fenrevel.videoeditingkit.videotrimmer.activities;

import android.content.Intent;
import android.os.Bundle;

import com.fenrevel.videoeditingkit.services.ServiceVideoRotate;

/** Turns the span clockwise by 90, 180 or 270 degrees. */
public class ActivityTrimmerRotate extends ActivityTrimmerBase {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Indices 0, 1 and 2 stand for 90°, 180° and 270°.
		showOptions(true, true, "90°", "180°", "270°");
	}

	@Override
	protected Intent serviceIntent(long start, long end) {
		// 90 * (getChoice()+1): choice 0 gives 90, 1 gives 180, 2 gives 270.
		return putMusic(new Intent(this, ServiceVideoRotate.class).putExtra("min", start).putExtra("max", end)
				.putExtra("rotation", 90 * (getChoice() + 1)).putExtra("isOrignalSound", isOriginalSound()));
	}
}
