/*
 * Checks trim (tool 11, MyTrimVideo) and mute (tool 12, MyMuteVideo) on the 3 s grey video. Both
 * must keep the chosen second of pictures, trim with its sound and mute with none. Both must end
 * as cancelled when there are no pictures or no output folder.
 */
package com.fenrevel.videoeditingkit.videotrimmer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenrevel.videoeditingkit.TestMedia;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class ActivityTrimmerTrimMuteTest extends EditorTestBase {
	static void assertSpan(File out) throws Exception {
		assertEquals(1000, TestMedia.durationMs(out), 200);
		// The span starts at 1000 ms, which is frame 25 at 25 fps, so its first frame is grey 3 ×
		// 25 = 75.
		assertTrue(TestMedia.near(75 * 0x010101, TestMedia.pixel(out, 0, 160, 120)));
	}

	@Test
	public void trimKeepsTheSpanWithSound() throws Exception {
		File out = run(open(11, video(320, 240, GREY)), 1000, 2000, 0, movies("MyTrimVideo"));
		assertSpan(out);
		assertEquals(1.0, TestMedia.audioSeconds(out), 0.2);
	}

	@Test
	public void muteKeepsTheSpanWithoutSound() throws Exception {
		File out = run(open(12, video(320, 240, GREY)), 1000, 2000, 0, movies("MyMuteVideo"));
		assertSpan(out);
		assertEquals(0.0, TestMedia.audioSeconds(out), 0);
	}

	/** A file without pictures, or an output folder that cannot be made, ends the export as cancelled. */
	@Test
	public void exportThatCannotRecordSaysCancelled() throws Exception {
		File sound = soundOnlyVideo();
		assertEquals("Exporting video Cancel", runToNotice(open(11, sound), 0, 2000, 0));
		// A plain file at the mute folder's path stops that folder from being made.
		assertTrue(movies("MyMuteVideo").createNewFile());
		assertEquals("Exporting video Cancel", runToNotice(open(12, video(320, 240, GREY)), 1000, 2000, 0));
	}

	@Test
	public void startNotBeforeEndExportsNothing() throws Exception {
		ActivityTrimmerBase editor = open(11, video(320, 240, GREY));
		// An empty span starts no service and leaves the editor open.
		assertNull(export(editor, 2000, 2000, 0));
		assertFalse(editor.isFinishing());
		assertEquals("The start must be before the end.", ShadowToast.getTextOfLatestToast());
	}
}
