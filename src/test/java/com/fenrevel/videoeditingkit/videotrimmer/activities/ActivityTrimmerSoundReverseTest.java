package com.fenrevel.videoeditingkit.videotrimmer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.fenrevel.videoeditingkit.R;
import com.fenrevel.videoeditingkit.TestMedia;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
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
		MediaScannerConnection.scanFile(RuntimeEnvironment.getApplication(), new String[]{music.getPath()}, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		editor.findViewById(R.id.btnMusic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		((SeekBar) editor.findViewById(R.id.musicSeekBar)).setProgress(2000);
		((CheckBox) editor.findViewById(R.id.chkOriginalSound)).setChecked(false);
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
