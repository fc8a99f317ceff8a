/*
 * Centres the span on a square of the chosen colour through ServiceVideoSquare mode 0, with the
 * sound flag and any music.
 */
package com.fenrevel.videoeditingkit.videotrimmer.activities;

import android.content.Intent;
import android.os.Bundle;

import com.fenrevel.videoeditingkit.services.ServiceVideoSquare;

/** Fits the span into a 540x540 square on a chosen background colour (service mode 0). */
public class ActivityTrimmerSquare extends ActivityTrimmerBase {
	/**
	 * One colour per label in onCreate, at the same index; a label added without a colour here
	 * makes the lookup throw.
	 */
	static final String[] COLORS = {"#000000", "#FFFFFF", "#FF0000", "#0000FF"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showOptions(true, true, "Black", "White", "Red", "Blue");
	}

	@Override
	protected Intent serviceIntent(long start, long end) {
		// Mode 0 keeps this apart from the resize editor's modes 1 and 2; the colour is sent as
		// its hex string.
		return putMusic(new Intent(this, ServiceVideoSquare.class).putExtra("min", start).putExtra("max", end)
				.putExtra("rotation", 0).putExtra("colorBack", COLORS[getChoice()])
				.putExtra("isOrignalSound", isOriginalSound()));
	}
}
