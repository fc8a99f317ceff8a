/*
 * Checks the merge service on two generated clips: merge() fills the static segment list in
 * AppFlags, runs the IntentService on the test thread through Robolectric, and returns the file
 * whose path the service left in AppFlags.strname. The first test checks the output's folder,
 * frame size, length, sound length, colour at two moments and final progress. The second test
 * cancels from another thread as soon as progress moves, and expects no file and a reset cancel
 * flag. State passes only through static AppFlags fields, so each run resets what it reads.
 */
package com.fenrevel.videoeditingkit.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.fenrevel.videoeditingkit.TestMedia;
import com.fenrevel.videoeditingkit.videotoaudioextractor.VideoSegmentsDetails;
import com.fenrevel.videoeditornew.AppFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ServiceVideoMergeTest {
	/**
	 * Colours as 0xRRGGBB; the tests compare them with TestMedia.near, not exactly.
	 */
	static final int RED = 0xff0000, BLUE = 0x0000ff;

	/** Lists a red 320x240 part (0-2 s) and a blue 160x160 one (0.5-2 s), then runs the merge. */
	static File merge() throws Exception {
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File a = TestMedia.video(new File(dcim, "a.mp4"), 320, 240, 2, 25, 440, (f, x, y) -> RED);
		File b = TestMedia.video(new File(dcim, "b.mp4"), 160, 160, 2, 25, 880, (f, x, y) -> BLUE);
		// The list is static, so segments left by an earlier test would otherwise be merged too.
		AppFlags.VIDEO_DETAILS_LIST_AUDIO.clear();
		AppFlags.VIDEO_DETAILS_LIST_AUDIO.add(new VideoSegmentsDetails("a", a.getPath(), 0, 2000, true));
		// b keeps 500-2000 ms, so 1.5 s; after a's 2 s the merge should last 2000 + 1500 = 3500
		// ms.
		AppFlags.VIDEO_DETAILS_LIST_AUDIO.add(new VideoSegmentsDetails("b", b.getPath(), 500, 2000, true));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceVideoMerge.class);
		// create, handleIntent and destroy run on this thread, so the merge is over when the call
		// returns.
		Robolectric.buildIntentService(ServiceVideoMerge.class, intent).create().handleIntent().destroy();
		// The service must clear this flag whether the merge finished or was cancelled.
		assertFalse(AppFlags.isVideoConversionProgress);
		return new File(AppFlags.strname);
	}

	@Test
	public void partsFollowEachOtherAtTheFirstPartsSize() throws Exception {
		File out = merge();
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
				"CE_VideoEditor/MyMergeVideos"), out.getParentFile());
		// The output takes the first part's 320x240, so b's 160x160 frames must be fitted to it.
		assertArrayEquals(new int[] {320, 240}, TestMedia.size(out));
		assertEquals(3500, TestMedia.durationMs(out), 150);
		assertEquals(3.5, TestMedia.audioSeconds(out), 0.15);
		// 1000 ms falls inside a; 2500 ms is 500 ms into b's span (source 1000 ms); 160,120 is the
		// frame centre.
		assertTrue(TestMedia.near(RED, TestMedia.pixel(out, 1000, 160, 120)));
		assertTrue(TestMedia.near(BLUE, TestMedia.pixel(out, 2500, 160, 120)));
		assertEquals(100, AppFlags.progressVal);
	}

	@Test
	public void cancelLeavesNoFile() throws Exception {
		// Reset so the watcher waits for this run's first progress, not a value from an earlier
		// test.
		AppFlags.progressVal = 0;
		// Cancels as soon as the first frame is written.
		Thread cancel = new Thread(() -> {
			while (AppFlags.progressVal == 0) {
				Thread.yield();
			}
			AppFlags.isVideoDeleteConversionProgress = true;
		});
		cancel.start();
		File out = merge();
		// Joined so the flag write has happened before the checks.
		cancel.join();
		assertFalse(out.exists());
		// The service resets the cancel flag after acting on it, so the next export is not
		// cancelled.
		assertFalse(AppFlags.isVideoDeleteConversionProgress);
	}
}
