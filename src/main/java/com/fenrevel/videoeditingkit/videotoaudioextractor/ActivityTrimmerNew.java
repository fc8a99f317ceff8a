package com.fenrevel.videoeditingkit.videotoaudioextractor;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.SeekBar;

import com.fenrevel.videoeditingkit.R;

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

	/** The part's start and end are shown as they stand. */
	@Override
	public void onPrepared(MediaPlayer mp) {
		super.onPrepared(mp);
		VideoSegmentsDetails part = part();
		((SeekBar) findViewById(R.id.startSeekBar)).setProgress((int) part.getStartTime());
		((SeekBar) findViewById(R.id.endSeekBar)).setProgress((int) part.getEndTime());
	}

	private VideoSegmentsDetails part() {
		return AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(getIntent().getIntExtra("listIndex", 0));
	}

	@Override
	protected void onExport(long start, long end) {
		VideoSegmentsDetails part = part();
		part.setStartTime(start);
		part.setEndTime(end);
		setResult(RESULT_OK);
		finish();
	}
}
