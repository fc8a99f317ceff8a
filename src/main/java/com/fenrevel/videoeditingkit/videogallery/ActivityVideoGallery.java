/*
 * Shows the device's videos grouped into MediaStore buckets in a grid and lets the user record a
 * new clip with the camera. A recorded clip longer than 1.5 seconds is handed back: its path goes
 * into the static videoUri, the result is set to RESULT_OK and the activity finishes. A shorter
 * clip leads to a dialog offering another try. The static isBucketload decides whether back
 * finishes the screen or reloads the bucket list. Users without a purchase get an interstitial
 * once an open counter reaches 2 and one is ready, and a banner otherwise.
 */
package com.fenrevel.videoeditingkit.videogallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.fenrevel.videoeditingkit.MainActivity;
import com.fenrevel.videoeditingkit.R;
import com.fenrevel.videoeditornew.AppFlags;
import com.fenrevel.videoeditornew.Settings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class ActivityVideoGallery extends Activity {
    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 2;
    /**
     * Holds the last created instance; convertDpToPx depends on it.
     */
    public static ActivityVideoGallery navigation;
    public Button btnBack;
    public int flag_isshowallbucekets = 1;
    /**
     * onCreate sets it to 1; only that value lets back finish the activity, and any other value
     * makes back reload the bucket list.
     */
    public static int isBucketload = 2;
    public AdapterBucket mBucketAdaptervideo;
    public AdapterVideoItem mGridAdapterVideo;
    TextView currentPath;
    GridView imagegrid;
    File dir;
    /**
     * Path of the accepted camera recording, left here for the caller after RESULT_OK.
     */
    public static String videoUri;
    List<Integer> videoBucketList = new ArrayList<>();
    List<String> videouri = new ArrayList<>();
    Cursor videoCursor;
    LinearLayout btnCamera;
    /**
     * File the camera is told to write to; a new one is chosen before each capture request.
     */
    String camVideoFile;
    private Settings setting;
    boolean adsFlag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_gallery);

        setting = Settings.getSettings(this);
        navigation = this;
        imagegrid = findViewById(R.id.gridview12);
        currentPath = findViewById(R.id.txt);
        btnBack = findViewById(R.id.btn);
        isBucketload = 1;
        // false suppresses the interstitial but still allows the banner.
        adsFlag = getIntent().getBooleanExtra("adsFlag", true);
        btnCamera = findViewById(R.id.btnCamera);
        buttonEffect(btnCamera);
        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Above Android Q the folder is CE_VidEditorCam in the public Movies folder,
                // otherwise in the storage root.
                String dirPath = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/CE_VidEditorCam" : Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VidEditorCam";
                dir = new File(dirPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // The timestamp in the name gives each capture a new file.
                camVideoFile = dir.getAbsolutePath() + "/" + "CE_VidEditorCam_" + System.currentTimeMillis() + ".mp4";
                File uploadFile = new File(camVideoFile);
                try {
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    // The camera app writes through a content URI of the app's FileProvider;
                    // onActivityResult reads the recorded path from camVideoFile, not from the
                    // result intent.
                    videoUrimain = FileProvider.getUriForFile(ActivityVideoGallery.this, getPackageName() + ".fileprovider", uploadFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUrimain);
                    startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
                } catch (Exception e) {
                    // Reached when the FileProvider URI cannot be built or no camera app handles
                    // the intent.
                    Toast.makeText(ActivityVideoGallery.this, "There is some issue with Camera.", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Example: the first open raises the counter to 1 and loads a banner. The second raises it
        // to 2 and shows the interstitial if one is ready, resetting the counter to 0. If none is
        // ready the banner loads instead and the next open tries again at 3.
        if (!setting.getPurchaseFlag()) {
            AppFlags.ActvityVideoGallery_Interstitial++;
            if (AppFlags.ActvityVideoGallery_Interstitial >= 2) {
                if (MainActivity.interstitial != null && adsFlag) {
                    MainActivity.interstitial.show(this);
                    AppFlags.ActvityVideoGallery_Interstitial = 0;
                } else {
                    loadBanner();
                }
            } else {
                loadBanner();
            }
        }
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as onBackPressed, except the list is labelled "Video" instead of
                // "Gallery".
                if (isBucketload == 1) {
                    finish();
                } else {
                    initVideo();
                    currentPath.setText("Video");
                    flag_isshowallbucekets = 1;
                }
            }
        });
        initVideo();
    }

    /**
     * Reads the bucket id, bucket name and file path of every external video, newest first, and
     * skips entries equal to one already listed by CustomList_Bucket.equals. The result is shown
     * through AdapterBucket, and the cursor is closed in the finally block even if reading throws.
     */
    private void initVideo() {
        System.gc();
        final String[] columns = {MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DATA};
        final String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        videoCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, orderBy);
        ArrayList<CustomList_Bucket> imageList = new ArrayList<>();
        try {
            while (videoCursor != null && videoCursor.moveToNext()) {
                final CustomList_Bucket bucket = new CustomList_Bucket(videoCursor.getInt(0), videoCursor.getString(1),
                        videoCursor.getString(2), false);
                if (!imageList.contains(bucket)) {
                    imageList.add(bucket);
                }
            }
            flag_isshowallbucekets = 1;
            imagegrid = findViewById(R.id.gridview12);
            // An empty result only toasts and leaves the grid's current adapter in place.
            if (videoCursor != null && videoCursor.getCount() > 0) {
                mBucketAdaptervideo = new AdapterBucket(this, 0, imageList);
                imagegrid.setAdapter(mBucketAdaptervideo);
            } else {
                Toast.makeText(this, "No Media Files available.", Toast.LENGTH_SHORT).show();
            }
        } finally {
            if (videoCursor != null) {
                videoCursor.close();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (isBucketload == 1) {
            super.onBackPressed();
        } else {
            initVideo();
            currentPath.setText("Gallery");
            flag_isshowallbucekets = 1;
        }
    }

    /**
     * Rounds to the nearest pixel: 16 dp at density 2.75 is 44 + 0.5 = 44.5, truncated to 44. An
     * instance must have been created first, since it reads navigation.
     */
    public static int convertDpToPx(int value) {
        return (int) (value * navigation.getResources().getDisplayMetrics().density + 0.5f);
    }

    private Uri videoUrimain;
    private String videoPath;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
            try {
                if (resultCode == RESULT_OK) {

                    // This is the file behind the URI given to the camera as EXTRA_OUTPUT.
                    videoPath = camVideoFile.trim();
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(videoPath);
                    // A missing duration makes parseLong throw, which is caught and shown as a
                    // failed recording.
                    long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    retriever.release();
                    // The duration is in milliseconds, so only clips longer than 1.5 s are
                    // accepted.
                    if (duration > 1500) {
                        videoUri = videoPath;
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        alertDialogCamera();
                    }
                } else if (resultCode != RESULT_CANCELED) {
                    // Reached for result codes other than OK and cancelled; a cancelled capture
                    // ends silently.
                    Toast.makeText(this, "Failed to record video. Try again.", Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                Toast.makeText(this, "Failed to record video. Try again.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Yes repeats the capture with a fresh file name, as the camera button does, and any failure
     * to launch is ignored; No only closes the dialog.
     */
    public void alertDialogCamera() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Info");
        builder.setMessage("Video should be more than 1 second. Try Again");
        builder.setCancelable(false);

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String dirPath = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/CE_VidEditorCam" : Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VidEditorCam";
                dir = new File(dirPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                camVideoFile = dir.getAbsolutePath() + "/" + "CE_VidEditorCam_" + System.currentTimeMillis() + ".mp4";
                File uploadFile = new File(camVideoFile);
                try {
                    Intent intent1 = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    videoUrimain = FileProvider.getUriForFile(ActivityVideoGallery.this, getPackageName() + ".fileprovider", uploadFile);
                    intent1.putExtra(MediaStore.EXTRA_OUTPUT, videoUrimain);
                    startActivityForResult(intent1, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
                } catch (Exception ignored) {
                }
                dialogInterface.cancel();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.setIcon(R.drawable.info);
        alert.show();
    }

    /**
     * Tints the background while pressed and clears it on release; returning false lets the click
     * listener still run.
     */
    private void buttonEffect(View button) {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.getBackground().setColorFilter(0xe0f47521, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Pauses, resumes and destroys the banner along with the activity lifecycle, when one was
     * created.
     */
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    private FrameLayout adContainerView;
    private AdView adView;

    /**
     * The AdView is always created, but it is attached and asked for an ad only when
     * AppFlags.isOnline reports a connection.
     */
    private void loadBanner() {

        adContainerView = findViewById(R.id.ad_banner_container);
        adView = new AdView(this);
        adView.setAdUnitId(getResources().getString(R.string.adMobId));
        adView.setAdSize(getAdSize());

        if (AppFlags.isOnline(this)) {
            adContainerView.removeAllViews();
            adContainerView.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * The adaptive banner width in dp is the window width divided by density: 1080 px at density
     * 2.75 gives 392 dp. From Android R the current window bounds replace the display width, which
     * can differ in multi-window mode.
     */
    public AdSize getAdSize() {
        // Determine the window width to use for the ad width.
        DisplayMetrics outMetrics = getResources().getDisplayMetrics();

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = this.getWindowManager().getCurrentWindowMetrics();
            Rect bounds = windowMetrics.getBounds();
            widthPixels = bounds.width();
        }
        int adWidth = (int) (widthPixels / density);



        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                this, adWidth);
    }
}
