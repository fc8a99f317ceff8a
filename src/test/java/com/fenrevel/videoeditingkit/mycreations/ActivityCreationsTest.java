/*
 * Tests two creations screens against the Robolectric media store. Files are written with
 * TestMedia into the public folders, indexed with scan, and then read back from the screen's grid.
 * The trim/mute screen is checked for listing by tab and for deletion through the item dialog. The
 * merge screen is checked for showing a merged audio on its second tab.
 */
package com.fenrevel.videoeditingkit.mycreations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.fenrevel.videoeditingkit.R;
import com.fenrevel.videoeditingkit.TestMedia;
import com.fenrevel.videoeditingkit.mycreations.mergeaudiovideo.ActivityMergeVideoAudioCreations;
import com.fenrevel.videoeditingkit.mycreations.trimmute.ActivityTrimMuteCreations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ActivityCreationsTest {
	/**
	 * Indexes one file; idling the main looper runs the queued scan before a screen queries the
	 * store.
	 */
	static void scan(File file) {
		MediaScannerConnection.scanFile(RuntimeEnvironment.getApplication(), new String[]{file.getPath()}, null, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsANewTrimInItsTabAndDeleteRemovesRowAndFile() throws Exception {
		// Half a second at 10 fps makes 5 silent 64 x 48 frames; only the file's path and name
		// matter here.
		File trim = TestMedia.video(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
				"CE_VideoEditor/MyTrimVideo/CE_Video_1.mp4"), 64, 48, 0.5, 10, 0, (frame, x, y) -> 0);
		scan(trim);
		ActivityTrimMuteCreations screen = Robolectric.buildActivity(ActivityTrimMuteCreations.class).setup().get();
		GridView grid = screen.findViewById(R.id.simpleListview);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("CE_Video_1.mp4", grid.getAdapter().getItem(0));

		// The other tab holds no file here, so the grid empties and the empty view shows.
		screen.findViewById(R.id.btnFastSpeed).performClick();
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyView).getVisibility());

		// Returning to the first tab brings the file back before its item is clicked.
		screen.findViewById(R.id.btnSlowSpeed).performClick();
		grid.performItemClick(null, 0, 0);
		// Item 2 of the item dialog is expected to delete.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		assertFalse(trim.exists());
		assertEquals(0, grid.getAdapter().getCount());
		// The store must lose the row as well as the file, or the screen would list it again.
		Cursor row = screen.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.MediaColumns.DATA + "=?", new String[]{trim.getPath()}, null);
		assertEquals(0, row.getCount());
		row.close();
	}

	@Test
	public void mergeScreensSecondTabListsTheMergedAudios() throws Exception {
		File audio = TestMedia.sound(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
				"CE_VideoEditor/MyMergeAudios/CE_Audio_1.mp3"), 0.5, 440);
		scan(audio);
		ActivityMergeVideoAudioCreations screen = Robolectric.buildActivity(ActivityMergeVideoAudioCreations.class).setup().get();
		GridView grid = screen.findViewById(R.id.simpleListview);
		// The first tab is expected to be empty, because the file lies in MyMergeAudios under
		// Music, which only the second tab lists.
		assertEquals(0, grid.getAdapter().getCount());
		screen.findViewById(R.id.btnFastSpeed).performClick();
		assertEquals("CE_Audio_1.mp3", grid.getAdapter().getItem(0));
	}
}
