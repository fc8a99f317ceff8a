/*
 * Extracts the audio track of a video, or a time range of it, into an MP3 file while running as a
 * foreground service. Each queued intent is handled on the IntentService worker thread.
 * onHandleIntent opens the input with an FFmpegFrameGrabber and prepareRecorder opens an MP3
 * FFmpegFrameRecorder. A loop then copies audio frames until the range end, the end of input, an
 * error or the shared cancel flag in AppFlags. Progress goes out through AppFlags.progressVal and
 * the static fields, and the result notification reuses the foreground id so it replaces the
 * ongoing one.
 */
package com.fenrevel.videoeditingkit.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.fenrevel.videoeditingkit.R;
import com.fenrevel.videoeditingkit.mycreations.audioimage.ActivityImageOutput;
import com.fenrevel.videoeditingkit.videotrimmer.activities.ActivityTrimmerMp3;
import com.fenrevel.videoeditornew.ActivityProgressShow;
import com.fenrevel.videoeditornew.AppFlags;

import java.io.File;

import org.bytedeco.ffmpeg.global.avcodec;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;

public class ServiceAudioProcessing extends IntentService {

    private FFmpegFrameGrabber imageGrabber;
    private String inputVideoFile;
    private String outputAudioFile;
    private FFmpegFrameRecorder recorder;

    /**
     * Screen-dim wake lock held for the whole of onHandleIntent and let go in releaseResource.
     */
    PowerManager.WakeLock wakeLock;
    /**
     * Public progress state: processingFrame is the milliseconds left before endTime and
     * numberofRecordedFrames the length of the range in milliseconds; both go back to 0 when an
     * export ends.
     */
    public static long processingFrame = 0, numberofRecordedFrames = 0;
    /**
     * Range bounds in microseconds, the grabber's timestamp unit, taken from the minVal and maxVal
     * extras multiplied by 1000.
     */
    long startTime, endTime;

    /**
     * Highest progress published so far; a new value is stored only when it is larger, so progress
     * never moves backwards.
     */
    static int prevprog = 0;
    String fname;
    /**
     * Set when the input has no audio channels; onDestroy reads it to choose its toast.
     */
    boolean noAudioFound = false;

    public ServiceAudioProcessing() {
        super("AudioExtractor");
        prevprog = 0;
    }

    /**
     * Enters the foreground on every start request, before the base class queues the intent for
     * onHandleIntent; before Android O it builds a plain notification with the same id and text as
     * startMyOwnForeground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            CharSequence title = "Video Editor";
            Notification notification = new Notification(R.drawable.ic_launcher, title, System.currentTimeMillis());

            Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
            notificationIntent.putExtra("notificationFlag", 1);
            int PendingIntent_Flag;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent_Flag = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

            } else {
                PendingIntent_Flag = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent_Flag);

            Notification.Builder builder = new Notification.Builder(this).setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Video Editor").setContentText("Exporting Audio...");
            startForeground(51016, builder.getNotification());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:VideoEditor");
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        // Each queued intent starts its progress and its no-audio message afresh.
        prevprog = 0;
        noAudioFound = false;
        inputVideoFile = intent.getStringExtra("videoUri");
        fname = intent.getStringExtra("fileName");
        // Example: minVal 2000 and maxVal 12000 give startTime 2,000,000 and endTime 12,000,000.
        // With no maxVal extra endTime is 0, so the end check in the loop stops after the first
        // frame.
        startTime = intent.getLongExtra("minVal", 0) * 1000;
        endTime = intent.getLongExtra("maxVal", 0) * 1000;

        AppFlags.strVidPath = inputVideoFile;
        imageGrabber = new FFmpegFrameGrabber(inputVideoFile);
        try {
            imageGrabber.start();
            // At 0 no seek is done and reading starts at the beginning of the input.
            if (startTime > 0) {
                imageGrabber.setTimestamp(startTime);
            }
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
            // An input that cannot be opened ends the export as cancelled.
            AppFlags.isVideoDeleteConversionProgress = true;
        }

        // Length of the range in milliseconds, 10,000 for the example above; it is the divisor of
        // the progress formula.
        numberofRecordedFrames = (int) ((endTime - startTime) / 1000);

        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (imageGrabber.getAudioChannels() > 0) {
            prepareRecorder();

            // The cancel flag may already be set by a failed open or recorder start, in which case
            // no frame is copied, or it may be set from outside while the loop runs.
            while (!AppFlags.isVideoDeleteConversionProgress) {
                try {
                    Frame frame = imageGrabber.grabFrame();
                    if (frame == null) {
                        break;
                    }
                    // Only audio frames are written to the output
                    if (frame.image == null) {
                        recorder.record(frame);
                    }
                    // Milliseconds still to go before endTime.
                    processingFrame = (endTime - imageGrabber.getTimestamp()) / 1000;

                    long remainingTimes100 = processingFrame * 100;
                    try {
                        // Remaining share turned into percent done: at timestamp 7,000,000 in the
                        // example 5000 ms remain, 500,000 / 10,000 = 50, so progress is 50. A
                        // zero-length range makes the division throw, which the empty catch
                        // absorbs, leaving progress unchanged.
                        int newprogress = 100 - (int) (remainingTimes100 / numberofRecordedFrames);
                        if (newprogress > prevprog) {
                            prevprog = newprogress;
                            AppFlags.progressVal = newprogress;
                        }
                    } catch (Exception e) {

                    }

                    // Checked after the frame is recorded, so the frame that reaches or passes
                    // endTime is still written.
                    if (imageGrabber.getTimestamp() >= endTime) {
                        break;
                    }
                } catch (FrameGrabber.Exception e) {
                    // Any grab or record error ends the loop; whatever was recorded so far is kept
                    // when releaseResource stops the recorder.
                    e.printStackTrace();
                    break;
                } catch (FrameRecorder.Exception e) {
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        } else {
            noAudioFound = true;
        }
        // Stopping the recorder here finishes the MP3 file before the media scan is requested.
        releaseResource();
        scanMediaCard();
        processingFrame = 0;
        prevprog = 100;
        AppFlags.progressVal = 100;
        numberofRecordedFrames = 0;

        CharSequence name = getString(R.string.app_name);
        // Read before the flags are reset further down, so a cancelled export reports the cancel
        // text.
        String mText = AppFlags.isVideoDeleteConversionProgress ? "Exporting audio Cancel" : "Export Successful";

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "my_channel_01")
                .setSmallIcon(R.drawable.ic_launcher).setContentTitle("Video Editor").setContentText(mText);
        NotificationManager mNotifyMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Same channel id as the foreground notification.
            NotificationChannel notificationChannel = new NotificationChannel("my_channel_01", name, importance);
            mNotifyMgr.createNotificationChannel(notificationChannel);
        }
        mBuilder.setContentText(mText).setProgress(0, 0, false);
        mBuilder.setAutoCancel(true);

        // Tapping the result opens ActivityImageOutput, with the parent chain declared for
        // ActivityTrimmerMp3 placed beneath it as the back stack.
        Intent resultIntent = new Intent(this, ActivityImageOutput.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(ActivityTrimmerMp3.class);
        stackBuilder.addNextIntent(resultIntent);
        int PendingIntent_Flag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent_Flag = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

        } else {
            PendingIntent_Flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent_Flag);
        mBuilder.setContentIntent(resultPendingIntent);
        // Posting under the foreground id replaces the ongoing notification, which stays shown once
        // detached from the stopping service.
        mNotifyMgr.notify(51016, mBuilder.build());
        stopForeground(STOP_FOREGROUND_DETACH);
        // Both shared flags are cleared only after the result text is chosen, so the next export
        // starts uncancelled.
        AppFlags.isVideoConversionProgress = false;
        AppFlags.isVideoDeleteConversionProgress = false;
        // The recorder and grabber fields are already null here, so this call only checks the wake
        // lock again.
        releaseResource();

        scanMediaCard();
    }

    File dir;
    /**
     * Builds a timestamped MP3 path under CE_VideoEditor/MyAudio, in the public Music folder above
     * Android Q or in the storage root otherwise, creating folders as needed. It then starts a
     * recorder with the input's channel count and also copies the path to AppFlags.strname. Any
     * failure sets the cancel flag, so the copy loop is skipped and the export ends as cancelled.
     */
    private void prepareRecorder() {
        String dirPath = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/CE_VideoEditor" : Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor";
        dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String audioDirPath = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/CE_VideoEditor/MyAudio" : Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor/MyAudio";

        dir = new File(audioDirPath);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        AppFlags.strname = outputAudioFile = dir.getAbsolutePath() + "/" + "CE_Audio_" + System.currentTimeMillis() + ".mp3";
        try {
            recorder = new FFmpegFrameRecorder(outputAudioFile, imageGrabber.getAudioChannels());
            recorder.setAudioCodec(avcodec.AV_CODEC_ID_MP3);
            recorder.setFormat("mp3");
            recorder.start();
        } catch (FrameRecorder.Exception exception) {

            exception.printStackTrace();
            // Without a started recorder the export takes the cancel path.
            AppFlags.isVideoDeleteConversionProgress = true;

        } catch (Exception e) {
            e.printStackTrace();
            AppFlags.isVideoDeleteConversionProgress = true;
        }
    }

    /**
     * Asks the media scanner to index the output file so other apps can see it; exceptions from
     * the request are swallowed.
     */
    private void scanMediaCard() {
        try {
            MediaScannerConnection.scanFile(this.getApplicationContext(), new String[]{outputAudioFile}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String s, Uri uri) {
                    // Clears the progress flag once the scan completes; the cancel flag is left to
                    // onHandleIntent, which reads it for the result.
                    AppFlags.isVideoConversionProgress = false;
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Stops and frees the recorder, then the grabber, then drops the wake lock, nulling each field
     * so a later call does nothing for them. An exception in any step skips the steps after it.
     */
    private void releaseResource() {
        try {
            if (recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }
            if (imageGrabber != null) {
                imageGrabber.stop();
                imageGrabber.release();
                imageGrabber = null;
            }

            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Runs once the queue is empty and the service stops; the toast reflects only the last handled
     * intent.
     */
    @Override
    public void onDestroy() {
        if (noAudioFound) {
            Toast.makeText(this, "Video have no audio.", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Done!", Toast.LENGTH_SHORT).show();
        }
        super.onDestroy();
    }

    /**
     * Creates the high-importance channel shared with the result notification and enters the
     * foreground with an ongoing notification that opens ActivityProgressShow with
     * notificationFlag 1. Later builder calls override the earlier icon and title. From Android 14
     * the special-use foreground type is passed, since that version requires a declared type.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String channelName = getString(R.string.app_name);
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        manager.createNotificationChannel(chan);

        Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
        notificationIntent.putExtra("notificationFlag", 1);
        int PendingIntent_Flag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent_Flag = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

        } else {
            PendingIntent_Flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent_Flag);
        Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Video Editor")
                .setContentText("Exporting Audio...")
                .setOngoing(true).setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Video Editor")
                .setPriority(Notification.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(51016, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(51016, notification);
        }
    }

}
