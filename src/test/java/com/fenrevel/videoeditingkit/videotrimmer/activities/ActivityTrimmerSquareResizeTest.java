/*
 * Checks the square tools on a 320x180 video of four upright colour stripes. Three probe pixels of
 * the 540x540 output tell padding, middle crop and stretch apart. Tool 13 pads and tool 14
 * resizes, and both write to Movies/CE_VideoEditor/MySquareVideo.
 */
package com.fenrevel.videoeditingkit.videotrimmer.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.fenrevel.videoeditingkit.TestMedia;

import org.junit.Test;

import java.io.File;

public class ActivityTrimmerSquareResizeTest extends EditorTestBase {
	static final int A = 0x00ff00, B = 0x0000ff, C = 0xff00ff, D = 0xffff00, RED = 0xff0000;

	/** 320x180 in four upright stripes A B C D, split at x 60, 160, 260. */
	static File video() throws Exception {
		return video(320, 180, (f, x, y) -> x < 60 ? A : x < 160 ? B : x < 260 ? C : D);
	}

	/** The 540x540 output's colours at the top (above the picture when padded), left and right. */
	static void assertSquare(File out, int top, int left, int right) throws Exception {
		assertArrayEquals(new int[]{540, 540}, TestMedia.size(out));
		assertTrue(TestMedia.near(top, TestMedia.pixel(out, 0, 135, 30)));
		assertTrue(TestMedia.near(left, TestMedia.pixel(out, 0, 5, 270)));
		assertTrue(TestMedia.near(right, TestMedia.pixel(out, 0, 534, 270)));
	}

	@Test
	public void squarePadsOnTheChosenColour() throws Exception {
		// Padding scales 320x180 to 540 wide and about 304 high, so the probe at y 30 falls in the
		// red band above the picture while the edges keep A and D.
		assertSquare(run(open(13, video()), 0, 1500, 2, movies("MySquareVideo")), RED, A, D);
	}

	@Test
	public void resizeCropsTheMiddleOrStretchesTheWhole() throws Exception {
		File video = video();
		File folder = movies("MySquareVideo");
		// Choice 0 crops the middle 180x180 (x 70 to 250) and triples it. Probe x 5 maps to 71 and
		// x 534 to 248, giving B and C, and the top probe at x 135 maps to 115, which is B.
		assertSquare(run(open(14, video), 0, 1500, 0, folder), B, B, C);
		// Choice 1 stretches the whole width, so the edges show A and D and x 135 maps to 80,
		// which is B.
		assertSquare(run(open(14, video), 0, 1500, 1, folder), B, A, D);
	}

	@Test
	public void squareWithMusicFromItsEndKeepsThePicture() throws Exception {
		ActivityTrimmerBase editor = open(13, video());
		chooseMusic(editor, TestMedia.sound(new File(dir(Environment.DIRECTORY_MUSIC), "m.m4a"), 5, 1200), Integer.MAX_VALUE);
		assertEquals("Export Successful", runToNotice(editor, 0, 1500, 2));
		assertSquare(movies("MySquareVideo").listFiles()[0], RED, A, D);
	}

	/** An output folder that cannot be made cancels the export; a file without pictures ends it. */
	@Test
	public void exportWithoutFolderOrPicturesEnds() throws Exception {
		File folder = movies("MySquareVideo");
		folder.getParentFile().mkdirs();
		assertTrue(folder.createNewFile());
		assertEquals("Exporting video Cancel", runToNotice(open(13, video()), 0, 1500, 0));
		runToNotice(open(13, soundOnlyVideo()), 0, 2000, 0);
	}
}
