package com.fenrevel.videoeditingkit.videotrimmer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.media.MediaScannerConnection;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.fenrevel.videoeditingkit.MainActivity;
import com.fenrevel.videoeditingkit.R;
import com.fenrevel.videoeditingkit.TestMedia;
import com.fenrevel.videoeditingkit.mycreations.audioimage.audio.files.AudioModel;
import com.fenrevel.videoeditingkit.videogallery.ActivityVideoGallery;
import com.fenrevel.videoeditornew.ActivityProgressShow;
import com.fenrevel.videoeditornew.AppFlags;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

/** Opens an editor as MainActivity does after a gallery pick, exports and runs the service. */
@RunWith(RobolectricTestRunner.class)
public abstract class EditorTestBase {
	/** Frame n is grey 3n. */
	static final TestMedia.Painter GREY = (f, x, y) -> f * 3 * 0x010101;

	/** A 3 s video at 25 fps with a 440 Hz tone. */
	static File video(int width, int height, TestMedia.Painter painter) throws Exception {
		return TestMedia.video(new File(dir(Environment.DIRECTORY_DCIM), "v.mp4"), width, height, 3, 25, 440, painter);
	}

	/** The same 3 s file with its 440 Hz tone but no pictures. */
	static File soundOnlyVideo() throws Exception {
		return TestMedia.sound(new File(dir(Environment.DIRECTORY_DCIM), "v.mp4"), 3, 440);
	}

	static File dir(String type) {
		return Environment.getExternalStoragePublicDirectory(type);
	}

	/** An output folder under Movies/CE_VideoEditor. */
	static File movies(String folder) {
		return new File(dir(Environment.DIRECTORY_MOVIES), "CE_VideoEditor/" + folder);
	}

	/** The editor MainActivity opens for the tool activityType and the picked video. */
	@SuppressWarnings("unchecked")
	static ActivityTrimmerBase open(int activityType, File video) throws Exception {
		AppFlags.activityType = activityType;
		AppFlags.isVideoConversionProgress = false;
		ActivityVideoGallery.videoUri = video.getAbsolutePath();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onActivityResult(1111, Activity.RESULT_OK, null);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityTrimmerBase editor = (ActivityTrimmerBase) Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return editor;
	}

	/** Chooses the span and the option, exports, and returns the started service's intent. */
	static Intent export(ActivityTrimmerBase editor, int start, int end, int choice) {
		((SeekBar) editor.findViewById(R.id.startSeekBar)).setProgress(start);
		((SeekBar) editor.findViewById(R.id.endSeekBar)).setProgress(end);
		RadioGroup group = editor.findViewById(R.id.optionGroup);
		if (group.getChildCount() > 0) {
			group.check(group.getChildAt(choice).getId());
		}
		editor.findViewById(R.id.btnExport).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	/** Chooses the music file (put into the media store first) from positionMs, without the original sound. */
	static void chooseMusic(ActivityTrimmerBase editor, File music, int positionMs) {
		MediaScannerConnection.scanFile(RuntimeEnvironment.getApplication(), new String[]{music.getPath()}, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		editor.findViewById(R.id.btnMusic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		((SeekBar) editor.findViewById(R.id.musicSeekBar)).setProgress(positionMs);
		((CheckBox) editor.findViewById(R.id.chkOriginalSound)).setChecked(false);
	}

	/** Exports as above, runs the service and returns the newest file in folder, once the
	 * progress screen has opened the tool's creations screen and found it listed there. */
	@SuppressWarnings("unchecked")
	static File run(ActivityTrimmerBase editor, int start, int end, int choice, File folder) throws Exception {
		Intent service = export(editor, start, end, choice);
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertTrue(AppFlags.isVideoConversionProgress);
		Robolectric.buildIntentService((Class<? extends android.app.IntentService>) Class.forName(
				service.getComponent().getClassName()), service).create().handleIntent().destroy();
		File[] files = folder.listFiles();
		Arrays.sort(files);
		File out = files[files.length - 1];
		ActivityProgressShow progress = Robolectric.buildActivity(ActivityProgressShow.class).setup().get();
		Intent next = shadowOf(progress).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
				next.getComponent().getClassName()), next).setup().get();
		if (!listed(screen, out)) {
			screen.findViewById(R.id.btnFastSpeed).performClick();
		}
		assertTrue(listed(screen, out));
		return out;
	}

	/**
	 * Exports as above and runs the service on another thread (a hang fails the test, where JUnit's
	 * timeout would hang here); returns the text of the result notification the service leaves.
	 */
	@SuppressWarnings("unchecked")
	static String runToNotice(ActivityTrimmerBase editor, int start, int end, int choice) throws Exception {
		Intent service = export(editor, start, end, choice);
		IntentServiceController<?> controller = Robolectric.buildIntentService((Class<? extends IntentService>)
				Class.forName(service.getComponent().getClassName()), service).create();
		Thread thread = new Thread(() -> ReflectionHelpers.callInstanceMethod(controller.get(), "onHandleIntent",
				ReflectionHelpers.ClassParameter.from(Intent.class, service)));
		thread.setDaemon(true);
		thread.start();
		thread.join(60000);
		assertFalse("The export has not ended within a minute.", thread.isAlive());
		controller.destroy();
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(51016).extras.getString(Notification.EXTRA_TEXT);
	}

	private static boolean listed(Activity screen, File out) {
		Adapter list = ((GridView) screen.findViewById(R.id.simpleListview)).getAdapter();
		for (int i = 0; list != null && i < list.getCount(); i++) {
			Object item = list.getItem(i);
			if (out.getName().equals(item) || item instanceof AudioModel && out.getPath().equals(((AudioModel) item).path)) {
				return true;
			}
		}
		return false;
	}
}
