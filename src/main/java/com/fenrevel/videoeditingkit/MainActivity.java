/*
 * Serves as the app's home screen. It hosts a two-tab ViewPager, keeps a static handle to itself
 * and a preloaded interstitial ad, and routes each tool choice either to a video picker or to a
 * list of saved outputs. When the picker returns a clip, the clip's duration is checked and the
 * clip is forwarded to the editor chosen by the shared AppFlags.activityType. An editor that
 * returns OK while a conversion is running leads to a progress screen, and that screen returning
 * OK closes this activity. It also counts launches to decide when to prompt for a rating, and it
 * requests runtime permissions before it calls openActivity.
 */
package com.fenrevel.videoeditingkit;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_MEDIA_AUDIO;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_MEDIA_VIDEO;
import static android.Manifest.permission.WAKE_LOCK;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.fenrevel.videoeditingkit.mergevideo.ActivitySelectedVideoListMerge;
import com.fenrevel.videoeditingkit.mycreations.audioimage.ActivityImageOutput;
import com.fenrevel.videoeditingkit.mycreations.mergeaudiovideo.ActivityMergeVideoAudioCreations;
import com.fenrevel.videoeditingkit.mycreations.resizesquare.ActivityResizeSquareCreations;
import com.fenrevel.videoeditingkit.mycreations.reverseaddaudio.ActivityReverseAddAudioCreations;
import com.fenrevel.videoeditingkit.mycreations.rotateflip.ActivityRotateFlipCreations;
import com.fenrevel.videoeditingkit.mycreations.slowfast.ActivitySlowFastCreations;
import com.fenrevel.videoeditingkit.mycreations.trimmute.ActivityTrimMuteCreations;
import com.fenrevel.videoeditingkit.videogallery.ActivityVideoGallery;
import com.fenrevel.videoeditingkit.videotoaudioextractor.ActivitySelectedVideoList;
import com.fenrevel.videoeditingkit.videotrimmer.activities.ActivityGrabFrame;
import com.fenrevel.videoeditingkit.videotrimmer.activities.ActivityTrimmerAddAudio;
import com.fenrevel.videoeditingkit.videotrimmer.activities.ActivityTrimmerFlip;
import com.fenrevel.videoeditingkit.videotrimmer.activities.ActivityTrimmerMp3;
import com.fenrevel.videoeditingkit.videotrimmer.activities.ActivityTrimmerResize;
import com.fenrevel.videoeditingkit.videotrimmer.activities.ActivityTrimmerReverse;
import com.fenrevel.videoeditingkit.videotrimmer.activities.ActivityTrimmerRotate;
import com.fenrevel.videoeditingkit.videotrimmer.activities.ActivityTrimmerSlowFast;
import com.fenrevel.videoeditingkit.videotrimmer.activities.ActivityTrimmerSquare;
import com.fenrevel.videoeditingkit.videotrimmer.activities.ActivityTrimmerTrimMute;
import com.fenrevel.videoeditornew.ActivityMoreInfo;
import com.fenrevel.videoeditornew.ActivityProgressShow;
import com.fenrevel.videoeditornew.AppFlags;
import com.fenrevel.videoeditornew.Settings;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class MainActivity extends FragmentActivity {
	/**
	 * Request codes that onActivityResult tells apart: picker results, editor results and
	 * progress-screen results; the three values must stay distinct.
	 */
	public static final int RESULT_LOAD_VIDEO = 1111;
	public static final int RESULT_TRIMER_ACTIVITY = 2222;
	public static final int RESULT_PROGRESS_ACTIVITY = 3333;

	/**
	 * Static handle to the latest created instance; openActivity and convertDpToPx go through
	 * it.
	 */
	public static MainActivity activityContext;
	/**
	 * Shared slot for the most recently loaded interstitial; loadAd fills it, and it is set to
	 * null after the ad is dismissed, fails to show or fails to load.
	 */
	public static InterstitialAd interstitial;

	private ViewPager viewPager;
	/**
	 * Holds the openActivity id to open once permissions are granted.
	 */
	static public int actOpenVal = 1;
	int activityVal = 1;

	private Settings setting;
	/**
	 * Path of the clip the picker returned; it is copied from ActivityVideoGallery.videoUri on
	 * each successful pick.
	 */
	private String videoPath;

	private TabPagerAdapter tabPagerAdapter;
	/**
	 * The tab buttons mirror the ViewPager position: the selected tab gets btn_tab2 and the other
	 * gets btn_tab1.
	 */
	Button tab1, tab2, btnMore;
	private AdView adView;
	private FrameLayout adContainerView;
	/**
	 * Builds the screen, resets shared flags and starts the interstitial preload; the order below
	 * matters because the listeners and the rating check use the views and settings found first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window flags are set before setContentView so the layout is inflated in full-screen
		// mode.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main_new);
		// The initialization listener is empty, so nothing here waits for the ads SDK before
		// loadAd is called a few lines later.
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});
		// Each new instance replaces the static handle, so openActivity and convertDpToPx always
		// act on the latest MainActivity.
		activityContext = this;
		// Resets the pending tool id to the first entry on each create, so a stale id from an
		// earlier instance is not reopened after a permission grant.
		actOpenVal = 1;
		viewPager = findViewById(R.id.viewPager);
		tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(tabPagerAdapter);
		
		setting = Settings.getSettings(this);
		// Both interstitial counters in AppFlags go back to 0 on every creation of this screen.
		AppFlags.ActvityVideoGallery_Interstitial=0;
		AppFlags.ActvityOutput_Interstitial=0;
		
		btnMore=findViewById(R.id.btnInfo);
		tab1=findViewById(R.id.btntab1);
		tab2=findViewById(R.id.btntab2);
		// Page 0 is shown first, so tab1 starts with the selected look; onPageSelected keeps the
		// same pairing later.
		tab1.setBackgroundResource(R.drawable.btn_tab2);
		tab2.setBackgroundResource(R.drawable.btn_tab1);
		
		// If a conversion is still running, the progress screen opens at once;
		// RESULT_PROGRESS_ACTIVITY lets onActivityResult finish this screen when that screen
		// returns OK. A failure to start it is ignored.
		if (AppFlags.isVideoConversionProgress) {
			try {
				Intent progress = new Intent(MainActivity.this,
						ActivityProgressShow.class);
				startActivityForResult(progress, RESULT_PROGRESS_ACTIVITY);
			} catch (Exception e) {

			}

		}

		loadAd();

		btnMore.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent gotoAct = new Intent(MainActivity.this,
						ActivityMoreInfo.class);
				startActivity(gotoAct);		
			}
		});
		tab1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(0);
			}
		});
		tab2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(1);
			}
		});
		// Swipes and tab taps both end in onPageSelected, so the tab backgrounds are updated in
		// one place.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				if(position==0)
				{
					tab1.setBackgroundResource(R.drawable.btn_tab2);
					tab2.setBackgroundResource(R.drawable.btn_tab1);
				}
				else
				{
					tab1.setBackgroundResource(R.drawable.btn_tab1);
					tab2.setBackgroundResource(R.drawable.btn_tab2);
				}
			}
		});
		// The launch counter rises by one on every create. The prompt needs the device online, no
		// conversion running, a count of at least 3 and no earlier rating; for example, counts 1
		// and 2 pass silently, and at 3 the prompt shows and the counter drops back to 0.
		setting.setCounter(setting.getCounter() + 1);
		if (AppFlags.isOnline(this) && !AppFlags.isVideoConversionProgress) {
			if (setting.getCounter() >= 3 && !setting.getRatingFlag()) {
				rateAlert();
				setting.setCounter(0);
			}
		}

	}
	public static void refFragments() {
	}
	/**
	 * Maps a tool id to a screen: ids 1 to 8 and 13 to 18 open the video picker for a result,
	 * flagged with adsFlag; ids 9 to 12 and 19 to 21 open a saved-output list without waiting for
	 * a result. Any other id starts nothing. It goes through the static activityContext, so it
	 * works when called on a different instance, and picker results come back to that instance's
	 * onActivityResult.
	 */
	public void openActivity(int activityId) {
		if(activityId==1)
		{
			Intent go = new Intent(activityContext,ActivityVideoGallery.class);
			go.putExtra("adsFlag", true);
			activityContext.startActivityForResult(go, RESULT_LOAD_VIDEO);
		}
		else if(activityId==2)
		{
			Intent go = new Intent(activityContext,ActivityVideoGallery.class);
			go.putExtra("adsFlag", true);
			activityContext.startActivityForResult(go, RESULT_LOAD_VIDEO);
		}
		else if(activityId==3)
		{
			Intent go = new Intent(activityContext,ActivityVideoGallery.class);
			go.putExtra("adsFlag", true);
			activityContext.startActivityForResult(go, RESULT_LOAD_VIDEO);
		}
		else if(activityId==4)
		{
			Intent go = new Intent(activityContext,ActivityVideoGallery.class);
			go.putExtra("adsFlag", true);
			activityContext.startActivityForResult(go, RESULT_LOAD_VIDEO);
		}
		else if(activityId==5)
		{
			Intent go = new Intent(activityContext,ActivityVideoGallery.class);
			go.putExtra("adsFlag", true);
			activityContext.startActivityForResult(go, RESULT_LOAD_VIDEO);
		}
		else if(activityId==6)
		{
			Intent go = new Intent(activityContext,ActivityVideoGallery.class);
			go.putExtra("adsFlag", true);
			activityContext.startActivityForResult(go, RESULT_LOAD_VIDEO);
		}
		else if(activityId==7)
		{
			Intent go = new Intent(activityContext,ActivityVideoGallery.class);
			go.putExtra("adsFlag", true);
			activityContext.startActivityForResult(go, RESULT_LOAD_VIDEO);
		}
		else if(activityId==8)
		{
			Intent go = new Intent(activityContext,ActivityVideoGallery.class);
			go.putExtra("adsFlag", true);
			activityContext.startActivityForResult(go, RESULT_LOAD_VIDEO);
		}
		else if(activityId==9)
		{
			Intent go = new Intent(activityContext,ActivitySlowFastCreations.class);
			activityContext.startActivity(go);
		}
		else if(activityId==10)
		{
			Intent go = new Intent(activityContext,ActivityRotateFlipCreations.class);
			activityContext.startActivity(go);
		}
		else if(activityId==11)
		{
			Intent go = new Intent(activityContext,ActivityImageOutput.class);
			activityContext.startActivity(go);
		}
		else if(activityId==12)
		{
			Intent go = new Intent(activityContext,ActivityReverseAddAudioCreations.class);
			activityContext.startActivity(go);
		}
		else if(activityId==13)
		{
			Intent go = new Intent(activityContext,ActivityVideoGallery.class);
			go.putExtra("adsFlag", true);
			activityContext.startActivityForResult(go, RESULT_LOAD_VIDEO);
		}
		else if(activityId==14)
		{
			Intent go = new Intent(activityContext,ActivityVideoGallery.class);
			go.putExtra("adsFlag", true);
			activityContext.startActivityForResult(go, RESULT_LOAD_VIDEO);
		}
		else if(activityId==15)
		{
			Intent go = new Intent(activityContext,ActivityVideoGallery.class);
			go.putExtra("adsFlag", true);
			activityContext.startActivityForResult(go, RESULT_LOAD_VIDEO);
		}
		else if(activityId==16)
		{
			Intent go = new Intent(activityContext,ActivityVideoGallery.class);
			go.putExtra("adsFlag", true);
			activityContext.startActivityForResult(go, RESULT_LOAD_VIDEO);
		}
		else if(activityId==17)
		{
			Intent go = new Intent(activityContext,ActivityVideoGallery.class);
			go.putExtra("adsFlag", true);
			activityContext.startActivityForResult(go, RESULT_LOAD_VIDEO);
		}
		else if(activityId==18)
		{
			Intent go = new Intent(activityContext,ActivityVideoGallery.class);
			go.putExtra("adsFlag", true);
			activityContext.startActivityForResult(go, RESULT_LOAD_VIDEO);
		}
		else if(activityId==19)
		{
			Intent go = new Intent(activityContext,ActivityTrimMuteCreations.class);
			activityContext.startActivity(go);
		}
		else if(activityId==20)
		{
			Intent go = new Intent(activityContext,ActivityMergeVideoAudioCreations.class);
			activityContext.startActivity(go);
		}
		else if(activityId==21)
		{
			Intent go = new Intent(activityContext,ActivityResizeSquareCreations.class);
			activityContext.startActivity(go);
		}
	}
	/**
	 * The three checks below are separate ifs, not an else chain, so each request code is judged
	 * on its own.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The progress screen returning OK ends the home screen as well.
		if (requestCode == RESULT_PROGRESS_ACTIVITY
				&& resultCode == RESULT_OK) {
			this.finish();
		}
		// After an editor returns OK, the progress screen opens only if a conversion is marked as
		// running.
		if (resultCode == RESULT_OK && requestCode == RESULT_TRIMER_ACTIVITY
				&& AppFlags.isVideoConversionProgress) {
			try {
				Intent progress = new Intent(MainActivity.this,
						ActivityProgressShow.class);
				startActivityForResult(progress, RESULT_PROGRESS_ACTIVITY);
			} catch (Exception e) {

			}
		}
		if (resultCode == RESULT_OK && requestCode == RESULT_LOAD_VIDEO) {
			// The picked path is read from a static field on the picker class, not from the
			// returned Intent, so that field must be set before the picker finishes.
			videoPath = ActivityVideoGallery.videoUri;
			try {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(videoPath);
				// METADATA_KEY_DURATION is in milliseconds; if the key is missing, parseLong gets
				// null and throws, which leads to the toast below.
				String time = retriever
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				retriever.release();
				long duration = Long.parseLong(time);
				// Clips must be longer than 1500 ms; for example, a 1200 ms clip goes to the retry
				// dialog, while a 4000 ms clip is forwarded.
				if (duration > 1500) {
					// AppFlags.activityType, set before the picker opened, selects the editor.
					// Types 1 and 2 share one editor that is told "slow" or "fast", and types 11
					// and 12 both open the trim/mute editor. Any value not listed here, such as 9
					// or 10, starts nothing.
					if (AppFlags.activityType == 1) {
						Intent triming = new Intent(MainActivity.this,
								ActivityTrimmerSlowFast.class);
						triming.putExtra("videouripath", videoPath);
						triming.putExtra("vidType", "slow");
						startActivityForResult(triming, RESULT_TRIMER_ACTIVITY);
					}
					else if (AppFlags.activityType == 2) {
						Intent triming = new Intent(MainActivity.this,
								ActivityTrimmerSlowFast.class);
						triming.putExtra("videouripath", videoPath);
						triming.putExtra("vidType", "fast");
						startActivityForResult(triming, RESULT_TRIMER_ACTIVITY);
					} else if (AppFlags.activityType ==3) {
						Intent m = new Intent(MainActivity.this,
								ActivityTrimmerRotate.class);
						m.putExtra("videouripath", videoPath);
						startActivityForResult(m, RESULT_TRIMER_ACTIVITY);
					} 
					else if (AppFlags.activityType ==4) {
						Intent m = new Intent(MainActivity.this,
								ActivityTrimmerFlip.class);
						m.putExtra("videouripath", videoPath);
						startActivityForResult(m, RESULT_TRIMER_ACTIVITY);
					} 
					else if (AppFlags.activityType ==5) {
						Intent m = new Intent(MainActivity.this,
								ActivityTrimmerMp3.class);
						m.putExtra("videouripath", videoPath);
						startActivityForResult(m, RESULT_TRIMER_ACTIVITY);
					} 
					else if (AppFlags.activityType ==6) {
						Intent m = new Intent(MainActivity.this,
								ActivityGrabFrame.class);
						m.putExtra("videouripath", videoPath);
						startActivityForResult(m, RESULT_TRIMER_ACTIVITY);
					} 
					else if (AppFlags.activityType ==7) {
						Intent m = new Intent(MainActivity.this,
								ActivityTrimmerAddAudio.class);
						m.putExtra("videouripath", videoPath);
						startActivityForResult(m, RESULT_TRIMER_ACTIVITY);
					} 
					else if (AppFlags.activityType ==8) {
						Intent m = new Intent(MainActivity.this,
								ActivityTrimmerReverse.class);
						m.putExtra("videouripath", videoPath);
						startActivityForResult(m, RESULT_TRIMER_ACTIVITY);
					} 
					else if (AppFlags.activityType ==11) {
						Intent m = new Intent(MainActivity.this,
								ActivityTrimmerTrimMute.class);
						m.putExtra("videouripath", videoPath);
						startActivityForResult(m, RESULT_TRIMER_ACTIVITY);
					} 
					else if (AppFlags.activityType ==12) {
						Intent m = new Intent(MainActivity.this,
								ActivityTrimmerTrimMute.class);
						m.putExtra("videouripath", videoPath);
						startActivityForResult(m, RESULT_TRIMER_ACTIVITY);
					} 
					else if (AppFlags.activityType ==13) {
						Intent m = new Intent(MainActivity.this,
								ActivityTrimmerSquare.class);
						m.putExtra("videouripath", videoPath);
						startActivityForResult(m, RESULT_TRIMER_ACTIVITY);
					} 
					else if (AppFlags.activityType ==14) {
						Intent m = new Intent(MainActivity.this,
								ActivityTrimmerResize.class);
						m.putExtra("videouripath", videoPath);
						startActivityForResult(m, RESULT_TRIMER_ACTIVITY);
					}
					else if (AppFlags.activityType ==15) {
						Intent m = new Intent(MainActivity.this,
								ActivitySelectedVideoListMerge.class);
						m.putExtra("videouripath", videoPath);
						startActivityForResult(m, RESULT_TRIMER_ACTIVITY);
					} 
					else if (AppFlags.activityType ==16) {
						Intent m = new Intent(MainActivity.this,
								ActivitySelectedVideoList.class);
						m.putExtra("videouripath", videoPath);
						startActivityForResult(m, RESULT_TRIMER_ACTIVITY);
					} 
				} else {
					// The dialog's Yes button reopens the picker with the same request code, so a
					// new pick comes back through this same branch.
					alertDialoGallery();
				}
			} catch (Exception e) {
				// Any failure while reading metadata or starting an editor ends here, so a bad
				// file shows a message instead of crashing the screen.
				Toast.makeText(this, "Selected video not supported.",
						Toast.LENGTH_LONG).show();
			}
		}
	}
	/**
	 * Shows a dialog that cannot be cancelled and asks the user to pick a longer clip; No only
	 * closes the dialog.
	 */
	public void alertDialoGallery() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Info");
		alertDialogBuilder
				.setMessage("Video should be more than 1 second.Try Again");
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent upload = new Intent(MainActivity.this,ActivityVideoGallery.class);
						startActivityForResult(upload, RESULT_LOAD_VIDEO);
					}
				});

		alertDialogBuilder.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setIcon(R.drawable.info);
		alertDialog.show();

	}
	
	/**
	 * Rating prompt that cannot be cancelled; Later does nothing, and because onCreate already
	 * reset the counter, the prompt comes back after three more launches.
	 */
	public void rateAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Rating!");
		builder.setCancelable(false);
		builder.setMessage("Please Rate us in Play Store.");
		builder.setPositiveButton("Rate Now",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The rated flag is saved before the store is opened, so onCreate's check
						// stops showing the prompt even if no store page can be opened.
						setting.setRatingFlag(true);
						// Tries the store app's market scheme first; if no activity handles it,
						// the ActivityNotFoundException falls back to the store's web page.
						try {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("market://details?id=com.fenrevel.videoeditingkit")));

						} catch (ActivityNotFoundException e) {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id=com.fenrevel.videoeditingkit")));
						}
					}
				});
		builder.setNegativeButton("Later",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	/**
	 * The banner is paused and resumed with the activity; adView stays null until loadBanner
	 * creates it, hence the null checks.
	 */
	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	/**
	 * Releases the banner before the activity is torn down; any error thrown while destroying it
	 * is swallowed so super.onDestroy still runs.
	 */
	@Override
	protected void onDestroy() {
		try {
			if (adView != null) {
				adView.destroy();
			}
		} catch (Exception e) {
		}
		super.onDestroy();
	}
	/**
	 * Converts dp to whole pixels by rounding: size 16 at density 2.75 gives 16 * 2.75 + 0.5 =
	 * 44.5, which is cast down to 44.
	 */
	public static int convertDpToPx(int size, Context context) {
		// Get the screen's density scale
		float scale = 0.0f;
		try {
			// Uses the static activity's density first; if that throws, such as when no instance
			// exists yet, it falls back to the given context.
			scale = MainActivity.activityContext.getResources().getDisplayMetrics().density;
		} catch (Exception e) {
			scale = context.getResources().getDisplayMetrics().density;
		}
		// Convert the dps to pixels, based on density scale
		return (int) (size * scale + 0.5f);
	}
	/**
	 * Requests runtime permissions by API level: on API 33 and later the media-specific read
	 * permissions plus notifications, and below that the external storage pair. The result arrives
	 * in onRequestPermissionsResult under RequestPermissionCode.
	 */
	public void RequestMultiplePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// The position of each entry here is the index that onRequestPermissionsResult reads,
			// so both lists must be kept in the same order.
			ActivityCompat.requestPermissions(MainActivity.this, new String[]
					{
							READ_MEDIA_VIDEO,
							READ_MEDIA_AUDIO,					
							READ_MEDIA_IMAGES,
							Manifest.permission.CAMERA,
							Manifest.permission.WAKE_LOCK,
							Manifest.permission.INTERNET,
							Manifest.permission.ACCESS_NETWORK_STATE,
							Manifest.permission.POST_NOTIFICATIONS
					}, RequestPermissionCode);
		}
		else
		{
			ActivityCompat.requestPermissions(MainActivity.this, new String[]
					{
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.CAMERA,
							Manifest.permission.WAKE_LOCK,
							Manifest.permission.INTERNET,
							Manifest.permission.ACCESS_NETWORK_STATE

					}, RequestPermissionCode);
		}
	}
	/**
	 * Request code that ties the permission request to its result callback.
	 */
	public static final int RequestPermissionCode = 7;

	/**
	 * On success, opens the tool stored in actOpenVal, so the caller must set that id before
	 * requesting permissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case RequestPermissionCode:
				// An empty results array, which can happen when the request is interrupted, skips
				// both branches, so nothing opens and no toast shows.
				if (grantResults.length > 0) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){


						// Indices 0 to 7 match the API 33 request list in
						// RequestMultiplePermission.
						boolean ReadMediaPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
						boolean ReadMediaAudioPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
						boolean ReadMediaImagesPermission = grantResults[2] == PackageManager.PERMISSION_GRANTED;
						boolean CameraPermission = grantResults[3] == PackageManager.PERMISSION_GRANTED;
						boolean WAKE_LOCKPermission = grantResults[4] == PackageManager.PERMISSION_GRANTED;
						boolean INTERNETPermission = grantResults[5] == PackageManager.PERMISSION_GRANTED;
						boolean ACCESS_NETWORK_STATEPermission = grantResults[6] == PackageManager.PERMISSION_GRANTED;
						boolean POST_NOTIFICATIONSPermission = grantResults[7] == PackageManager.PERMISSION_GRANTED;
						// Notifications are read from the results but are not required, so
						// refusing only that permission still counts as granted.
						if (ReadMediaPermission && ReadMediaAudioPermission && ReadMediaImagesPermission && CameraPermission && WAKE_LOCKPermission && INTERNETPermission && ACCESS_NETWORK_STATEPermission) {

							Toast.makeText(MainActivity.this, "Permission Granted", Toast.LENGTH_SHORT).show();

							openActivity(actOpenVal);
						} else {

							Toast.makeText(MainActivity.this, "Permission Denied", Toast.LENGTH_LONG).show();

						}

					}
					else
					{
						// Indices 0 to 5 match the older request list, starting with write and
						// read storage.
						boolean WriteSDCardPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
						boolean ReadSDCardPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
						boolean CameraPermission = grantResults[2] == PackageManager.PERMISSION_GRANTED;
						boolean WAKE_LOCKPermission = grantResults[3] == PackageManager.PERMISSION_GRANTED;
						boolean INTERNETPermission = grantResults[4] == PackageManager.PERMISSION_GRANTED;
						boolean ACCESS_NETWORK_STATEPermission = grantResults[5] == PackageManager.PERMISSION_GRANTED;
						if (WriteSDCardPermission && ReadSDCardPermission && CameraPermission && WAKE_LOCKPermission && INTERNETPermission && ACCESS_NETWORK_STATEPermission) {

							Toast.makeText(MainActivity.this, "Permission Granted", Toast.LENGTH_LONG).show();

							openActivity(actOpenVal);
						} else {

							Toast.makeText(MainActivity.this, "Permission Denied", Toast.LENGTH_LONG).show();

						}

					}
				}
				break;
		}
	}
	/**
	 * Reports whether every permission the tool screens need is already held, using the same
	 * per-API split as the request; the camera, wake-lock, internet and network-state results are
	 * computed once and shared by both branches.
	 */
	public boolean CheckingPermissionIsEnabledOrNot() {
		int FirstPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE);
		int CameraPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), CAMERA);
		int WakeLockPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), WAKE_LOCK);
		int InternetLockPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), INTERNET);
		int ACCESS_NETWORK_STATEPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), ACCESS_NETWORK_STATE);
		// On API 33 and later the three media read permissions replace the storage pair in the
		// check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			int ReadMediaPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), READ_MEDIA_VIDEO);
			int ReadMediaAudioPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), READ_MEDIA_AUDIO);
			int ReadMediaImagesPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), READ_MEDIA_IMAGES);

			return ReadMediaPermissionResult == PackageManager.PERMISSION_GRANTED &&
					ReadMediaAudioPermissionResult == PackageManager.PERMISSION_GRANTED &&
					ReadMediaImagesPermissionResult == PackageManager.PERMISSION_GRANTED &&
					WakeLockPermissionResult == PackageManager.PERMISSION_GRANTED &&
					CameraPermissionResult == PackageManager.PERMISSION_GRANTED &&
					InternetLockPermissionResult == PackageManager.PERMISSION_GRANTED &&
					ACCESS_NETWORK_STATEPermissionResult == PackageManager.PERMISSION_GRANTED;
		}
		else {
			// Below API 33 both external storage permissions must be granted alongside the shared
			// four.
			int SecondPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), READ_EXTERNAL_STORAGE);
			return FirstPermissionResult == PackageManager.PERMISSION_GRANTED &&
					SecondPermissionResult == PackageManager.PERMISSION_GRANTED &&
					WakeLockPermissionResult == PackageManager.PERMISSION_GRANTED &&
					CameraPermissionResult == PackageManager.PERMISSION_GRANTED &&
					InternetLockPermissionResult == PackageManager.PERMISSION_GRANTED &&
					ACCESS_NETWORK_STATEPermissionResult == PackageManager.PERMISSION_GRANTED;
		}
	}
	/**
	 * Preloads one interstitial into the static slot; each dismissal triggers a new load, so a
	 * fresh ad is usually ready for the next show.
	 */
	public void loadAd(){
		InterstitialAd.load(getApplicationContext(), getString(R.string.interstitialId), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
				// The callback is attached as soon as the ad arrives, so every later show reports
				// dismissal or failure back here.
				interstitial = interstitialAd;
				interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
					public void onAdDismissedFullScreenContent() {
						// The slot is cleared before reloading so a dismissed ad is never shown
						// twice.
						interstitial = null;
						loadAd();
					}
					@Override
					public void onAdFailedToShowFullScreenContent(AdError adError) {
						// A failed show clears the slot without reloading, so no interstitial is
						// available until loadAd runs again.
						interstitial = null;
					}
					@Override
					public void onAdShowedFullScreenContent() {
					}
					@Override
					public void onAdClicked() {
					}
					@Override
					public void onAdImpression() {

					}
				});
			}
			@Override
			public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
				// A failed load leaves the slot null, and no retry is scheduled from here.
				interstitial = null;
			}
		});
	}
	/**
	 * Creates the banner with an adaptive size; it is attached and asked for an ad only when the
	 * device is online, and otherwise it is built but not added to the container.
	 */
	private void loadBanner() {
		adContainerView = findViewById(R.id.ad_banner_container);
		adView = new AdView(this);
		adView.setAdUnitId(getResources().getString(R.string.adMobId));
		adView.setAdSize(getAdSize());
		if (AppFlags.isOnline(MainActivity.this)) {
			adContainerView.removeAllViews();
			adContainerView.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
	}
	/**
	 * Computes an anchored adaptive banner size for the current orientation from the window width
	 * in dp.
	 */
	public AdSize getAdSize() {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		float widthPixels = displayMetrics.widthPixels;
		// On API 30 and later the current window bounds replace the display width, so a window
		// narrower than the display, such as in split screen, gets a narrower banner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
			Rect bounds = windowMetrics.getBounds();
			widthPixels = bounds.width();
		}
		float density = displayMetrics.density;
		// The width is divided by density and truncated: 1080 px at density 2.625 gives 411.4,
		// which becomes 411 dp.
		int adWidth = (int) (widthPixels / density);
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}
}
