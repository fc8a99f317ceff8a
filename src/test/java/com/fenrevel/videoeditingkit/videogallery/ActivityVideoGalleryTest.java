/*
 * Drives the video gallery as a user would: MainActivity's "Grab frame" button starts it for a
 * result, its grid first lists buckets (folders holding indexed videos), then the videos of a
 * tapped bucket, and a pick or a camera recording finishes it with a result handed back to
 * MainActivity. Videos are generated with TestMedia and added to the media store through
 * MediaScannerConnection, which is how the gallery finds them. openGallery sets main and
 * toGallery, which pick uses later, so it must run first in each test. The tests cover bucket
 * counts, newest-first order, the too-short dialog, back navigation and recording through the
 * app's FileProvider.
 */
package com.fenrevel.videoeditingkit.videogallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.fenrevel.videoeditingkit.MainActivity;
import com.fenrevel.videoeditingkit.R;
import com.fenrevel.videoeditingkit.TestMedia;
import com.fenrevel.videoeditingkit.videotrimmer.activities.ActivityGrabFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ActivityVideoGalleryTest {
	/**
	 * Public Movies folder under which every test video is written.
	 */
	private final File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
	private MainActivity main;
	private ShadowActivity.IntentForResult toGallery;

	/** A video of the given length, indexed as the device's scanner would have done. */
	private File video(String path, double seconds) throws Exception {
		// 64x48 at 10 fps with a tone value of 0 and grey frames, then indexed.
		return scan(TestMedia.video(new File(movies, path), 64, 48, seconds, 10, 0, (f, x, y) -> 0x808080));
	}

	private static File scan(File file) {
		// Adds the file to the media store so the gallery's query can list it; mime types and
		// callback are left null.
		MediaScannerConnection.scanFile(RuntimeEnvironment.getApplication(), new String[]{file.getPath()}, null, null);
		return file;
	}

	/** MainActivity's Grab frame button opens the gallery. */
	private ActivityVideoGallery openGallery() {
		// Grants the runtime permissions up front so checks for them pass during setup and the
		// button click.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO,
				Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,
				Manifest.permission.CAMERA, Manifest.permission.WAKE_LOCK, Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.POST_NOTIFICATIONS);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ArrayList<View> found = new ArrayList<>();
		// The button is found by its label text rather than by id; the first match is clicked.
		main.getWindow().getDecorView().findViewsWithText(found, "Grab frame", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		// The gallery is built from the very intent MainActivity started, so any extras it set
		// reach the gallery.
		toGallery = shadowOf(main).getNextStartedActivityForResult();
		return Robolectric.buildActivity(ActivityVideoGallery.class, toGallery.intent).setup().get();
	}

	private static GridView grid(ActivityVideoGallery gallery) {
		// One grid serves both levels; its adapter tells whether buckets or videos are showing.
		return (GridView) gallery.findViewById(R.id.gridview12);
	}

	private static void tapBucket(ActivityVideoGallery gallery, String name) {
		GridView grid = grid(gallery);
		// Items are cast to CustomList_Bucket, so this only works while buckets are listed; every
		// bucket with the name gets a click.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((CustomList_Bucket) grid.getAdapter().getItem(i)).bucketName.equals(name)) {
				grid.getAdapter().getView(i, null, grid).performClick();
			}
		}
	}

	/** Picks the first (newest) video of the bucket and hands the result back to MainActivity. */
	private void pick(ActivityVideoGallery gallery, String bucket) {
		tapBucket(gallery, bucket);
		// Confirms the tap switched the grid to videos before row 0 is clicked.
		assertTrue(grid(gallery).getAdapter() instanceof AdapterVideoItem);
		grid(gallery).getAdapter().getView(0, null, grid(gallery)).performClick();
		assertTrue(gallery.isFinishing());
		// Hands the gallery's result code back on MainActivity's own request intent, as the system
		// would after the gallery finishes; no data intent is passed.
		shadowOf(main).receiveResult(toGallery.intent, shadowOf(gallery).getResultCode(), null);
	}

	@Test
	public void pickedVideoOpensTheEditorOfTheActivityType() throws Exception {
		// Two videos in Trip, one in Other.
		File older = video("Trip/older.mp4", 2);
		// The older file is dated a minute back and scanned again so the store picks up the new
		// date and newer sorts first.
		older.setLastModified(System.currentTimeMillis() - 60000);
		scan(older);
		File newer = video("Trip/newer.mp4", 2);
		video("Other/other.mp4", 2);
		// A picture in Pictures, indexed too, to show that images do not form a bucket.
		File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "p.jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		scan(picture);

		ActivityVideoGallery gallery = openGallery();
		// Two buckets, Trip and Other; the JPEG adds none.
		assertEquals(2, grid(gallery).getAdapter().getCount());
		tapBucket(gallery, "Trip");
		// Trip holds its two videos.
		assertEquals(2, grid(gallery).getAdapter().getCount());
		// Back from the video list returns to buckets, so pick can tap Trip afresh.
		gallery.onBackPressed();
		pick(gallery, "Trip");
		// The pick makes MainActivity start the editor for the current tool.
		ShadowActivity.IntentForResult editor = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ActivityGrabFrame.class.getName(), editor.intent.getComponent().getClassName());
		// The path arrives in the "videouripath" extra and must be newer's, proving row 0 is the
		// newest.
		assertEquals(newer.getPath(), editor.intent.getStringExtra("videouripath"));
	}

	@Test
	public void clipOfOneSecondGetsTheRetryDialog() throws Exception {
		// A clip of exactly 1 s, the length the dialog message rejects.
		video("Short/one.mp4", 1);
		pick(openGallery(), "Short");
		// No editor is started for the short clip; the retry dialog shows instead.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		assertEquals("Video should be more than 1 second.Try Again",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void backFromVideosShowsBucketsAndBackFromBucketsLeaves() throws Exception {
		video("Trip/a.mp4", 2);
		ActivityVideoGallery gallery = openGallery();
		tapBucket(gallery, "Trip");
		// The on-screen back button, like the system back below, leaves the video list for the
		// buckets.
		gallery.btnBack.performClick();
		assertTrue(grid(gallery).getAdapter() instanceof AdapterBucket);
		tapBucket(gallery, "Trip");
		assertTrue(grid(gallery).getAdapter() instanceof AdapterVideoItem);
		gallery.onBackPressed();
		assertTrue(grid(gallery).getAdapter() instanceof AdapterBucket);
		// The title goes back to "Gallery" at bucket level.
		assertEquals("Gallery", ((TextView) gallery.findViewById(R.id.txt)).getText().toString());
		assertFalse(gallery.isFinishing());
		// A second back at bucket level finishes the gallery.
		gallery.onBackPressed();
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void recordingWithTheCameraIsReturned() throws Exception {
		// As on a device, the public folders lie under the external storage root (Robolectric keeps them apart).
		ShadowEnvironment.setExternalStorageDirectory(movies.getParentFile().toPath());
		// Attached afresh, the provider drops the folders FileProvider kept from an earlier test.
		Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication().getPackageManager()
				.resolveContentProvider("com.fenrevel.videoeditingkit.fileprovider", 0));
		ActivityVideoGallery gallery = openGallery();
		// The camera button starts a video capture for a result.
		gallery.findViewById(R.id.btnCamera).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(gallery).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
		// Android 7 and later refuse a file URI here: the camera app gets one of the app's provider and writes through it.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Only scheme and authority are checked; the path part depends on FileProvider's
		// configuration.
		assertEquals("content://com.fenrevel.videoeditingkit.fileprovider", output.getScheme() + "://" + output.getAuthority());
		File recorded = TestMedia.video(new File(movies, "recorded.mp4"), 64, 48, 2, 10, 0, (f, x, y) -> 0);
		// Writes the recording through the content resolver, as a camera app would, into the file
		// the provider maps the URI to.
		try (OutputStream out = gallery.getContentResolver().openOutputStream(output)) {
			Files.copy(recorded.toPath(), out);
		}
		shadowOf(gallery).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertTrue(gallery.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		// The gallery stores the kept path in static videoUri; it must lie in
		// Movies/CE_VidEditorCam and hold the recorded bytes unchanged.
		assertEquals(new File(movies, "CE_VidEditorCam"), new File(ActivityVideoGallery.videoUri).getParentFile());
		assertArrayEquals(Files.readAllBytes(recorded.toPath()), Files.readAllBytes(new File(ActivityVideoGallery.videoUri).toPath()));
	}
}
