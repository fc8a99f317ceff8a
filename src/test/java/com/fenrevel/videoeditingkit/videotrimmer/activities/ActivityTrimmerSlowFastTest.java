/*
 * Exports 0-2 s of a grey 320x240 clip through the editors opened with 1 (SlowMotion) and 2
 * (FastMotion), and checks that picture and sound lengths follow the speed, that chosen music
 * supplies the sound, and that exports that cannot record end with the cancel notice.
 */
package com.fenrevel.videoeditingkit.videotrimmer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.fenrevel.videoeditingkit.TestMedia;

import org.junit.Test;

import java.io.File;

public class ActivityTrimmerSlowFastTest extends EditorTestBase {
	/** Exports 0-2 s at the choice's speed and checks the length of picture and sound. */
	static void check(int activityType, int choice, String folder, long ms) throws Exception {
		// Picture and sound lengths both get a 300 ms tolerance.
		File out = run(open(activityType, video(320, 240, GREY)), 0, 2000, choice, movies("SlowFastMotion/" + folder));
		assertEquals(ms, TestMedia.durationMs(out), 300);
		assertEquals(ms / 1000.0, TestMedia.audioSeconds(out), 0.3);
	}

	@Test
	public void slowHalfSpeedDoublesTheSpan() throws Exception {
		// 2000 ms at half speed gives 4000 ms.
		check(1, 0, "SlowMotion", 4000);
	}

	@Test
	public void slowWithMusicTakesItsSoundFromTheMusic() throws Exception {
		ActivityTrimmerBase editor = open(1, video(320, 240, GREY));
		chooseMusic(editor, TestMedia.sound(new File(dir(Environment.DIRECTORY_MUSIC), "m.m4a"), 5, 1200), 0);
		File out = run(editor, 0, 2000, 0, movies("SlowFastMotion/SlowMotion"));
		// With music chosen, the output's tone is the music's 1200 Hz.
		assertEquals(1200, TestMedia.toneHz(out), 60);
	}

	@Test
	public void fastDoubleSpeedHalvesTheSpan() throws Exception {
		// 2000 ms at double speed gives 1000 ms.
		check(2, 1, "FastMotion", 1000);
	}

	@Test
	public void slowWithMusicFromItsEndKeepsTheSpan() throws Exception {
		ActivityTrimmerBase editor = open(1, video(320, 240, GREY));
		chooseMusic(editor, TestMedia.sound(new File(dir(Environment.DIRECTORY_MUSIC), "m.m4a"), 5, 1200), Integer.MAX_VALUE);
		assertEquals("Export Successful", runToNotice(editor, 0, 2000, 0));
		// Even with the largest int for the music, the slowed span stays 4000 ms.
		assertEquals(4000, TestMedia.durationMs(movies("SlowFastMotion/SlowMotion").listFiles()[0]), 300);
	}

	/** A file without pictures, or an output folder that cannot be made, ends the export as cancelled. */
	@Test
	public void exportThatCannotRecordSaysCancelled() throws Exception {
		File sound = soundOnlyVideo();
		assertEquals("Exporting video Cancel", runToNotice(open(1, sound), 0, 2000, 0));
		// A plain file takes the FastMotion folder's name so the folder cannot be made.
		assertTrue(movies("SlowFastMotion/FastMotion").createNewFile());
		assertEquals("Exporting video Cancel", runToNotice(open(2, video(320, 240, GREY)), 0, 2000, 1));
	}
}
