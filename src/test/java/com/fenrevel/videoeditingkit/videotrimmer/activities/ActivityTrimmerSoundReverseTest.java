package com.fenrevel.videoeditingkit.videotrimmer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.fenrevel.videoeditingkit.TestMedia;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class ActivityTrimmerSoundReverseTest extends EditorTestBase {
	@Test
	public void mp3HoldsTheSpansSound() throws Exception {
		File out = run(open(5, video(320, 240, GREY)), 500, 2500, 0,
				new File(dir(Environment.DIRECTORY_MUSIC), "CE_VideoEditor/MyAudio"));
		assertEquals(2.0, TestMedia.audioSeconds(out), 0.2);
	}

	@Test
	public void addAudioLaysTheMusicFromItsChosenPosition() throws Exception {
		ActivityTrimmerBase editor = open(7, video(320, 240, GREY));
		assertNull(export(editor, 1000, 2000, 0));
		assertFalse(editor.isFinishing());
		assertEquals("Please choose the music first.", ShadowToast.getTextOfLatestToast());

		File music = TestMedia.sound(new File(dir(Environment.DIRECTORY_MUSIC), "m.m4a"), 2, 300, 1200);
		chooseMusic(editor, music, 2000);
		File out = run(editor, 1000, 2000, 0, movies("AudioVideoMix"));
		assertEquals(1200, TestMedia.toneHz(out), 60);
	}

	@Test
	public void reverseStartsWithTheSpansLastFrame() throws Exception {
		File out = run(open(8, video(320, 240, GREY)), 1000, 2000, 0, movies("MyReverseVideo"));
		assertEquals(1000, TestMedia.durationMs(out), 200);
		assertTrue(TestMedia.near(147 * 0x010101, TestMedia.pixel(out, 0, 160, 120)));
	}
}
