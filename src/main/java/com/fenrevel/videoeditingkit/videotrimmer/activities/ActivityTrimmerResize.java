/*
 * Resizes the span with ServiceVideoSquare, sending a mode number together with the sound flag and
 * any music.
 */
package com.fenrevel.videoeditingkit.videotrimmer.activities;

import android.content.Intent;
import android.os.Bundle;

import com.fenrevel.videoeditingkit.services.ServiceVideoSquare;

/** Resizes the span to 540x540 with ServiceVideoSquare: crop the middle (mode 1) or stretch (2). */
public class ActivityTrimmerResize extends ActivityTrimmerBase {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Crop becomes index 0 and Stretch index 1.
		showOptions(true, true, "Crop", "Stretch");
	}

	@Override
	protected Intent serviceIntent(long start, long end) {
		// getChoice()+1 maps Crop to mode 1 and Stretch to 2, which leaves mode 0 to the
		// square-on-colour editor that uses the same service.
		return putMusic(new Intent(this, ServiceVideoSquare.class).putExtra("min", start).putExtra("max", end)
				.putExtra("rotation", getChoice() + 1).putExtra("isOrignalSound", isOriginalSound()));
	}
}
