/*
 * Plays the video whose path arrives in the "videouripath" intent extra, lets the user scrub and
 * play or pause it, and saves the frame at the paused position as a JPEG on external storage.
 * onPrepared records the duration, sizes the seek bar and leaves playback paused at 0. The play
 * button toggles playback and starts StateObserver, a Handler that moves the seek bar every 50 ms
 * until playback stops or reaches the end. While the video is paused, dragging the seek bar seeks
 * the video. The capture button reads a frame with MediaMetadataRetriever and passes it to
 * saveImage, which writes the file and asks the media scanner to index it.
 */
package com.fenrevel.videoeditingkit.videotrimmer.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.fenrevel.videoeditingkit.R;
import com.fenrevel.videoeditornew.AppFlags;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ActivityGrabFrame extends Activity implements MediaPlayer.OnPreparedListener,
        SeekBar.OnSeekBarChangeListener {

    private VideoView videoView;
    /**
     * Duration in milliseconds, set in onPrepared; StateObserver uses it as the end bound. Being
     * static, it is shared by every instance of this activity.
     */
    public static int MP_DURATION;
    View videoPlayBtn;
    Button btnConvert;
    private String videoPath = null;

    /**
     * Built with the no-argument Handler constructor during field initialisation, so its messages
     * run on the thread that creates the activity.
     */
    private StateObserver videoStateObserver = new StateObserver();

    SeekBar musicSeekBar;
    LinearLayout marginSetLayout;

    /**
     * Reset to the full clip range (0 to the duration) on each prepare.
     */
    static int startTime, endTime;
    /**
     * Full path of the most recently saved image, used for the toast and the media scan.
     */
    String imageLoc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grab_frame_new);
        marginSetLayout = findViewById(R.id.marginManageLayout);
        marginSetLayout.setVisibility(View.VISIBLE);


        AppFlags.isOnline(ActivityGrabFrame.this);

        videoView = findViewById(R.id.addcutsvideoview);

        // The same string serves as a URI for the VideoView and as a file path for the retriever
        // when a frame is captured.
        videoPath = getIntent().getStringExtra("videouripath");
        Uri uri = Uri.parse(videoPath);
        videoView.setVideoURI(uri);
        videoView.setOnPreparedListener(this);

        videoPlayBtn = findViewById(R.id.videoplaybtn);
        buttonEffect(videoPlayBtn);


        musicSeekBar = findViewById(R.id.musicGrabSeekBar);
        musicSeekBar.setOnSeekBarChangeListener(this);
        videoPlayBtn.setBackgroundResource(R.drawable.icon_video_play);
        videoPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The path is set only in onCreate and is cleared when toggling playback throws,
                // so any later tap only shows the toast.
                if (videoPath == null) {
                    Toast.makeText(ActivityGrabFrame.this, "Pl. Select a Video.", Toast.LENGTH_LONG).show();
                } else {
                    try {
                        performVideoViewClick();
                    } catch (Exception e) {
                        videoPath = null;
                    }
                }
            }
        });




        btnConvert= findViewById(R.id.btnCapture);
        buttonEffect(btnConvert);

        btnConvert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Capturing is allowed only while paused, so getCurrentPosition is stable and
                // matches the shown frame.
                if(videoView.isPlaying()){
                    Toast.makeText(ActivityGrabFrame.this, "Please. pause the Video To capture Image", Toast.LENGTH_LONG).show();
                }else {
                    Bitmap bmp = null;

                    // A new retriever is made for each capture and released right after.
                    // OPTION_CLOSEST_SYNC picks the nearest sync frame, so a pause at 2500 ms
                    // requests 2,500,000 µs but may return a nearby keyframe.
                    MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();

                    metadataRetriever.setDataSource(videoPath);

                    // Frame time is given in microseconds
                    bmp = metadataRetriever.getFrameAtTime(videoView.getCurrentPosition() * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    try {
                        // The bitmap is already in hand, so a failure while releasing is ignored.
                        metadataRetriever.release();
                    } catch (IOException ignored) {
                    }


                    // getFrameAtTime returns null when no frame can be decoded at that time.
                    if (bmp != null) {
                        saveImage(bmp);
                    } else {
                        Toast.makeText(ActivityGrabFrame.this, "There is some issue. Pl. try again", Toast.LENGTH_LONG).show();
                    }

                }
            }
        });






    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 +
     * 0.5 = 28.
     */
    public int convertDpToPx(int dps) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dps * scale + 0.5f);
    }

    /**
     * When pausing, the seek bar is set from the player and the player is then sought back to the
     * bar's value, which keeps the two aligned. When starting, the progress observer is armed.
     */
    private void performVideoViewClick() {
        if (videoView.isPlaying()) {
            videoView.pause();
            musicSeekBar.setProgress(videoView.getCurrentPosition());
            videoView.seekTo(musicSeekBar.getProgress());
            videoPlayBtn.setBackgroundResource(R.drawable.icon_video_play);
        } else {
            videoView.start();
            musicSeekBar.setProgress(videoView.getCurrentPosition());
            // Repeated starts do not stack polling loops, because the observer ignores calls while
            // a message is already pending.
            videoStateObserver.startVideoProgressObserving();
            videoPlayBtn.setBackgroundResource(R.drawable.video_pause);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        MP_DURATION = mp.getDuration();
        startTime = 0;
        endTime = MP_DURATION;
        videoView.seekTo(0);
        musicSeekBar.setMax(mp.getDuration());
        musicSeekBar.setProgress(0);
        // Starting and pausing at once leaves the player paused at 0. This matches the play icon
        // set in onCreate and lets seek bar drags seek the video.
        videoView.start();
        videoView.pause();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Tints the background while a finger is down and clears the tint on release. It returns
     * false, so the click listener still receives the gesture.
     */
    private void buttonEffect(View button) {
        button.setOnTouchListener(new View.OnTouchListener() {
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
     * Builds the target folder, writes the bitmap as a JPEG at quality 90 and reports the path. An
     * IOException from the write ends in a failure toast.
     */
    void saveImage(Bitmap finalBitmap) {

        String STORAGE_DIRECTORY ;
        // Greater than Q means API 30 and above use the public Pictures folder. Older versions use
        // the root of external storage.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            STORAGE_DIRECTORY = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/CE_VideoEditor";
        } else {
            STORAGE_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor";
        }
        File root = new File(STORAGE_DIRECTORY);
        if (!root.exists()) {
            root.mkdirs();
        }

        String STORAGE_DIRECTORY_IMAGE;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            STORAGE_DIRECTORY_IMAGE = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/CE_VideoEditor/MyImages";
        } else {
            STORAGE_DIRECTORY_IMAGE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor/MyImages";
        }

        File myDir = new File(STORAGE_DIRECTORY_IMAGE);
        try {

            if (!myDir.exists()) {
                myDir.mkdirs();
            }

            // The file name carries the current epoch milliseconds, so two captures in different
            // milliseconds never collide.
            String fname = "CE_Image" + System.currentTimeMillis() + ".jpg";
            // Concatenating a File uses its path string.
            imageLoc = myDir + "/" + fname;

            File file = new File(myDir, fname);
            try (FileOutputStream out = new FileOutputStream(file)) {
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
            }
            Toast.makeText(ActivityGrabFrame.this,
                    "Image Saved: " +imageLoc,
                    Toast.LENGTH_LONG).show();

            try {

                // Null MIME types let the scanner infer the type from the .jpg extension. Scanning
                // makes the image visible to gallery apps.
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{imageLoc}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });


            } catch (Exception e) {

            }
        } catch (IOException e) {
            Toast.makeText(ActivityGrabFrame.this, "There is some issue. Pl. try again", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Polls playback on its Handler's thread and drives the seek bar from the player's position.
     */
    private class StateObserver extends Handler {
        /**
         * True from sendEmptyMessage until handleMessage runs, which keeps more than one message
         * from being queued.
         */
        private boolean alreadyStarted = false;

        private Runnable observerWork = new Runnable() {
            public void run() {
                startVideoProgressObserving();
            }

        };

        private void startVideoProgressObserving() {
            if (!alreadyStarted) {
                alreadyStarted = true;
                sendEmptyMessage(0);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Cleared first so the delayed runnable can re-arm the loop through
            // startVideoProgressObserving.
            alreadyStarted = false;
            musicSeekBar.setProgress(videoView.getCurrentPosition());
            // While playing and before the end, re-polls every 50 ms, which is about 20 seek bar
            // updates per second.
            if (videoView.isPlaying() && videoView.getCurrentPosition() < MP_DURATION) {
                postDelayed(observerWork, 50);
            } else {
                // Reached at or past MP_DURATION while still playing. Playback is paused and the
                // icon and seek bar are synced as a manual pause would do.
                if (videoView.isPlaying()) {

                    videoView.pause();
                    videoPlayBtn.setBackgroundResource(R.drawable.icon_video_play);
                    musicSeekBar.setProgress(videoView.getCurrentPosition());
                    videoView.seekTo(musicSeekBar.getProgress());
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Called for both user and programmatic changes, because fromUser is not checked. The
        // guard stops the observer's updates during playback from triggering seeks.
        if (!videoView.isPlaying()) {
            videoView.seekTo(progress);

        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * The single View parameter matches the signature Android requires for a click handler named
     * in a layout's onClick attribute.
     */
    public void actFinish(View v) {
        finish();
    }
}
