/*
 * Checks MainActivity under Robolectric. It checks that the tool and creation buttons are on
 * screen and that, with all permissions granted, a tool button opens the gallery for a result and
 * sets AppFlags.activityType. Without permissions a click only requests them, and only a full
 * grant goes on. The rating prompt comes on the third launch and stops after the positive answer.
 * The info button opens the about screen showing the version.
 */
package com.fenrevel.videoeditingkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;

import com.fenrevel.videoeditingkit.videogallery.ActivityVideoGallery;
import com.fenrevel.videoeditingkit.mycreations.trimmute.ActivityTrimMuteCreations;
import com.fenrevel.videoeditornew.ActivityMoreInfo;
import com.fenrevel.videoeditornew.AppFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The eight permissions the screen is expected to request, in its order; the request test
	 * expects POST_NOTIFICATIONS at index 7.
	 */
	private static final String[] PERMISSIONS = { Manifest.permission.READ_MEDIA_VIDEO,
			Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,
			Manifest.permission.CAMERA, Manifest.permission.WAKE_LOCK, Manifest.permission.INTERNET,
			Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.POST_NOTIFICATIONS };

	/**
	 * Looks up a view by the text it shows and returns the first match, or null when none is
	 * found, so the assertNotNull checks fail cleanly.
	 */
	private static Button button(MainActivity main, String text) {
		ArrayList<View> found = new ArrayList<>();
		main.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.isEmpty() ? null : (Button) found.get(0);
	}

	@Test
	public void mainScreenShowsBothPagesButtons() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(button(main, "Slow motion"));
		assertNotNull(button(main, "My reverse/add-audio videos"));
		assertNotNull(button(main, "Trim"));
		assertNotNull(button(main, "My resize/square videos"));
	}

	@Test
	public void toolButtonWithPermissionsOpensGalleryWithItsActivityType() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With every permission granted, the click is expected to open the gallery at once instead
		// of asking.
		button(main, "Mute").performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ActivityVideoGallery.class.getName(), gallery.intent.getComponent().getClassName());
		assertEquals(MainActivity.RESULT_LOAD_VIDEO, gallery.requestCode);
		// The Mute tool is expected to record 12 as the tool choice that picks the editor after
		// the gallery.
		assertEquals(12, AppFlags.activityType);
	}

	@Test
	public void withoutPermissionsAFullGrantOpensTheChosenScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		button(main, "My trim/mute videos").performClick();
		// Robolectric records a permission request as a started activity with this action, which
		// shows the click asked instead of opening the screen.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
				shadowOf(main).getNextStartedActivity().getAction());
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission()
				.requestedPermissions[7]);
		int[] granted = new int[PERMISSIONS.length];
		// PERMISSION_GRANTED is 0, so the fresh array already grants all; only entry 0 is set to
		// denied.
		granted[0] = PackageManager.PERMISSION_DENIED;
		main.onRequestPermissionsResult(MainActivity.RequestPermissionCode, PERMISSIONS, granted);
		// A single denied entry is expected to start nothing.
		assertNull(shadowOf(main).getNextStartedActivity());
		granted[0] = PackageManager.PERMISSION_GRANTED;
		// Once every entry is granted, the same callback is expected to open the screen the click
		// chose.
		main.onRequestPermissionsResult(MainActivity.RequestPermissionCode, PERMISSIONS, granted);
		assertEquals(ActivityTrimMuteCreations.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void ratingPromptOnThirdOnlineLaunchAndNotAfterRateNow() {
		// The launch counter lives in shared preferences, which persist across activities in one
		// test, so launches one and two count up without a prompt.
		for (int launch = 1; launch <= 2; launch++) {
			Robolectric.buildActivity(MainActivity.class).setup();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(prompt);
		// The positive button is expected to end prompting for good.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// reset clears the latest dialog, so the final null check only sees dialogs from the
		// launches below.
		ShadowAlertDialog.reset();
		// Four more launches pass the third-launch point again; none may show the prompt.
		for (int launch = 1; launch <= 4; launch++) {
			Robolectric.buildActivity(MainActivity.class).setup();
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void infoButtonOpensMoreInfo() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnInfo).performClick();
		Intent info = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityMoreInfo.class.getName(), info.getComponent().getClassName());
		ActivityMoreInfo screen = Robolectric.buildActivity(ActivityMoreInfo.class, info).setup().get();
		ArrayList<View> version = new ArrayList<>();
		// Exactly one view on the about screen is expected to show the version text.
		screen.getWindow().getDecorView().findViewsWithText(version, "1.26", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, version.size());
	}
}
