package com.fenrevel.videoeditingkit.videotrimmer.activities;

import android.content.Intent;

import com.fenrevel.videoeditingkit.services.ServiceVideoTrimMute;
import com.fenrevel.videoeditornew.AppFlags;

/** Trim (activityType 11) keeps the span with its sound; Mute (12) keeps it without. */
public class ActivityTrimmerTrimMute extends ActivityTrimmerBase {
	@Override
	protected Intent serviceIntent(long start, long end) {
		return new Intent(this, ServiceVideoTrimMute.class).putExtra("min", start).putExtra("max", end)
				.putExtra("isOrignalSound", AppFlags.activityType == 11);
	}
}
