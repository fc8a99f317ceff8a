/*
 * Sends only the span, in ms, to ServiceAudioProcessing under its own keys, minVal and maxVal,
 * with no music or sound options.
 */
package com.fenrevel.videoeditingkit.videotrimmer.activities;

import android.content.Intent;

import com.fenrevel.videoeditingkit.services.ServiceAudioProcessing;

/** Saves the span's sound as an audio file. */
public class ActivityTrimmerMp3 extends ActivityTrimmerBase {
	@Override
	protected Intent serviceIntent(long start, long end) {
		return new Intent(this, ServiceAudioProcessing.class).putExtra("minVal", start).putExtra("maxVal", end);
	}
}
