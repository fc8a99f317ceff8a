/*
 * Flips the chosen span with ServiceVideoFlip, encoding the kind of flip as a rotation value, and
 * passes the sound flag and any music.
 */
package com.fenrevel.videoeditingkit.videotrimmer.activities;

import android.content.Intent;
import android.os.Bundle;

import com.fenrevel.videoeditingkit.services.ServiceVideoFlip;

/** Mirrors the span left-right (service rotation 90) or turns it upside down (180). */
public class ActivityTrimmerFlip extends ActivityTrimmerBase {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Label order fixes the indices: 0 is Mirror left-right, 1 is Upside down; serviceIntent
		// relies on this order.
		showOptions(true, true, "Mirror left-right", "Upside down");
	}

	@Override
	protected Intent serviceIntent(long start, long end) {
		// Choice 0 sends 90; any other choice sends 180.
		return putMusic(new Intent(this, ServiceVideoFlip.class).putExtra("min", start).putExtra("max", end)
				.putExtra("rotation", getChoice() == 0 ? 90 : 180).putExtra("isOrignalSound", isOriginalSound()));
	}
}
