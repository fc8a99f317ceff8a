/*
 * Exports a 320x240 clip coloured by quadrant through the editors opened with 3 (output in
 * MyRotateVideo) and 4 (MyFlipVideo), and tells the transform apart by the colours found near the
 * two top corners of the first frame. The editor helpers open, run, chooseMusic and runToNotice
 * come from EditorTestBase. Music chosen, and exports that cannot record, are checked through the
 * notice text.
 */
package com.fenrevel.videoeditingkit.videotrimmer.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.fenrevel.videoeditingkit.TestMedia;

import org.junit.Test;

import java.io.File;

public class ActivityTrimmerRotateFlipTest extends EditorTestBase {
	static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff;

	/** Top left red, top right green, bottom left blue, bottom right white. */
	static File video() throws Exception {
		// Quadrants split at y 120 and x 160, half of each side.
		return video(320, 240, (f, x, y) -> y < 120 ? (x < 160 ? RED : GREEN) : (x < 160 ? BLUE : 0xffffff));
	}

	/**
	 * Samples 20 px in from both top corners at time 0; width gives the right corner.
	 */
	static void assertTopLeftRight(File out, int width, int left, int right) throws Exception {
		assertTrue(TestMedia.near(left, TestMedia.pixel(out, 0, 20, 20)));
		assertTrue(TestMedia.near(right, TestMedia.pixel(out, 0, width - 20, 20)));
	}

	@Test
	public void rotate90TurnsClockwise() throws Exception {
		// 320x240 becomes 240x320; turned clockwise, the bottom-left blue comes to the top left
		// and the top-left red to the top right.
		File out = run(open(3, video()), 0, 1500, 0, movies("MyRotateVideo"));
		assertArrayEquals(new int[]{240, 320}, TestMedia.size(out));
		assertTopLeftRight(out, 240, BLUE, RED);
	}

	@Test
	public void flipMirrorsOrTurnsUpsideDown() throws Exception {
		File video = video();
		File folder = movies("MyFlipVideo");
		// Choice 0 swaps left and right (green, red); choice 1 puts the bottom row on top
		// unmirrored (blue, white).
		assertTopLeftRight(run(open(4, video), 0, 1500, 0, folder), 320, GREEN, RED);
		assertTopLeftRight(run(open(4, video), 0, 1500, 1, folder), 320, BLUE, 0xffffff);
	}

	@Test
	public void musicFromItsEndKeepsThePicture() throws Exception {
		File music = TestMedia.sound(new File(dir(Environment.DIRECTORY_MUSIC), "m.m4a"), 2, 1200);
		File video = video();
		ActivityTrimmerBase editor = open(3, video);
		// The largest int as the last argument; the export must still succeed and keep the turned
		// or mirrored picture.
		chooseMusic(editor, music, Integer.MAX_VALUE);
		assertEquals("Export Successful", runToNotice(editor, 0, 1500, 0));
		// Reads the first file, so the folder must hold only this export.
		assertTopLeftRight(movies("MyRotateVideo").listFiles()[0], 240, BLUE, RED);
		editor = open(4, video);
		chooseMusic(editor, music, Integer.MAX_VALUE);
		assertEquals("Export Successful", runToNotice(editor, 0, 1500, 0));
		assertTopLeftRight(movies("MyFlipVideo").listFiles()[0], 320, GREEN, RED);
	}

	/** A file without pictures, or an output folder that cannot be made, ends the export as cancelled. */
	@Test
	public void exportThatCannotRecordSaysCancelled() throws Exception {
		// Plain files take the output folders' names so the folders cannot be made.
		movies("").mkdirs();
		assertTrue(movies("MyRotateVideo").createNewFile());
		assertTrue(movies("MyFlipVideo").createNewFile());
		assertEquals("Exporting video Cancel", runToNotice(open(3, video()), 0, 1500, 0));
		assertEquals("Exporting video Cancel", runToNotice(open(4, video()), 0, 1500, 0));
		// A file with sound and no pictures gives the same cancel notice.
		File sound = soundOnlyVideo();
		assertEquals("Exporting video Cancel", runToNotice(open(3, sound), 0, 2000, 0));
		assertEquals("Exporting video Cancel", runToNotice(open(4, sound), 0, 2000, 0));
	}
}
