/*
 * Runs three editor tools end to end on a generated 3 s grey video. Each test opens the tool's
 * editor, exports a span, and then either runs the started service to a file or reads the notice
 * it leaves. Tool 5 writes audio to Music/CE_VideoEditor/MyAudio, tool 7 mixes chosen music into
 * Movies/CE_VideoEditor/AudioVideoMix, and tool 8 writes to MyReverseVideo. A plain file sitting
 * at an output folder's path, or a source without pictures, must end in a cancel notice.
 */
package com.fenrevel.videoeditingkit.videotrimmer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.fenrevel.videoeditingkit.TestMedia;
import com.fenrevel.videoeditingkit.services.ServiceVideoReverse;
import com.fenrevel.videoeditornew.AppFlags;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class ActivityTrimmerSoundReverseTest extends EditorTestBase {
	@Test
	public void mp3HoldsTheSpansSound() throws Exception {
		File out = run(open(5, video(320, 240, GREY)), 500, 2500, 0,
				new File(dir(Environment.DIRECTORY_MUSIC), "CE_VideoEditor/MyAudio"));
		assertEquals(2.0, TestMedia.audioSeconds(out), 0.2);
		assertEquals("mp3 mp3", TestMedia.format(out));
	}

	/** An output folder that cannot be made ends the mp3 export as cancelled. */
	@Test
	public void mp3WithoutItsFolderSaysCancelled() throws Exception {
		File folder = new File(dir(Environment.DIRECTORY_MUSIC), "CE_VideoEditor/MyAudio");
		// The parent is made so the plain file created next can take the folder's own path, which
		// leaves the export no way to make that folder.
		folder.getParentFile().mkdirs();
		assertTrue(folder.createNewFile());
		assertEquals("Exporting audio Cancel", runToNotice(open(5, video(320, 240, GREY)), 500, 2500, 0));
	}

	@Test
	public void addAudioLaysTheMusicFromItsChosenPosition() throws Exception {
		ActivityTrimmerBase editor = open(7, video(320, 240, GREY));
		// Without music, export starts no service and returns null, and the editor stays open.
		assertNull(export(editor, 1000, 2000, 0));
		assertFalse(editor.isFinishing());
		assertEquals("Please choose the music first.", ShadowToast.getTextOfLatestToast());

		File music = TestMedia.sound(new File(dir(Environment.DIRECTORY_MUSIC), "m.m4a"), 2, 300, 1200);
		// chooseMusic also unchecks the original sound, so the 1200 Hz measured below must come
		// from the music and not from the video's 440 Hz.
		chooseMusic(editor, music, 2000);
		File out = run(editor, 1000, 2000, 0, movies("AudioVideoMix"));
		assertEquals(1200, TestMedia.toneHz(out), 60);
	}

	@Test
	public void addAudioFromTheMusicsEndKeepsTheSpan() throws Exception {
		ActivityTrimmerBase editor = open(7, video(320, 240, GREY));
		// Integer.MAX_VALUE lies past any music length, yet the output at AppFlags.strname must
		// still last the 1000 ms span.
		chooseMusic(editor, TestMedia.sound(new File(dir(Environment.DIRECTORY_MUSIC), "m.m4a"), 2, 1200), Integer.MAX_VALUE);
		assertEquals("Export Successful", runToNotice(editor, 1000, 2000, 0));
		assertEquals(1000, TestMedia.durationMs(new File(AppFlags.strname)), 200);
	}

	/** A file without pictures, or an output folder that cannot be made, ends the add-music export as cancelled. */
	@Test
	public void addAudioThatCannotRecordSaysCancelled() throws Exception {
		File music = TestMedia.sound(new File(dir(Environment.DIRECTORY_MUSIC), "m.m4a"), 2, 1200);
		movies("").mkdirs();
		assertTrue(movies("AudioVideoMix").createNewFile());
		ActivityTrimmerBase editor = open(7, video(320, 240, GREY));
		chooseMusic(editor, music, 0);
		assertEquals("Exporting video Cancel", runToNotice(editor, 1000, 2000, 0));
		// Deleting the plain file leaves only the missing pictures to cancel the second case.
		assertTrue(movies("AudioVideoMix").delete());
		editor = open(7, soundOnlyVideo());
		chooseMusic(editor, music, 0);
		assertEquals("Exporting video Cancel", runToNotice(editor, 0, 2000, 0));
	}

	@Test
	public void reverseStartsWithTheSpansLastFrame() throws Exception {
		File out = run(open(8, video(320, 240, GREY)), 1000, 2000, 0, movies("MyReverseVideo"));
		assertEquals(1000, TestMedia.durationMs(out), 200);
		// At 25 fps the span's last frame before 2000 ms is frame 49, so the first frame must be
		// grey 3 × 49 = 147.
		assertTrue(TestMedia.near(147 * 0x010101, TestMedia.pixel(out, 0, 160, 120)));
	}

	@Test
	public void reverseToTheVideosEndStartsWithItsLastFrame() throws Exception {
		File out = run(open(8, video(320, 240, GREY)), 2000, 3000, 0, movies("MyReverseVideo"));
		assertEquals(1000, TestMedia.durationMs(out), 200);
		// Frame 74 is the last of the video's 75 frames, grey 3 × 74 = 222.
		assertTrue(TestMedia.near(222 * 0x010101, TestMedia.pixel(out, 0, 160, 120)));
	}

	/** Two exports queued on one running service: the second is reversed as well. */
	@Test
	public void secondQueuedReverseIsRecordedToo() throws Exception {
		File video = video(320, 240, GREY);
		Intent first = export(open(8, video), 1000, 2000, 0);
		Intent second = export(open(8, video), 1000, 2000, 0);
		ServiceVideoReverse service = Robolectric.buildIntentService(ServiceVideoReverse.class, first).create().handleIntent().get();
		// A second onHandleIntent call on the same service object acts as a queued request, and it
		// must add its own 1 s file beside the first.
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, second));
		File[] outs = movies("MyReverseVideo").listFiles();
		assertEquals(2, outs.length);
		for (File out : outs) {
			assertEquals(1000, TestMedia.durationMs(out), 200);
		}
	}

	/** A file without pictures ends the reverse as cancelled. */
	@Test
	public void reverseWithoutPicturesSaysCancelled() throws Exception {
		File sound = soundOnlyVideo();
		assertEquals("Exporting video Cancel", runToNotice(open(8, sound), 0, 2000, 0));
	}
}
