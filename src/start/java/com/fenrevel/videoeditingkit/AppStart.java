/*
 * Runs one Robolectric test from a plain main method so the app can be started outside a device.
 * The test can first index the videos of a folder into the emulated media store and print how many
 * the store then holds. It then builds MainActivity and saves a PNG of its window. main hands Run
 * to JUnitCore and turns the result into the exit status.
 */
package com.fenrevel.videoeditingkit;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: indexes the videos of the folder named by -Dvideos into the media store as the device's scanner would, launches MainActivity and writes a
 * picture of its screen to target/main-screen.png.
 */
public class AppStart {
	public static void main(String[] args) {
		// JUnitCore honours the @RunWith on Run, so Robolectric builds the Android environment the
		// test needs, which main alone does not have.
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// The exit status is 0 only when every test passed and 1 otherwise, so a calling script
		// can check the run.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		@Test
		public void start() throws Exception {
			String folder = System.getProperty("videos", "");
			// An absent or empty property skips indexing, and listFiles returns null for a path
			// that is not a directory, which skips it as well.
			File[] videos = folder.isEmpty() ? null : new File(folder).listFiles();
			if (videos != null) {
				for (File video : videos) {
					MediaScannerConnection.scanFile(RuntimeEnvironment.getApplication(),
							new String[] { video.getAbsolutePath() }, null, null);
				}
				// The scans are queued on the main looper; idling it runs them before the query
				// counts the rows.
				shadowOf(Looper.getMainLooper()).idle();
				try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
					System.out.println("Videos in the media store: " + cursor.getCount());
				}
			}
			// setup takes the activity through to a resumed, visible state, so its window has a
			// size for the bitmap below.
			Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			View screen = main.getWindow().getDecorView();
			Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
					Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(picture));
			File png = new File("target/main-screen.png");
			// The relative path resolves against the working directory, and mkdirs creates target
			// when it does not exist yet.
			png.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(png)) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Main screen written to " + png.getAbsolutePath());
		}
	}
}
