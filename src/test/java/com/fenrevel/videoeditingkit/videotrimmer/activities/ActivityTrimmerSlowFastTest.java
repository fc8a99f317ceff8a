package com.fenrevel.videoeditingkit.videotrimmer.activities;

import static org.junit.Assert.assertEquals;

import com.fenrevel.videoeditingkit.TestMedia;

import org.junit.Test;

import java.io.File;

public class ActivityTrimmerSlowFastTest extends EditorTestBase {
	/** Exports 0-2 s at the choice's speed and checks the length of picture and sound. */
	static void check(int activityType, int choice, String folder, long ms) throws Exception {
		File out = run(open(activityType, video(320, 240, GREY)), 0, 2000, choice, movies("SlowFastMotion/" + folder));
		assertEquals(ms, TestMedia.durationMs(out), 300);
		assertEquals(ms / 1000.0, TestMedia.audioSeconds(out), 0.3);
	}

	@Test
	public void slowHalfSpeedDoublesTheSpan() throws Exception {
		check(1, 0, "SlowMotion", 4000);
	}

	@Test
	public void fastDoubleSpeedHalvesTheSpan() throws Exception {
		check(2, 1, "FastMotion", 1000);
	}
}
