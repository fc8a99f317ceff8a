/*
 * Exports a trimmed range of a video as a new MP4 file, keeping its own sound, laying a separate
 * audio track over it, or both, while running as a foreground service. onHandleIntent first probes
 * one decoded image to choose the output size, then opens the audio source and the recorder. It
 * starts an ImageGrabber thread that decodes, scales and rotates frames into a 12-slot IPLBuffer,
 * and the service thread drains that buffer into the recorder. After the video frames, the
 * source's own audio for the same range is recorded, then the music track, restarted as often as
 * needed. Progress and the cancel flag live in static AppFlags fields that every loop polls, and a
 * cancel deletes the partial file before the final notification is posted.
 */
package com.fenrevel.videoeditingkit.services;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_MPEG4;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.fenrevel.videoeditingkit.MainActivity;
import com.fenrevel.videoeditingkit.R;
import com.fenrevel.videoeditingkit.mycreations.reverseaddaudio.ActivityReverseAddAudioCreations;
import com.fenrevel.videoeditornew.ActivityProgressShow;
import com.fenrevel.videoeditornew.AppFlags;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.IplImage;

/** Foreground service that re-encodes a trimmed video and mixes in its original sound and/or a chosen audio track. */
public class ServiceVideoAddAudio extends IntentService {
    /**
     * Set by the constructor to the newest instance so the static serviceClose can reach it; it is
     * null until an instance exists.
     */
    public static ServiceVideoAddAudio serviceObj;
    /**
     * recorder is created in prepareRecorder, imageGrabber is opened on the producer thread, and
     * soundGrabber is reopened on every music pass.
     */
    public FFmpegFrameRecorder recorder;
    public FFmpegFrameGrabber imageGrabber, soundGrabber;
    String inputVideoFile, inputAudioFile, inputAudioFileorignal, outputVideoFile, fname;
    /**
     * Start offset in the music track in milliseconds, turned into microseconds by the
     * multiplication by 1000L when skipping.
     */
    int musicPosition = 0;
    boolean unusedFlag = false;
    /**
     * oldW and oldH are the source frame size from the first decoded image; newW and newH are the
     * output size and equal them unless the source is scaled down.
     */
    int oldH = 0, oldW = 0, newH = 0, newW = 0;
    boolean isOrignalSound = false;
    /**
     * Trim bounds, read in milliseconds and then kept in microseconds, the unit of the grabber and
     * recorder timestamps.
     */
    long min, max;
    /**
     * These are static, so the constructor resets them; totalVideoTime is the divisor for progress
     * and processingFrame is the elapsed time of the last recorded frame.
     */
    static long totalVideoTime, totalTime, processingFrame;
    /**
     * progressTemp counts loop passes for the slow nudge; prevProgress is the highest percent
     * published so far.
     */
    int progressTemp = 0, prevProgress = 0;
    PowerManager.WakeLock wakeLock;
    File dir;
    /**
     * Last computed percent; it also decides when the recording loop calls System.gc.
     */
    static int inc;
    IPLBuffer iplBuffer;
    Thread grabberThread;
    /**
     * Rotation in degrees from the video metadata; it stays 0 when the tag is missing or not a
     * number.
     */
    int imageWidth, imageHeight, orientation;

    /**
     * Resets the static progress state and the shared vidProcess flag each time the system creates
     * the service.
     */
    public ServiceVideoAddAudio() {
        super("ServiceVideoProcessing");
        processingFrame = 0;
        totalVideoTime = 0;
        totalTime = 0;
        serviceObj = this;
        inc = 0;
        AppFlags.vidProcess = 0;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From API 26 a notification needs a channel, which startMyOwnForeground creates; older
        // versions build the notification directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            @SuppressWarnings("deprecation")
            final Notification notification = new Notification(R.drawable.ic_launcher, "Video Editor", System.currentTimeMillis());
            Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
            PendingIntent contentIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            final Notification progressNotification = new Notification.Builder(this)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Video Editor")
                    .setContentText("Exporting Video...").getNotification();

            // The same id is used for the finished notification, so that one replaces this one.
            int notifyID = 51016;

            startForeground(notifyID, progressNotification);
        }
        // The superclass queues the intent for onHandleIntent on its worker thread, so foreground
        // status is in place before the export starts.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
        // Keeps the device awake for the whole export; releaseResource lets it go at the end.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:videoEditor");
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        AppFlags.isVideoConversionProgress = true;
        AppFlags.isVideoDeleteConversionProgress = false;
        inputVideoFile = intent.getStringExtra("videoUri");
        inputAudioFile = intent.getStringExtra("audioUri");
        musicPosition = intent.getIntExtra("musicPosition", 0);
        isOrignalSound = intent.getBooleanExtra("isOrignalSound", false);
        OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
        AppFlags.strVidPath = inputVideoFile;
        min = intent.getLongExtra("min", 0);
        max = intent.getLongExtra("max", 0);
        // Example: min 2000 and max 12000 become 2,000,000 and 12,000,000 microseconds, a 10 s
        // range.
        min = min * 1000;
        max = max * 1000;
        try {
            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(inputVideoFile);
            grabber.start();
            int fnum = 0;
            // Audio frames convert to null, so frames are read until one yields an image. Only its
            // size is used, to choose the output dimensions. The end of the stream or an error ends
            // this try, and eleven failed tries give up.
            while (true) {
                IplImage grabbedImage = converter.convert(grabber.grab());
                while (grabbedImage == null) {
                    try {
                        Frame frame = grabber.grab();
                        if (frame == null) {
                            break;
                        }
                        grabbedImage = converter.convert(frame);
                    } catch (Exception ignored) {
                        break;
                    }
                }
                if (grabbedImage != null) {
                    oldH = grabbedImage.height();
                    oldW = grabbedImage.width();
                    break;
                }
                fnum++;
                if (fnum > 10) {
                    break;
                }
            }
            try {
                grabber.stop();
                grabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            System.gc();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
        System.gc();
        // Start from the source size; the branches below only change it for large videos.
        newH = oldH;
        newW = oldW;

        // scale large videos down so that the shorter side is 640
        if (oldH > oldW && oldW >= 720) {
            newW = 640;
            // Integer division: a 1080x1920 portrait gives newW 640 and newH 1920*640/1080 = 1137.
            // A 720x720 square matches neither branch and keeps its size.
            newH = (oldH * 640) / oldW;
        } else if (oldW > oldH && oldH >= 720) {
            newH = 640;
            newW = (oldW * 640) / oldH;
        }

        // The sound grabber must be open before prepareRecorder, which takes the recorder's
        // channel count from it.
        if (inputAudioFile != null) {
            prepareSoundGrabber();
        }
        prepareRecorder();
        // The trimmed length in microseconds, 10,000,000 in the example above; it becomes the
        // divisor for progress.
        totalTime += (max - min);
        totalVideoTime = totalTime;

        try {
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            metaRetriever.setDataSource(inputVideoFile);
            String rotation = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            metaRetriever.release();
            orientation = Short.parseShort(rotation);
        } catch (Exception ignored) {
        }

        iplBuffer = new IPLBuffer();
        // Producer thread: it decodes from min to max and fills the bounded buffer that the loop
        // below drains.
        grabberThread = new Thread(new ImageGrabber(iplBuffer));
        grabberThread.start();
        try {
            // Gives the producer a short head start; get() blocks in any case until an entry
            // arrives.
            Thread.sleep(30);
        } catch (InterruptedException ignored) {
        }
        IplImageWithInfo imagePassed = null;
        int falseImageCtr = 0;
        // Consumer loop: each pass takes one entry, blocking until the producer supplies it; a
        // cancel stops it between entries.
        for (long i = min; i < max && !AppFlags.isVideoDeleteConversionProgress; ) {
            try {
                // With this pause the loop records at most about 50 frames per second.
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
            try {
                imagePassed = iplBuffer.get();
                if (null == imagePassed.iplImage) {
                    falseImageCtr++;
                    // Ten empty entries in a row end the loop, and a real frame resets the count.
                    // An empty entry still moves i, so the closing entry at max ends the loop at
                    // once.
                    if (falseImageCtr >= 10) {
                        break;
                    } else {
                        i = imagePassed.sourcePosition;
                    }
                } else {
                    // sourcePosition is the grabber's absolute timestamp. The loop cursor follows it,
                    // so the loop ends once the grabber passes max.
                    i = imagePassed.sourcePosition;
                    falseImageCtr = 0;
                    // The frame is written first and released afterwards, since the recorder reads
                    // the image during record.
                    recorder.record(converter.convert(imagePassed.iplImage));
                    imagePassed.iplImage.release();
                    processingFrame = imagePassed.timeStamp;
                }
                // Example: processingFrame 2,500,000 of totalVideoTime 10,000,000 gives 25.0.
                double percent = processingFrame * 100.0d / totalVideoTime;
                double roundedPercent;
                try {
                    // %.1f follows the default locale; where it writes a decimal comma,
                    // parseDouble throws and the catch falls back to truncating the value.
                    roundedPercent = Double.parseDouble(String.format("%.1f", percent));
                } catch (Exception e) {
                    roundedPercent = (int) percent;
                }
                AppFlags.vidProcess = 0;
                inc = (int) roundedPercent;
                // Publishes only when the value does not fall, so the shown progress never moves
                // backwards.
                if (prevProgress <= (int) roundedPercent) {
                    AppFlags.progressVal = (int) roundedPercent;
                    prevProgress = inc;
                }
                // nudge the progress forward while it is still below 8%
                progressTemp++;
                if (progressTemp == 50) {
                    // Checked once every 50 frames: while both values are under 8, progress rises
                    // by one, so a slow start still shows movement.
                    if (prevProgress < 8 && inc < 8) {
                        prevProgress += 1;
                        inc = prevProgress;
                        AppFlags.progressVal = prevProgress;
                    }
                    progressTemp = 0;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                System.gc();
            } catch (FrameRecorder.Exception e) {
                // Releases the image that a failed record left behind, so it is not kept in
                // memory.
                if (imagePassed.iplImage != null) {
                    imagePassed.iplImage.release();
                }
                e.printStackTrace();
                System.gc();
            } finally {
                // Runs on every pass whose percent is 0, 10, 20 and so on, so it also runs on each
                // frame during the first percent.
                if (inc % 10 == 0) {
                    System.gc();
                }
            }
        }
        System.gc();
        try {
            // The original sound is copied only when it was requested and the export was not
            // cancelled.
            if (isOrignalSound && !AppFlags.isVideoDeleteConversionProgress) {
                FFmpegFrameGrabber grabberTemp = new FFmpegFrameGrabber(inputVideoFile);
                try {
                    grabberTemp.start();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
                if (min > 0) {
                    try {
                        // Seeks to the trim start so that the sound lines up with the first
                        // recorded frame.
                        grabberTemp.setTimestamp(min);
                    } catch (FrameGrabber.Exception ignored) {
                    }
                }
                // The recorder's timestamp is the length recorded so far, and adding the start
                // position gives the end of the range in the source: a start at 2 s plus 10 s
                // recorded ends at 12 s.
                long rangeEnd = recorder.getTimestamp() + grabberTemp.getTimestamp();
                long videoDuration = grabberTemp.getLengthInTime();
                // copy the original sound of the trimmed range; stops at the first failing frame
                while (grabberTemp.getTimestamp() <= rangeEnd && grabberTemp.getTimestamp() < videoDuration && !AppFlags.isVideoDeleteConversionProgress) {
                    try {
                        Frame frame = grabberTemp.grabFrame();
                        // Only audio frames are written here; the video frames are already in the
                        // file.
                        if (frame.image == null) {
                            recorder.record(frame);
                            // Set to 1 once a frame of original sound has been recorded; the video
                            // loop keeps it at 0.
                            AppFlags.vidProcess = 1;
                        }
                    } catch (Exception ignored) {
                        break;
                    }
                }
                try {
                    grabberTemp.stop();
                    grabberTemp.release();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ignored) {
        }
        // Music pass: the chosen track is written after the video and any original sound, starting
        // at musicPosition.
        if (inputAudioFile != null) {
            try {
                Frame audioSample = null;
                boolean isFirstTime = true;
                // Track position where the current pass started recording; it stays 0 when
                // musicPosition is 0.
                long secondFilePos = 0;
                long audioLength = 0, finalDuration = 0;
                int nullExcepCount = 0;
                // Audio time recorded over all passes so far, compared against finalDuration.
                long totalDuration = 0;
                // the audio track is restarted and appended until it covers the recorded video
                do {
                    if (inputAudioFile != null) {
                        try {
                            // Each pass closes the previous grabber and opens the track again, so
                            // the track restarts from its beginning.
                            if (soundGrabber != null) {
                                soundGrabber.stop();
                                soundGrabber.release();
                                soundGrabber = null;
                                System.gc();
                            }
                        } catch (FrameGrabber.Exception ignored) {
                        }
                        prepareSoundGrabber();
                    }
                    if (musicPosition > 0) {
                        secondFilePos = 0;
                        nullExcepCount = 0;
                        // skip the audio up to the chosen start position
                        while (musicPosition * 1000L > secondFilePos) {
                            audioSample = soundGrabber.grabFrame();
                            secondFilePos = soundGrabber.getTimestamp();
                            if (audioSample != null) {
                                nullExcepCount = 0;
                            } else {
                                nullExcepCount++;
                            }
                            // A null frame leaves the timestamp where it was, so without this
                            // count a track shorter than musicPosition would never finish the
                            // skip; eleven nulls in a row end it.
                            if (nullExcepCount > 10) {
                                break;
                            }
                        }
                    }
                    // Read only on the first pass; finalDuration is the recorder's timestamp after
                    // the video and any original sound, the length the music must cover.
                    if (isFirstTime) {
                        audioLength = soundGrabber.getLengthInTime();
                        finalDuration = recorder.getTimestamp();
                        isFirstTime = false;
                    }
                    nullExcepCount = 0;
                    // Records until this pass, added to the earlier passes, goes past the target.
                    // A 10 s target with music from 3 s of an 8 s track plays about 5 s per pass,
                    // so about two passes cover it.
                    while (totalDuration + (soundGrabber.getTimestamp() - secondFilePos) <= finalDuration) {
                        // Stops at the end of the track or on a cancel; the outer loop then
                        // decides whether to start another pass.
                        if (soundGrabber.getTimestamp() < audioLength && !AppFlags.isVideoDeleteConversionProgress) {
                            try {
                                audioSample = soundGrabber.grabFrame();
                                if (audioSample.image == null) {
                                    recorder.record(audioSample);
                                }
                            } catch (FrameRecorder.Exception e) {
                                e.printStackTrace();
                                // A recorder or grabber error releases the grabbers, the recorder
                                // and the wake lock, and ends this pass.
                                releaseResource();
                                break;
                            } catch (FrameGrabber.Exception e) {
                                e.printStackTrace();
                                releaseResource();
                                break;
                            } catch (Exception e) {
                                // Other exceptions, such as a null sample near the end of the
                                // track, are tolerated twice; the third ends the pass.
                                nullExcepCount++;
                                if (nullExcepCount > 2) {
                                    break;
                                }
                            }
                        } else {
                            break;
                        }
                    }
                    // A cancel, or a pass that read nothing (music position at the track's end),
                    // ends the loop.
                    totalDuration += (soundGrabber.getTimestamp() - secondFilePos);
                } while (totalDuration <= finalDuration && !AppFlags.isVideoDeleteConversionProgress
                        && soundGrabber.getTimestamp() > secondFilePos);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            if (AppFlags.isVideoDeleteConversionProgress) {
                // AppFlags.strname holds the output path that prepareRecorder set, so a cancel
                // removes the partial file.
                deleteFileFromSDCard(AppFlags.strname);
            }
        } catch (Exception ignored) {
        }
        if (AppFlags.isVideoDeleteConversionProgress) {
            // After a cancel the producer may have left frames queued; this frees the ones present
            // at this moment.
            iplBuffer.releaseQueue();
        }
        AppFlags.isVideoConversionProgress = false;
        try {
            scanMediaCard();
        } catch (Exception ignored) {
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "my_channel_01");
        String appName = getString(R.string.app_name);
        // Read before releaseResource clears the cancel flag, so the text still reports a cancel.
        String body = AppFlags.isVideoDeleteConversionProgress ? "Exporting video Cancel" : "Export Successful";
        mBuilder.setSmallIcon(R.drawable.ic_launcher).setContentTitle("Video Editor").setContentText(body);
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists only updates its name, so repeating it
            // here changes nothing else.
            NotificationChannel channel = new NotificationChannel("my_channel_01", appName, NotificationManager.IMPORTANCE_HIGH);
            mNotifyMgr.createNotificationChannel(channel);
        }
        // Same id as the progress notification, so the finished message replaces it.
        int notifyID = 51016;
        mBuilder.setContentText(body).setProgress(0, 0, false);
        mBuilder.setAutoCancel(true);
        Intent resultIntent = new Intent(this, ActivityReverseAddAudioCreations.class);
        PendingIntent resultPendingIntent;
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // The parent stack puts MainActivity beneath the creations screen when the notification is
        // tapped.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        mBuilder.setContentIntent(resultPendingIntent);
        mNotifyMgr.notify(notifyID, mBuilder.build());
        // DETACH leaves the finished notification on screen after the service leaves the
        // foreground.
        stopForeground(STOP_FOREGROUND_DETACH);
        // Must come after the cancel checks and the notification text, because it clears the
        // cancel flag they read.
        releaseResource();
        try {
            // This scan runs after releaseResource has stopped the recorder, so the scanner sees
            // the finished file.
            scanMediaCard();
        } catch (Exception ignored) {
        }
    }

    /**
     * Creates the output folder and file name, sizes the recorder from one probed frame and starts
     * it; any failure sets the cancel flag, so the loops skip their work and the file is deleted.
     */
    private void prepareRecorder() {
        // Above API 29 the folder goes under the public Movies directory, otherwise under the
        // external storage root.
        String GalleryPath = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/CE_VideoEditor" : Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor";
        dir = new File(GalleryPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String MergePath = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/CE_VideoEditor/AudioVideoMix" : Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor/AudioVideoMix";
        dir = new File(MergePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The millisecond time makes each export's file name distinct.
        outputVideoFile = dir.getAbsolutePath() + "/CE_Video_" + System.currentTimeMillis() + ".mp4";
        // Shared so that a cancel can find and delete this file.
        AppFlags.strname = outputVideoFile;
        try {
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            metaRetriever.setDataSource(inputVideoFile);
            String rotation = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            metaRetriever.release();
            orientation = Short.parseShort(rotation);
        } catch (Exception ignored) {
        }
        FFmpegFrameGrabber probeGrabber = null;
        try {
            OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
            probeGrabber = new FFmpegFrameGrabber(inputVideoFile);
            probeGrabber.start();
            IplImage image = null;
            Frame frame;
            // Reads until one frame converts to an image. It is scaled like the real frames so the
            // recorder gets the same size. A stream with no image leaves image null, and the
            // export ends as cancelled below.
            while ((frame = probeGrabber.grab()) != null) {
                IplImage tempImage = converter.convert(frame);
                if (tempImage != null) {
                    image = tempImage;
                    if (oldH != newH || oldW != newW) {
                        IplImage tmp = IplImage.create(newW, newH, image.depth(), image.nChannels());
                        opencv_imgproc.cvResize(image, tmp);
                        image = tmp;
                    }
                    break;
                }
            }
            imageWidth = image.width();
            imageHeight = image.height();
            // rotated videos are recorded with width and height swapped
            if (orientation == 0 || orientation == 180) {
                if (inputAudioFile == null) {
                    // Without music the channel count comes from the video; with music it comes
                    // from the music track.
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, probeGrabber.getAudioChannels());
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, soundGrabber.getAudioChannels());
                }
            } else {
                if (inputAudioFile == null) {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, probeGrabber.getAudioChannels());
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, soundGrabber.getAudioChannels());
                }
            }
            FFmpegLogCallback.set();
            // MPEG-4 video in an MP4 container at 3 Mbit/s; the frame rate from
            // AppFlags.frameValue is cut to an integer, so 29.97 becomes 29.
            recorder.setVideoCodec(AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(3000000);
            recorder.setFrameRate((int) AppFlags.frameValue);
            recorder.start();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
            // Without a started recorder the export takes the cancel path.
            AppFlags.isVideoDeleteConversionProgress = true;
        } catch (Exception e) {
            e.printStackTrace();
            AppFlags.isVideoDeleteConversionProgress = true;
        } finally {
            try {
                // The probe grabber is closed on success and on failure alike.
                probeGrabber.stop();
                probeGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the producer thread; when start fails, later grab calls throw and the producer loop
     * ends.
     */
    private void prepareImageGrabber() {
        try {
            imageGrabber = new FFmpegFrameGrabber(inputVideoFile);
            imageGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called at the end of the export and also when an error is thrown while the music is mixed
     * in. It releases the wake lock, the grabbers and the recorder, and resets the shared
     * flags, setting the frame rate back to 24.
     */
    private void releaseResource() {
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (inputAudioFile != null) {
                if (soundGrabber != null) {
                    soundGrabber.stop();
                    soundGrabber.release();
                }
            }
            System.gc();
            try {
                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                }
            } catch (FrameRecorder.Exception ignored) {
            }
        } catch (FrameGrabber.Exception ignored) {
        }
        AppFlags.isVideoConversionProgress = false;
        AppFlags.isVideoDeleteConversionProgress = false;
        AppFlags.frameValue = 24;
        AppFlags.vidProcess = 0;
    }

    /**
     * Asks the media scanner to index the output file; when the scan completes, the callback
     * clears the in-progress flag again.
     */
    private void scanMediaCard() {
        try {
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outputVideoFile}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            AppFlags.isVideoConversionProgress = false;
                        }
                    });
        } catch (Exception ignored) {
        }
    }

    private void prepareSoundGrabber() {
        try {
            soundGrabber = new FFmpegFrameGrabber(inputAudioFile);
            soundGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the running instance; it must only be called after an instance has been created,
     * because serviceObj is null before that.
     */
    public static void serviceClose() {
        serviceObj.stopSelf();
    }

    /**
     * Removes the MediaStore row whose data column matches the path, deletes the file itself, and
     * then rescans the path so the media index drops it.
     */
    private void deleteFileFromSDCard(final String filePath) {
        getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{filePath});
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        // The rescan runs on its own thread and ignores its result.
        Thread t = new Thread(new Runnable() {
            public void run() {
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
            }
        });
        t.start();
    }

    /**
     * Creates the high-importance channel shared with the final notification and enters the
     * foreground with a progress notification that opens ActivityProgressShow.
     */
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String channelName = getString(R.string.app_name);
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Intent intent = new Intent(this, ActivityProgressShow.class);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Notification.Builder notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);

        Notification notification = notificationBuilder.setContentIntent(pendingIntent).setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Video Editor")
                .setContentText("Exporting Video...").setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Video Editor")
                .setPriority(Notification.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // From API 34 startForeground needs a service type; this one is declared special use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(51016, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(51016, notification);
        }
    }

    /**
     * Producer: decodes the trimmed range, scales and orients each image, and queues it with its
     * timing for the service thread.
     */
    private class ImageGrabber implements Runnable {
        IPLBuffer iplBuffer;

        public ImageGrabber(IPLBuffer iplBuffer) {
            this.iplBuffer = iplBuffer;
        }

        @Override
        public void run() {
            OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
            // Follows the grabber's timestamp after each image, so the loop ends once decoding
            // passes max.
            long currentTime = min;
            int nullExcepCount = 0;
            IplImage tmp = null;
            Frame frame = null;
            prepareImageGrabber();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            IplImage image = null;
            try {
                // Seeks to the trim start; a failed seek is ignored and decoding starts from the
                // beginning.
                if (min > 0)
                    imageGrabber.setTimestamp(min);
            } catch (Exception ignored) {
            }
            while (currentTime < max && !AppFlags.isVideoDeleteConversionProgress) {
                try {
                    try {
                        frame = imageGrabber.grab();
                    } catch (FrameGrabber.Exception e) {
                        // One retry after a grab error; a second error reaches the outer catch and
                        // ends the loop.
                        frame = imageGrabber.grab();
                    }
                    // Frames with audio channels are skipped. nullExcepCount is not reset by them,
                    // so only images clear it.
                    if (frame == null || frame.audioChannels >= 1) {
                        // a missing frame is passed on as an empty entry, audio frames are skipped
                        if (null == frame) {
                            nullExcepCount++;
                            iplBuffer.put(new IplImageWithInfo(null, 0, currentTime));
                            if (nullExcepCount >= 10) {
                                break;
                            }
                        }
                        continue;
                    }
                    image = converter.convert(frame);
                    // Scales to the size chosen in onHandleIntent whenever it differs from the
                    // source size.
                    if (image != null && (oldH != newH || oldW != newW)) {
                        tmp = IplImage.create(newW, newH, image.depth(), image.nChannels());
                        opencv_imgproc.cvResize(image, tmp);
                        image = tmp;
                    }
                    currentTime = imageGrabber.getTimestamp();
                    // A frame stamped before min counts as 0 elapsed, so progress never goes
                    // negative.
                    long elapsed = currentTime - min;
                    if (elapsed < 0) {
                        elapsed = 0;
                    }
                    if (null == image) {
                        nullExcepCount++;
                        iplBuffer.put(new IplImageWithInfo(null, 0, currentTime));
                        if (nullExcepCount >= 10) {
                            break;
                        }
                    } else {
                        nullExcepCount = 0;
                        IplImage rotated;
                        try {
                            // When memory runs out, one collection is forced and the allocation is
                            // tried once more.
                            rotated = IplImage.create(image.height(), image.width(), image.depth(), image.nChannels());
                        } catch (OutOfMemoryError e) {
                            System.gc();
                            rotated = IplImage.create(image.height(), image.width(), image.depth(), image.nChannels());
                        }
                        // Transposing and then flipping around the y axis (code 1) turns the frame
                        // a quarter turn clockwise for 90; for 270, flipping around the x axis
                        // (code 0) turns it counterclockwise.
                        opencv_core.cvTranspose(image, rotated);
                        if (orientation == 270)
                            opencv_core.cvFlip(rotated, rotated, 0);
                        else
                            opencv_core.cvFlip(rotated, rotated, 1);
                        // Frames from 90 and 270 videos keep their swapped size, which matches the
                        // recorder's swapped width and height.
                        if (orientation != 0 && orientation != 180) {
                            iplBuffer.put(new IplImageWithInfo(rotated, elapsed, currentTime));
                        } else {
                            // transpose back so that unrotated videos keep their layout
                            IplImage upright = IplImage.create(rotated.height(), rotated.width(), rotated.depth(), rotated.nChannels());
                            // For 0, a second transpose and a flip around the x axis undo the
                            // quarter turn and give the original frame; for 180, a flip around the
                            // y axis gives a half turn instead.
                            opencv_core.cvTranspose(rotated, upright);
                            if (orientation == 180)
                                opencv_core.cvFlip(upright, upright, 1);
                            else
                                opencv_core.cvFlip(upright, upright, 0);
                            iplBuffer.put(new IplImageWithInfo(upright, elapsed, currentTime));
                            rotated.release();
                        }
                        // Frees the scaled copy once the rotated frame, a separate image, is
                        // queued.
                        if (tmp != null) {
                            try {
                                tmp.release();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
            try {
                // An empty entry at max ends the recording loop however this loop ended.
                iplBuffer.put(new IplImageWithInfo(null, 0, max));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                // Closes the grabber after the closing entry is queued, whichever way the loop
                // ended.
                imageGrabber.stop();
                imageGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            System.gc();
        }
    }

    private class IPLBuffer {
        /**
         * Holds at most 12 frames: put blocks the producer while the buffer is full, which bounds
         * the decoded frames in memory, and take blocks the consumer while it is empty.
         */
        private static final int BUFFER_SIZE = 12;

        private ArrayBlockingQueue<IplImageWithInfo> queue = new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);

        public void put(IplImageWithInfo item) throws InterruptedException {
            queue.put(item);
        }

        public IplImageWithInfo get() throws InterruptedException {
            return queue.take();
        }

        /**
         * Drains as many entries as the queue held when it was called and frees their images; the
         * null closing entries are skipped.
         */
        public void releaseQueue() {
            int size = queue.size();
            for (short i = 0; i < size; i++) {
                IplImageWithInfo temp = null;
                try {
                    temp = queue.take();
                    if (temp.iplImage != null) {
                        temp.iplImage.release();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * timeStamp is the time elapsed since min and drives progress; sourcePosition is the absolute
     * grabber timestamp and drives the loop. Empty entries carry a null image and 0 elapsed.
     */
    private class IplImageWithInfo {
        IplImage iplImage;
        long timeStamp;
        long sourcePosition;

        public IplImageWithInfo(IplImage iplImage, long timeStamp, long sourcePosition) {
            this.iplImage = iplImage;this.timeStamp = timeStamp;
            this.sourcePosition = sourcePosition;
        }
    }
}
