/*
 * Lays a chosen music track under the span by sending ServiceVideoAddAudio the span, the
 * keep-original-sound flag and the music's path and start.
 */
package com.fenrevel.videoeditingkit.videotrimmer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.fenrevel.videoeditingkit.services.ServiceVideoAddAudio;

/** Lays chosen music, from a chosen position, under the span. The music is required. */
public class ActivityTrimmerAddAudio extends ActivityTrimmerBase {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shows the original-sound check and the music picker, with no labelled choices.
		showOptions(true, true);
	}

	@Override
	protected Intent serviceIntent(long start, long end) {
		// Returning null makes onExport stop before it sets any flag or starts a service, so the
		// editor stays open for a retry.
		if (musicPath == null) {
			Toast.makeText(this, "Please choose the music first.", Toast.LENGTH_LONG).show();
			return null;
		}
		return putMusic(new Intent(this, ServiceVideoAddAudio.class).putExtra("min", start).putExtra("max", end)
				.putExtra("isOrignalSound", isOriginalSound()));
	}
}
