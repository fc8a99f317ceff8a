package com.fenrevel.videoeditingkit.videotoaudioextractor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.fenrevel.videoeditingkit.TestMedia;
import com.fenrevel.videoeditornew.AppFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ServiceAudioProcessingMergeTest {
	static volatile int maxProgress;
	static volatile boolean running;

	/** Parts 1-2 s of one video and 0-1 s of another: 2 s of sound, progress never past 100. */
	@Test
	public void partsGiveTheirSoundAndProgressStaysWithin100() throws Exception {
		AppFlags.progressVal = 0;
		maxProgress = 0;
		running = true;
		// Samples the progress while the service runs on this thread.
		Thread sampler = new Thread(() -> {
			while (running) {
				maxProgress = Math.max(maxProgress, AppFlags.progressVal);
				Thread.yield();
			}
		});
		sampler.start();
		exportParts(440, 1000, 2000, 1000);
		running = false;
		sampler.join();
		assertEquals(2.0, TestMedia.audioSeconds(new File(AppFlags.strname)), 0.15);
		assertEquals("mp3 mp3", TestMedia.format(new File(AppFlags.strname)));
		assertTrue("max progress " + maxProgress, maxProgress <= 100);
		assertEquals(100, AppFlags.progressVal);
	}

	/** A first part with no sound leaves no file in MyMergeAudios and says so. */
	@Test
	public void silentFirstPartLeavesNoFile() throws Exception {
		exportParts(0, 0, 3000, 2000);
		assertArrayEquals(new String[0], new File(AppFlags.strname).getParentFile().list());
		assertEquals("Video have no audio.", ShadowToast.getTextOfLatestToast());
	}

	/** With MyMergeAudios a plain file no recorder starts, and the result says the export was cancelled. */
	@Test
	public void unwritableFolderSaysCancelled() throws Exception {
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "CE_VideoEditor/MyMergeAudios");
		folder.getParentFile().mkdirs();
		assertTrue(folder.createNewFile());
		exportParts(440, 0, 1000, 1000);
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Exporting audio Cancel", shadowOf(manager).getNotification(51016).extras.getString(Notification.EXTRA_TEXT));
	}

	/**
	 * Runs the service on two parts: start-end ms of a 3 s video with a tone of firstHz (none at 0),
	 * then 0-secondEnd ms of a 2 s video with sound.
	 */
	private static void exportParts(int firstHz, long start, long end, long secondEnd) throws Exception {
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File a = TestMedia.video(new File(dcim, "a.mp4"), 64, 64, 3, 25, firstHz, (f, x, y) -> 0);
		File b = TestMedia.video(new File(dcim, "b.mp4"), 64, 64, 2, 25, 880, (f, x, y) -> 0);
		AppFlags.VIDEO_DETAILS_LIST_AUDIO.clear();
		AppFlags.VIDEO_DETAILS_LIST_AUDIO.add(new VideoSegmentsDetails("a", a.getPath(), start, end, true));
		AppFlags.VIDEO_DETAILS_LIST_AUDIO.add(new VideoSegmentsDetails("b", b.getPath(), 0, secondEnd, true));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceAudioProcessingMerge.class);
		Robolectric.buildIntentService(ServiceAudioProcessingMerge.class, intent).create().handleIntent().destroy();
	}
}
