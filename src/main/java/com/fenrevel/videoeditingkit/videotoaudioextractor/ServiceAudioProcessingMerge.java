/*
 * Exports the audio of every segment in AppFlags.VIDEO_DETAILS_LIST_AUDIO into one new MP3, in
 * list order, as a foreground IntentService. onStartCommand posts the ongoing notification before
 * the base class queues the intent for onHandleIntent on its worker thread. There a wake lock is
 * taken and prepareRecorder opens the output with the first video's channel count. Each segment
 * then gets its own grabber, which seeks to its start and reads audio frames up to its end, and
 * progress is published through AppFlags.progressVal. AppFlags.isVideoDeleteConversionProgress
 * acts as a cancel flag: it is set here on setup failures and checked before each frame.
 * Afterwards resources are released, the file is scanned and a result notification replaces the
 * progress one.
 */
package com.fenrevel.videoeditingkit.videotoaudioextractor;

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

import com.fenrevel.videoeditingkit.MainActivity;
import com.fenrevel.videoeditingkit.R;
import com.fenrevel.videoeditingkit.mycreations.mergeaudiovideo.ActivityMergeVideoAudioCreations;
import com.fenrevel.videoeditornew.ActivityProgressShow;
import com.fenrevel.videoeditornew.AppFlags;

import java.io.File;

import org.bytedeco.ffmpeg.global.avcodec;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;

public class ServiceAudioProcessingMerge extends IntentService {


    String fname;
    File dir;
    /**
     * These are static, so the totals and the last reported percentage are shared across
     * instances; the constructor resets prevprog to 0 for each new service.
     */
    static long totalTime, totalVideoTime;
    static int prevprog;
    /**
     * Segment bounds, in microseconds once multiplied by 1000; min and max serve the totalling
     * pass, and startTime and endTime serve the recording pass.
     */
    long startTime, endTime, min, max;
    PowerManager.WakeLock wakeLock;
    boolean hasNoAudio = false;
    private FFmpegFrameGrabber imageGrabber;
    /**
     * Microseconds already done in earlier segments, the offset added to each segment's own
     * progress.
     */
    long prevTimeStamp = 0;
    private FFmpegFrameRecorder recorder;
    private String outputAudioFile;

    public ServiceAudioProcessingMerge() {
        super("AudioExtractor");
         prevprog=0;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From API 26 a foreground notification needs a channel, which startMyOwnForeground
        // creates; older versions use the plain Notification.Builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            Notification notification = new Notification(R.drawable.ic_launcher,
                    "Video Editor", System.currentTimeMillis());
            Intent notificationIntent = new Intent(this,
                    ActivityProgressShow.class);
            notificationIntent.putExtra("notificationFlag", 1);
            PendingIntent pendingIntent = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }else {
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }

            notification = new Notification.Builder(this)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Video Editor").setContentText("Exporting Audio...").getNotification();


            // ID 51016 is reused for the result notification, so that one takes the place of this
            // one.
            startForeground(51016, notification);
        }
        // The base class queues the intent and later calls onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
        protected void onHandleIntent(Intent intent) {

        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A dim-screen wake lock with no timeout keeps the device awake for the whole export;
        // releaseResource lets it go.
        wakeLock=(pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:VideoEditor"));
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        // The list must hold at least one segment, since get(0) here and in prepareRecorder throws
        // on an empty list.
        AppFlags.strVidPath = AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(0).getVideoPath();
        // prepareRecorder runs before both loops, so the output file and recorder exist, or the
        // cancel flag is set, before any frame is read.
        prepareRecorder();
        totalTime = 0;
        // Sums all segment lengths in microseconds; for example, 0–10000 ms and 5000–8000 ms give
        // 13,000,000, the denominator of every progress value.
        for (int i = 0; i < AppFlags.VIDEO_DETAILS_LIST_AUDIO.size(); i++) {
            min = AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(i).getStartTime();
            max = AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(i).getEndTime();
            min = min * 1000;
            max = max * 1000;
            totalTime = totalTime + (max - min);
        }
        totalVideoTime = totalTime;
        for (int i = 0; i < AppFlags.VIDEO_DETAILS_LIST_AUDIO.size(); i++) {
            prepareImageGrabber(AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(i).getVideoPath());
            startTime = AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(i).getStartTime();
            endTime = AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(i).getEndTime();
            startTime = startTime * 1000;
            endTime = endTime * 1000;
            long ts = 0;
            // A zero start reads from the beginning of the file without seeking; a failed seek is
            // only logged, so reading then begins wherever the grabber stands.
            if (startTime > 0) {
                try {
                    imageGrabber.setTimestamp(startTime);
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Checked before each frame, so setting the cancel flag stops the current segment and
            // skips the loop for every later one, whose grabbers are still opened and closed.
            while (!AppFlags.isVideoDeleteConversionProgress) {
                try {
                    Frame frame = imageGrabber.grabFrame();
                    if(frame != null) {
                        // only audio frames are recorded
                        if (frame.image == null) {
                            recorder.record(frame);
                        }
                        ts = imageGrabber.getTimestamp();
                        // Progress is a percentage of the total across all segments: the time
                        // done in this segment (ts past startTime, at most endTime) plus that of
                        // the earlier segments. For example, ts 6,500,000 in 5000–8000 ms after
                        // 0–10000 ms gives 11,500,000 of the 13,000,000 total, 88.5.
                        Double progress = ((prevTimeStamp + Math.min(ts, endTime) - startTime) * 100.0) / totalVideoTime;
                        try {
                            // String.format follows the default locale; where it writes a decimal
                            // comma, parseDouble throws and the fallback keeps only the
                            // whole-number part.
                            progress = Double.parseDouble(String.format("%.1f", progress));
                        } catch (Exception e) {
                            progress = progress.intValue() * 1.0;
                        }
                        AppFlags.vidProcess = 0;
                        // prevprog only rises, so AppFlags.progressVal never moves backward within
                        // a run.
                        if (prevprog <= progress.intValue()) {
                            AppFlags.progressVal = progress.intValue();
                            prevprog = progress.intValue();
                        }
                        // Below the end, the loop goes on to the next frame; at or past it,
                        // control falls to the break after the try and ends the segment. A null
                        // frame at end of stream, or any exception, ends it too.
                        if (ts < endTime) {
                            continue;
                        }
                    }else{
                        break;
                    }


                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                    break;
                } catch (FrameRecorder.Exception e) {
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
                break;
            }
            // Carries the time done in this segment into the offset used for the next segment's
            // progress.
            prevTimeStamp = prevTimeStamp + Math.min(ts, endTime) - startTime;
            // Each segment's grabber is closed before the next segment opens its own.
            try {
                imageGrabber.stop();
                imageGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }
        // The recorder is stopped before the scan, so the MP3 is complete when it is registered.
        releaseResource();
        scanMediaCard();
            // Progress is forced to 100 whether the export finished or was cancelled.
            prevprog = 100;
            AppFlags.progressVal = 100;
            int icon = R.drawable.ic_launcher;

            CharSequence contentTitle = getString(R.string.app_name);
            // The cancel flag is read here, before it is cleared below.
            CharSequence contentText = AppFlags.isVideoDeleteConversionProgress ? "Exporting audio Cancel" : "Export Successful";
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "my_channel_01").setSmallIcon(icon).setContentTitle("Video Editor").setContentText(contentText);
            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Uses the same channel ID and name as startMyOwnForeground.
                NotificationChannel notificationChannel = new NotificationChannel("my_channel_01", contentTitle, NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
            // setProgress(0, 0, false) removes the progress bar from the result.
            notificationBuilder.setContentText(contentText).setProgress(0, 0, false);
            notificationBuilder.setAutoCancel(true);

            // Tapping the result opens the merged-audio creations screen, with MainActivity placed
            // under it in the back stack.
            Intent mIntent = new Intent(this,ActivityMergeVideoAudioCreations.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(mIntent);
            PendingIntent resultPendingIntent=null;


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    resultPendingIntent= stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                }else {
                    resultPendingIntent= stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                }

            notificationBuilder.setContentIntent(resultPendingIntent);
            // Replaces the foreground notification, which stays shown once detached from the
            // stopping service.
            mNotificationManager.notify(51016, notificationBuilder.build());
            stopForeground(STOP_FOREGROUND_DETACH);
            // Both flags are cleared so the next export starts with no run marked in progress and
            // no pending cancel.
            AppFlags.isVideoConversionProgress = false;
            AppFlags.isVideoDeleteConversionProgress = false;
            // This second release finds the recorder already null and the wake lock released; the
            // file is then scanned again.
            releaseResource();
            scanMediaCard();
    }

    /**
     * Creates the output folder, then opens the first segment's video only to read its audio
     * channel count. The one recorder uses that count for every segment; with no channels no
     * recorder is made, and hasNoAudio selects the message shown in onDestroy. A failure ends the
     * export as cancelled.
     */
    private void prepareRecorder() {
        // Above API 29 the folder sits under the public Music directory; otherwise it sits under
        // the external storage root.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/CE_VideoEditor");

        }else{
            dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }


        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/CE_VideoEditor/MyMergeAudios");

        }else{
            dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor/MyMergeAudios");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The current time in milliseconds gives each export its own file name; the path is shared
        // through AppFlags.strname.
        outputAudioFile = dir.getAbsolutePath() + "/CE_Audio_" + System.currentTimeMillis() + ".mp3";
        AppFlags.strname = outputAudioFile;

        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(0).getVideoPath());
        try {
            grabber.start();
            if (grabber.getAudioChannels() > 0) {
                recorder = new FFmpegFrameRecorder(outputAudioFile, grabber.getAudioChannels());
                recorder.setAudioCodec(avcodec.AV_CODEC_ID_MP3);
                recorder.setFormat("mp3");
                recorder.start();
            } else {
                hasNoAudio = true;
            }
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
            // Without a started recorder the export takes the cancel path.
            AppFlags.isVideoDeleteConversionProgress = true;
        } catch (Exception e) {
            e.printStackTrace();
            AppFlags.isVideoDeleteConversionProgress = true;
        } finally {
            try {
                grabber.stop();
                grabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers the output with the media store. The callback clears the progress flag once the
     * scan completes; the cancel flag is left to onHandleIntent, which reads it for the result.
     */
    private void scanMediaCard() {
        try{
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[] {outputAudioFile}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            AppFlags.isVideoConversionProgress = false;
                        }
                    });
        } catch(Exception ex){}
    }


    /**
     * Stops the recorder, which finishes the MP3, and the current grabber, nulling each so a later
     * call skips it, then releases the wake lock if held; an exception from any step skips the
     * steps after it.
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
            if(wakeLock.isHeld()){
                wakeLock.release();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * A start failure ends the export as cancelled; the grabber is still assigned.
     */
    private void prepareImageGrabber(String strVidPath) {
        try {
            imageGrabber = new FFmpegFrameGrabber(strVidPath);
            imageGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
            AppFlags.isVideoDeleteConversionProgress = true;
        }
    }

    /**
     * IntentService stops itself after onHandleIntent returns, so one toast follows each export;
     * "Done!" shows even after a cancelled run unless the first video had no audio.
     */
    public void onDestroy() {
        if (hasNoAudio) {

            Toast.makeText(this, "Video have no audio.", Toast.LENGTH_LONG).show();
        }  else {
            Toast.makeText(this, "Done!", Toast.LENGTH_SHORT).show();
        }
        super.onDestroy();
    }
    /**
     * Creates channel my_channel_01 at high importance and starts the service in the foreground
     * with an ongoing notification that opens ActivityProgressShow.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String channelName = getString(R.string.app_name);
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Intent notificationIntent = new Intent(this,
                ActivityProgressShow.class);
        notificationIntent.putExtra("notificationFlag", 1);
        PendingIntent pendingIntent = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }else {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        // Later setters overwrite earlier ones, so the drawable ic_launcher is the icon used; from
        // API 26 the channel's importance, not this priority, sets how it is shown.
        notificationBuilder
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Video Editor").setContentText("Exporting Audio...")
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Video Editor")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE);
        Notification notification = notificationBuilder.build();
        // From API 34 startForeground takes the declared foreground service type, and special use
        // is passed here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(51016, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(51016, notification);
        }
    }
}
