/*
 * Exercises the export progress screen through the static AppFlags state that services and screens
 * share. It covers the screen's text during a pass, what the screen opens when the export ends,
 * and what cancel and back do.
 */
package com.fenrevel.videoeditornew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.fenrevel.videoeditingkit.MainActivity;
import com.fenrevel.videoeditingkit.R;
import com.fenrevel.videoeditingkit.TestMedia;
import com.fenrevel.videoeditingkit.mycreations.trimmute.ActivityTrimMuteCreations;
import com.fenrevel.videoeditingkit.services.ServiceVideoSquare;
import com.fenrevel.videoeditingkit.services.ServiceVideoTrimMute;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityProgressShowTest {
	@Before
	public void exportRunning() {
		// These fields are static and outlive a test, so each test starts from an export marked
		// running, with no delete request and no progress.
		AppFlags.isVideoConversionProgress = true;
		AppFlags.isVideoDeleteConversionProgress = false;
		AppFlags.progressVal = 0;
		AppFlags.vidProcess = 0;
	}

	@Test
	public void cancelDuringATrimExportLeavesNoOutputFile() throws Exception {
		File src = TestMedia.video(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "src.mp4"),
				320, 240, 6, 25, 440, (frame, x, y) -> frame * 4);
		AppFlags.activityType = 11;
		AppFlags.frameValue = 25;
		ActivityProgressShow progress = Robolectric.buildActivity(ActivityProgressShow.class).setup().get();
		final Intent export = new Intent().putExtra("videoUri", src.getPath()).putExtra("isOrignalSound", true)
				.putExtra("min", 0L).putExtra("max", 6000L);
		final ServiceVideoTrimMute service = Robolectric.buildIntentService(ServiceVideoTrimMute.class, export).create().get();
		// The trim service runs on its own thread so the progress screen's cancel can be clicked
		// while it records.
		Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
				ClassParameter.from(Intent.class, export)));
		worker.start();
		// Waits for 10% progress or for the service to stop, so the output file exists before
		// cancel is clicked.
		while (AppFlags.progressVal < 10 && worker.isAlive())
			Thread.sleep(10);
		File output = new File(AppFlags.strname);
		assertTrue(output.exists());

		// Cancel must stop the service, delete its partial output, close the screen and open no
		// creations screen.
		progress.findViewById(R.id.btnCancel).performClick();
		worker.join();
		assertFalse(output.exists());
		assertTrue(progress.isFinishing());
		assertNull(shadowOf(progress).getNextStartedActivity());
	}

	@Test
	public void showsTheAudioPassThenOpensTheToolsCreationsAtTheEnd() {
		AppFlags.activityType = 12;
		AppFlags.vidProcess = 1;
		AppFlags.progressVal = 40;
		ActivityProgressShow progress = Robolectric.buildActivity(ActivityProgressShow.class).setup().get();
		// vidProcess 1 with progress 40 is shown as the audio pass.
		assertEquals("Exporting audio... 40%", ((TextView) progress.findViewById(R.id.txtProgress)).getText().toString());

		AppFlags.isVideoConversionProgress = false;
		// With the running flag cleared, advancing the main looper by a second lets the screen see
		// the end and open tool 12's creations screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ActivityTrimMuteCreations.class.getName(),
				shadowOf(progress).getNextStartedActivity().getComponent().getClassName());
		assertTrue(progress.isFinishing());
	}

	@Test
	public void cancelWhenTheServiceNeverRanStillStopsTheExport() {
		AppFlags.activityType = 13;
		// No service object exists, so cancel can act only through the shared delete flag.
		ServiceVideoSquare.serviceObj = null;
		ActivityProgressShow progress = Robolectric.buildActivity(ActivityProgressShow.class).setup().get();
		progress.findViewById(R.id.btnCancel).performClick();
		assertTrue(AppFlags.isVideoDeleteConversionProgress);
		assertTrue(progress.isFinishing());
	}

	@Test
	public void backWhileExportingClosesTheAppAndTheExportGoesOn() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Because the export is marked running, MainActivity opens the progress screen for a
		// result as soon as it starts.
		ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		ActivityProgressShow progress = Robolectric.buildActivity(ActivityProgressShow.class, opened.intent).setup().get();
		// Back returns RESULT_OK without requesting a delete, so the export goes on, and that
		// result then finishes MainActivity.
		progress.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(progress).getResultCode());
		assertFalse(AppFlags.isVideoDeleteConversionProgress);

		shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, null);
		assertTrue(main.isFinishing());
	}
}
