/*
 * Tests ActivityImageOutput, whose content depends on AppFlags.activityType set before launch.
 * With 5 it lists saved audio; with 6 it starts on an image tab and has an audio tab as well. The
 * audio tests cover newest-first order, deletion, setting the default ringtone once write-settings
 * access is allowed, and opening the contact picker after the contacts grant. The image tests
 * cover the grabbed frame's item dialog, the rotate-and-save editor with a list refresh, and
 * handing the image to other apps as a FileProvider content URI. Every file is written and then
 * scanned, so the screen's media store queries find it.
 */
package com.fenrevel.videoeditingkit.mycreations.audioimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.core.content.FileProvider;

import com.fenrevel.videoeditingkit.R;
import com.fenrevel.videoeditingkit.TestMedia;
import com.fenrevel.videoeditingkit.mycreations.audioimage.audio.files.AudioModel;
import com.fenrevel.videoeditornew.AppFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ActivityImageOutputTest {
	/**
	 * Robolectric gives each test a fresh application, so the media store and files start empty
	 * every time.
	 */
	Application app = RuntimeEnvironment.getApplication();

	/**
	 * Returns the same file after its scan has run on the idled main looper.
	 */
	private File scanned(File file) {
		MediaScannerConnection.scanFile(app, new String[]{file.getAbsolutePath()}, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		return file;
	}

	/**
	 * One second of a 440 Hz tone, written as mp3 because of the name, in the folder the audio tab
	 * lists.
	 */
	private File audio(String name) throws Exception {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "CE_VideoEditor/MyAudio");
		return scanned(TestMedia.sound(new File(dir, name), 1, 440));
	}

	/**
	 * activityType is static and read at launch, so it must be set before the screen is built;
	 * each test sets it, so no value leaks between tests.
	 */
	private ActivityImageOutput open(int activityType) {
		AppFlags.activityType = activityType;
		return Robolectric.buildActivity(ActivityImageOutput.class).setup().get();
	}

	private ListAdapter list(ActivityImageOutput screen) {
		return ((GridView) screen.findViewById(R.id.simpleListview)).getAdapter();
	}

	/**
	 * Clicks a button inside a row view built by the adapter's getView, not one already laid out
	 * on screen.
	 */
	private void click(ActivityImageOutput screen, int position, int button) {
		GridView grid = screen.findViewById(R.id.simpleListview);
		grid.getAdapter().getView(position, null, grid).findViewById(button).performClick();
	}

	@Test
	public void audioTabListsNewestFirstAndDeleteRemovesRowAndFile() throws Exception {
		// Scanned one after the other, the later file is expected at position 0.
		File older = audio("CE_Audio_1.mp3");
		File newer = audio("CE_Audio_2.mp3");
		ActivityImageOutput screen = open(5);
		assertEquals(2, list(screen).getCount());
		assertEquals(newer.getAbsolutePath(), ((AudioModel) list(screen).getItem(0)).path);

		click(screen, 0, R.id.btnDelete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs any work the delete posted to the main looper before the list is read again.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(newer.exists());
		assertEquals(1, list(screen).getCount());
		assertEquals(older.getAbsolutePath(), ((AudioModel) list(screen).getItem(0)).path);
	}

	@Test
	public void ringtoneAsksForWriteSettingsThenSetsTheCopy() throws Exception {
		File song = audio("CE_Audio_1.mp3");
		ActivityImageOutput screen = open(5);
		AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
		// With the write-settings app op refused, the ringtone button is expected to send the user
		// to the system page for that access.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		click(screen, 0, R.id.btnRingtone);
		ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());

		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// The result code is RESULT_CANCELED, yet the copy is still expected, so the screen has to
		// check access again on return rather than trust the code.
		shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		// The ringtone is expected as a byte-for-byte copy under media/ringtone in the external
		// storage root.
		File copy = new File(Environment.getExternalStorageDirectory(), "media/ringtone/myRingTone.mp3");
		assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(copy.toPath()));
		// The default ringtone URI must lead to the store row of the copy, not of the original.
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		try (Cursor c = app.getContentResolver().query(ringtone, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(copy.getAbsolutePath(), c.getString(0));
		}
	}

	@Test
	public void contactRingtoneAsksForContactsThenOpensThePicker() throws Exception {
		audio("CE_Audio_1.mp3");
		ActivityImageOutput screen = open(5);
		click(screen, 0, R.id.btnContactRingtone);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		// The click is expected to request permissions with the screen's own request code.
		assertEquals(ActivityImageOutput.RequestPermissionCode, request.requestCode);

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
		// The grant is made in the shadow first, so any later permission check agrees with the
		// callback.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		// 22 is the request code the screen is expected to use for the contact picker.
		assertEquals(22, picker.requestCode);
	}

	@Test
	public void audioTabShowsAfterAnEmptyImageTab() throws Exception {
		audio("CE_Audio_1.mp3");
		ActivityImageOutput screen = open(6);
		// btnSlowSpeed is expected to switch to the audio tab, which must list the file and show
		// the grid even though the image tab was empty.
		screen.findViewById(R.id.btnSlowSpeed).performClick();
		assertEquals(1, list(screen).getCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.simpleListview).getVisibility());
	}

	/** A 40 x 20 frame saved where the grab frame screen saves them, indexed. */
	private File image() throws Exception {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CE_VideoEditor/MyImages");
		dir.mkdirs();
		File image = new File(dir, "CE_Image1.jpg");
		try (FileOutputStream out = new FileOutputStream(image)) {
			// A 40 x 20 frame makes a quarter turn visible as swapped sides after the edit.
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return scanned(image);
	}

	@Test
	public void grabbedFrameShowsAndEditTurnsItAndRefreshesTheList() throws Exception {
		File image = image();
		ActivityImageOutput screen = open(6);
		ListAdapter before = list(screen);
		assertEquals(1, before.getCount());
		assertEquals(image.getAbsolutePath(), ((ImageOutputMediaModel) before.getItem(0)).url);

		((GridView) screen.findViewById(R.id.simpleListview)).performItemClick(null, 0, 0);
		// The editor's intent is only recorded, so the test builds ActivitEditImage itself from
		// that intent.
		ShadowDialog.getLatestDialog().findViewById(R.id.editImg).performClick();
		ShadowActivity.IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
		ActivitEditImage editor = Robolectric.buildActivity(ActivitEditImage.class, edit.intent).setup().get();
		editor.findViewById(R.id.btnRotate).performClick();
		// Saving is expected to rewrite the same file, so 40 x 20 becomes 20 x 40 and the store
		// row's width becomes 20.
		editor.findViewById(R.id.btnSave).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(image.getAbsolutePath(), size);
		assertEquals(20, size.outWidth);
		assertEquals(40, size.outHeight);
		try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.WIDTH},
				MediaStore.Images.Media.DATA + "=?", new String[]{image.getAbsolutePath()}, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(20, c.getInt(0));
		}

		// RESULT_OK is delivered to the output screen, which is then expected to reload its list.
		shadowOf(screen).receiveResult(edit.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		// A different adapter object shows the list was rebuilt rather than left as it was.
		assertNotSame(before, list(screen));
		assertEquals(1, list(screen).getCount());
	}

	@Test
	public void viewAndShareHandTheImageAsAContentUri() throws Exception {
		// As on a device, the public folders lie under the external storage root (Robolectric keeps them apart).
		ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
		// Attached afresh, the provider drops the folders FileProvider kept from an earlier test.
		Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication().getPackageManager()
				.resolveContentProvider("com.fenrevel.videoeditingkit.fileprovider", 0));
		File image = image();
		ActivityImageOutput screen = open(6);
		GridView grid = screen.findViewById(R.id.simpleListview);
		grid.performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.viewImg).performClick();
		Intent view = shadowOf(screen).getNextStartedActivity();
		// Android 7 and later refuse a file URI handed to another app.
		assertEquals("content://com.fenrevel.videoeditingkit.fileprovider", view.getData().getScheme() + "://" + view.getData().getAuthority());
		// The receiving app needs this read grant to open the content URI.
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Reading through the resolver shows the URI leads to the same bytes as the file.
		try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
			assertArrayEquals(Files.readAllBytes(image.toPath()), in.readAllBytes());
		}
		// The item is clicked again to open a fresh dialog for the share button.
		grid.performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.shareImg).performClick();
		// Sharing goes through a chooser, whose EXTRA_INTENT holds the send intent; its stream
		// must be the same URI as the view intent's.
		Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(view.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
