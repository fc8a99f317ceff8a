package com.fenrevel.videoeditingkit.videotoaudioextractor;

import android.content.Intent;

import com.fenrevel.videoeditingkit.videotrimmer.activities.ActivityTrimmerBase;
import com.fenrevel.videoeditornew.AppFlags;

/**
 * The shared editor for one part of the list (extras videouripath, editMode, listIndex; the list's
 * edit always opens it in edit mode): export sets the part's start and end (ms) and returns
 * RESULT_OK to the list screen. It starts no service.
 */
public class ActivityTrimmerNew extends ActivityTrimmerBase {
	@Override
	protected Intent serviceIntent(long start, long end) {
		return null;
	}

	@Override
	protected void onExport(long start, long end) {
		VideoSegmentsDetails part = AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(getIntent().getIntExtra("listIndex", 0));
		part.setStartTime(start);
		part.setEndTime(end);
		setResult(RESULT_OK);
		finish();
	}
}
