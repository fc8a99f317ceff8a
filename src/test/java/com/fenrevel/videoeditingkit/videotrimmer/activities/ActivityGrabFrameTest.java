/*
 * Checks the frame-grab screen on a 3 s, 10 fps video whose colour changes each second: the seek
 * bar spans the length in ms, play moves it as the main looper's clock advances, pause freezes the
 * position, moving the bar seeks the VideoView, and capture saves the frame at that position into
 * Pictures/CE_VideoEditor/MyImages and the media store.
 */
package com.fenrevel.videoeditingkit.videotrimmer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.fenrevel.videoeditingkit.R;
import com.fenrevel.videoeditingkit.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityGrabFrameTest {
	@Test
	public void playPauseSeekAndCaptureSavesTheFrameAtThePausedPosition() throws Exception {
		// Red in the first second, green in the second, blue in the third.
		File video = TestMedia.video(new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_MOVIES), "Grab/v.mp4"), 64, 48, 3, 10, 0,
				(f, x, y) -> f < 10 ? 0xff0000 : f < 20 ? 0x00ff00 : 0x0000ff);
		// The video path travels in the "videouripath" extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityGrabFrame.class)
				.putExtra("videouripath", video.getPath());
		ActivityGrabFrame grab = Robolectric.buildActivity(ActivityGrabFrame.class, intent).setup().get();
		VideoView view = (VideoView) grab.findViewById(R.id.addcutsvideoview);
		SeekBar bar = (SeekBar) grab.findViewById(R.id.musicGrabSeekBar);
		// 3 s of video gives a bar of 3000 ms.
		assertEquals(3000, bar.getMax());

		grab.findViewById(R.id.videoplaybtn).performClick();
		// Advancing the looper clock 1000 ms drives playback and the bar updates; the bar must be
		// within 50 ms of 1000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(view.isPlaying());
		assertEquals(1000, bar.getProgress(), 50);
		grab.findViewById(R.id.videoplaybtn).performClick();
		// Read right after pause; after another second of clock it must not have moved.
		int paused = view.getCurrentPosition();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertFalse(view.isPlaying());
		assertEquals(paused, view.getCurrentPosition());
		// 2400 ms is frame 24 at 10 fps, in the blue third (f >= 20).
		bar.setProgress(2400);
		assertEquals(2400, view.getCurrentPosition());

		grab.findViewById(R.id.btnCapture).performClick();
		File[] images = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"CE_VideoEditor/MyImages").listFiles();
		assertEquals(1, images.length);
		Bitmap image = BitmapFactory.decodeFile(images[0].getPath());
		assertEquals(64, image.getWidth());
		// The expected colour comes from the video itself at 2400 ms and centre 32,24, and is
		// checked to be blue, so the saved image must show that frame and not the green one near
		// the pause at 1000 ms.
		int expected = TestMedia.pixel(video, 2400, 32, 24);
		assertTrue(TestMedia.near(0x0000ff, expected));
		// Alpha is masked off before comparing with the 0xRRGGBB value.
		assertTrue(TestMedia.near(expected, image.getPixel(32, 24) & 0xffffff));
		// Only rows whose path contains the folder and whose size is above 0 count, so an empty
		// entry would not pass.
		try (Cursor listed = grab.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Images.Media.DATA + " like ? AND " + MediaStore.Images.Media.SIZE + " > ?",
				new String[]{"%CE_VideoEditor/MyImages%", "0"}, null)) {
			assertEquals(1, listed.getCount());
		}
	}
}
