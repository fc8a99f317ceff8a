/*
 * Reverses the span with ServiceVideoReverse. Before building the intent it reads the source's
 * rotation metadata, so the service receives the orientation together with the span, sound flag
 * and any music.
 */
package com.fenrevel.videoeditingkit.videotrimmer.activities;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import com.fenrevel.videoeditingkit.services.ServiceVideoReverse;

/** Plays the span backwards. */
public class ActivityTrimmerReverse extends ActivityTrimmerBase {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showOptions(true, true);
	}

	@Override
	protected Intent serviceIntent(long start, long end) {
		// Stays 0 when the file cannot be read or has no rotation entry; parseInt of a missing
		// (null) value throws and is caught below.
		int orientation = 0;
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(videoPath);
			// The metadata gives the rotation in degrees, e.g. 90 or 270.
			orientation = Integer.parseInt(retriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
			retriever.release();
		} catch (Exception e) {
		}
		// This service has its own keys: isOriginal, and startTime where the original sound starts.
		return putMusic(new Intent(this, ServiceVideoReverse.class).putExtra("min", start).putExtra("max", end)
				.putExtra("isOriginal", isOriginalSound()).putExtra("startTime", start)
				.putExtra("orientation", orientation));
	}
}
