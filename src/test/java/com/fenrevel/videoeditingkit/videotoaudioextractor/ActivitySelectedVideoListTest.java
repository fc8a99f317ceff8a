/*
 * Tests the list of video parts for the sound-merge tool and provides static helpers other tests
 * can reuse. open sets AppFlags.activityType and ActivityVideoGallery.videoUri, feeds MainActivity
 * a gallery result, and builds whatever list activity MainActivity then starts; add repeats the
 * pick through the list's Add button. export presses Export, checks which service was started,
 * passes the list's result to MainActivity, runs the service on this thread and returns the only
 * file in the output folder. main and opened are static and set by open, so export needs open to
 * have run first. The tests trim a part through the editor and export, and delete the only part
 * then try to export.
 */
package com.fenrevel.videoeditingkit.videotoaudioextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.fenrevel.videoeditingkit.MainActivity;
import com.fenrevel.videoeditingkit.R;
import com.fenrevel.videoeditingkit.TestMedia;
import com.fenrevel.videoeditingkit.mycreations.mergeaudiovideo.ActivityMergeVideoAudioCreations;
import com.fenrevel.videoeditingkit.videogallery.ActivityVideoGallery;
import com.fenrevel.videoeditornew.ActivityProgressShow;
import com.fenrevel.videoeditornew.AppFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ActivitySelectedVideoListTest {
	/**
	 * Static so export can reach the MainActivity and intent that open created.
	 */
	static MainActivity main;
	static Intent opened;

	/** A black video with a tone. */
	public static File video(String name, int w, int h, double seconds) throws Exception {
		// Black frames with a 440 Hz tone at 25 fps, written to DCIM.
		return TestMedia.video(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name),
				w, h, seconds, 25, 440, (f, x, y) -> 0);
	}

	/** The list screen MainActivity opens for the tool activityType after the gallery pick. */
	public static ActivitySelectedVideoList open(int activityType, File video) throws Exception {
		AppFlags.activityType = activityType;
		ActivityVideoGallery.videoUri = video.getPath();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Calls the result handler directly with request code 1111 and RESULT_OK while videoUri
		// holds the chosen file.
		main.onActivityResult(1111, Activity.RESULT_OK, null);
		opened = shadowOf(main).getNextStartedActivityForResult().intent;
		// The started class is loaded by name and must be ActivitySelectedVideoList or a subclass,
		// or the cast fails.
		return (ActivitySelectedVideoList) Robolectric.buildActivity(
				Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
	}

	/** Adds a video through "Add" and the gallery. */
	public static void add(ActivitySelectedVideoList list, File video) {
		list.findViewById(R.id.btnAdd).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(ActivityVideoGallery.class.getName(), gallery.intent.getComponent().getClassName());
		// Set before the result arrives because the list reads the pick from this static field.
		ActivityVideoGallery.videoUri = video.getPath();
		shadowOf(list).receiveResult(gallery.intent, Activity.RESULT_OK, null);
	}

	/** Exports, checks that MainActivity then opens the progress screen, runs the service and returns the one file in folder. */
	public static File export(ActivitySelectedVideoList list, Class<? extends IntentService> service, File folder) {
		list.findViewById(R.id.btnExport).performClick();
		assertTrue(list.isFinishing());
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(service.getName(), started.getComponent().getClassName());
		// The list's result code goes back to main on the intent that opened the list.
		shadowOf(main).receiveResult(opened, shadowOf(list).getResultCode(), null);
		// After the export result MainActivity must open the progress screen.
		assertEquals(ActivityProgressShow.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		Robolectric.buildIntentService(service, started).create().handleIntent().destroy();
		// Runs work the service posted to the main looper before the folder is read.
		shadowOf(Looper.getMainLooper()).idle();
		File[] files = folder.listFiles();
		// Exactly one file is expected, so the folder must start empty.
		assertEquals(1, files.length);
		return files[0];
	}

	/** The names the creations screen lists in the tab of button tabId. */
	public static String listedIn(int tabId) {
		ActivityMergeVideoAudioCreations screen = Robolectric.buildActivity(ActivityMergeVideoAudioCreations.class).setup().get();
		screen.findViewById(tabId).performClick();
		GridView grid = screen.findViewById(R.id.simpleListview);
		// The chosen tab must hold exactly one item, whose text is returned.
		assertEquals(1, grid.getAdapter().getCount());
		return grid.getAdapter().getItem(0).toString();
	}

	@Test
	public void editedPartsOfTwoVideosExportAsOneSound() throws Exception {
		// activityType 16 opens this list; the first video is 3 s, the added one 1 s.
		ActivitySelectedVideoList list = open(16, video("a.mp4", 160, 120, 3));
		add(list, video("b.mp4", 160, 120, 1));
		ListView rows = list.findViewById(R.id.videoListView);
		assertEquals(2, rows.getAdapter().getCount());

		// The edit icon of row 0 opens the trimmer with request code 2222.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.imgEdit).performClick();
		ShadowActivity.IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(2222, edit.requestCode);
		ActivityTrimmerNew editor = Robolectric.buildActivity(ActivityTrimmerNew.class, edit.intent).setup().get();
		// Lets the editor finish the work it posted while loading before the seek bars move.
		shadowOf(Looper.getMainLooper()).idle();
		((SeekBar) editor.findViewById(R.id.startSeekBar)).setProgress(1000);
		((SeekBar) editor.findViewById(R.id.endSeekBar)).setProgress(2000);
		// Export in the editor only sets RESULT_OK; no service starts, the new span just returns
		// to the list.
		editor.findViewById(R.id.btnExport).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		shadowOf(list).receiveResult(edit.intent, Activity.RESULT_OK, null);
		// After the result, part 0 keeps 1000-2000 ms.
		assertEquals(1000, AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(0).getStartTime());
		assertEquals(2000, AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(0).getEndTime());

		File out = export(list, ServiceAudioProcessingMerge.class, new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_MUSIC), "CE_VideoEditor/MyMergeAudios"));
		// 1 s trimmed from a plus b's whole 1 s gives 2.0 s of sound.
		assertEquals(2.0, TestMedia.audioSeconds(out), 0.2);
		// The file must be listed in the creations tab whose button is btnFastSpeed.
		assertEquals(out.getName(), listedIn(R.id.btnFastSpeed));
	}

	@Test
	public void deletedPartLeavesTheListAndAnEmptyListExportsNothing() throws Exception {
		ActivitySelectedVideoList list = open(16, video("a.mp4", 160, 120, 2));
		ListView rows = list.findViewById(R.id.videoListView);
		// Delete on row 0 asks for confirmation; its positive button removes the part.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.imgDelete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the posted list refresh before the count is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, rows.getAdapter().getCount());
		assertTrue(AppFlags.VIDEO_DETAILS_LIST_AUDIO.isEmpty());

		list.findViewById(R.id.btnExport).performClick();
		// With no parts, Export shows a toast, starts no service and leaves the list open.
		assertEquals("The list is empty: add a video.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertFalse(list.isFinishing());
	}
}
