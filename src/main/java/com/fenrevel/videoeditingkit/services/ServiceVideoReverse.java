/*
 * Exports the min–max cut of a video, given in milliseconds, as a new MP4 in which the frames play
 * backwards and audio is appended in forward order. onHandleIntent samples the cut's last frames
 * to estimate the frame interval, picks the output size, and opens the recorder. A second thread,
 * ImageGrabber, seeks backwards one chunk at a time, decodes each chunk forwards and rotates its
 * frames, then hands the chunk through a four-slot blocking queue. The service thread writes each
 * chunk's frames last-to-first, then copies audio from the source or a separate file, closes
 * everything and posts a result notification. The two threads share prevfrmTime, grabFlag and the
 * AppFlags cancel flag, and prepareSoundGrabber must run before prepareRecorder, which reads the
 * audio file's channel count.
 */
package com.fenrevel.videoeditingkit.services;

import android.annotation.TargetApi;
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
import android.os.Handler;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.fenrevel.videoeditingkit.MainActivity;
import com.fenrevel.videoeditingkit.R;
import com.fenrevel.videoeditingkit.mycreations.reverseaddaudio.ActivityReverseAddAudioCreations;
import com.fenrevel.videoeditornew.ActivityProgressShow;
import com.fenrevel.videoeditornew.AppFlags;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.bytedeco.ffmpeg.global.avcodec;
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

/**
 * Each queued Intent runs one full export on the IntentService worker thread, and the ImageGrabber
 * thread is started from inside that run.
 */
public class ServiceVideoReverse extends IntentService {

    /**
     * Path of a separate audio track. When null, no sound grabber is opened and the recorder takes
     * its channel count from the input video.
     */
    String inputAudioFile;
    /**
     * Start offset into the audio file in milliseconds; it is multiplied by 1000 to compare with
     * grabber timestamps, which are in microseconds.
     */
    int musicPosition = 0;
    Handler handler = new Handler();
    String outputVideoFile;
    String inputVideoFile;
    private boolean isOriginalAudio;
    /**
     * Cut bounds in milliseconds from the "min" and "max" extras; most code here multiplies them
     * by 1000 into microseconds.
     */
    long startCut;
    long endCut;
    long lstframetime = 0;
    /**
     * Microseconds between the last two sampled frames near the cut end; for example, about 33333
     * for a 30 fps clip. It sizes the backward seek step.
     */
    long difFrame = 0;
    /**
     * The cut bounds in microseconds; they are only set when the export is not already cancelled.
     */
    long max;
    long min;
    /**
     * Cleared by ImageGrabber once its seek reaches the cut start, so the chunk in progress is the
     * last one.
     */
    boolean grabFlag = true;
    boolean prevFrameSetFlag = true;
    boolean recordFlag = true;
    /**
     * Rotation in degrees. The stream's rotation metadata overrides the Intent extra when that
     * metadata parses as a number.
     */
    int orientation;
    int imageWidth;
    int imageHeight;
    Thread grabberThread;
    PowerManager.WakeLock wakeLock;
    /**
     * Offset in microseconds from the cut start to the last frame written. Because writing runs
     * backwards, it falls toward zero as the export advances.
     */
    public static long processingFrame;
    static long totalVideoTime;
    static long totalTime;
    public FFmpegFrameGrabber soundGrabber;
    public FFmpegFrameGrabber imageGrabber;
    public FFmpegFrameRecorder recorder;
    /**
     * The most recently constructed instance, which serviceClose stops.
     */
    public static ServiceVideoReverse serviceObj;
    IPLBuffer iplBuffer;
    /**
     * Percent done, computed as 100 minus the remaining percentage, and mirrored into
     * AppFlags.progressVal.
     */
    static int inc;

    /**
     * Progress fields are static, and serviceObj points at the latest instance. serviceClose throws
     * if no instance has been created yet.
     */
    public ServiceVideoReverse() {
        // Names the worker thread on which onHandleIntent runs the queued Intents one after
        // another.
        super("ServiceVideoCreater");
        processingFrame = 0;
        totalVideoTime = 0;
        totalTime = 0;
        serviceObj = this;
        inc = 0;

    }

    public static void serviceClose(){
        serviceObj.stopSelf();
    }



    /**
     * Promotes the service to the foreground before its work begins. Returning the super result
     * lets IntentService queue the Intent for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            Notification notification = new Notification(R.drawable.ic_launcher, "Video Editor",     // the text to display in the ticker
                    System.currentTimeMillis()); // the timestamp for the notification
            Intent notificationIntent = new Intent(ServiceVideoReverse.this, ActivityProgressShow.class);
            PendingIntent contentIntent;
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
             contentIntent = PendingIntent.getActivity(ServiceVideoReverse.this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
             contentIntent = PendingIntent.getActivity(ServiceVideoReverse.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // This branch runs only below Android O, so it uses the builder without a channel.
            notification = new Notification.Builder(ServiceVideoReverse.this)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Video Editor")
                    .setContentText("Exporting Video...").getNotification();
            // The same id is used in startMyOwnForeground and by the final notify.
            startForeground(56514 - 5498, notification);

        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // The wake lock is held for the whole export and released in releaseResource.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:videoEditor");
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        // A second queued export runs on the same instance, so the per-export state starts anew.
        grabFlag = true;
        prevFrameSetFlag = true;
        recordFlag = true;
        prevfrmTime.clear();
        // Rotation metadata read later replaces this value when that metadata parses.
        orientation = intent.getIntExtra("orientation", 0);
        inputAudioFile = intent.getStringExtra("audioUri");
        inputVideoFile = intent.getStringExtra("videoUri");
        isOriginalAudio = intent.getBooleanExtra("isOriginal", false);
        musicPosition = intent.getIntExtra("musicPosition", 0);

        startCut = intent.getLongExtra("min", 0);
        endCut = intent.getLongExtra("max", 0);

        OpenCVFrameConverter.ToIplImage grabberConverter = new OpenCVFrameConverter.ToIplImage();
        // Publishes the input path through AppFlags.
        AppFlags.strVidPath = inputVideoFile;
        FFmpegFrameGrabber frameGrabber;
        int h = 0;
        long lastFrameTime = 0;
        // Starts at 500 ms before the cut end, in microseconds, so the sampling loop condition
        // holds on entry.
        long currentFrameTime = (endCut - 500L) * 1000;
        // Sample the last frames of the cut to estimate the frame interval
        try {
            IplImage imgCv;
            frameGrabber = new FFmpegFrameGrabber(inputVideoFile);
            frameGrabber.start();
            int nullCount = 0;
            // Seeks to 200 ms before the cut end, so only a few frames are sampled.
            frameGrabber.setTimestamp((endCut - 200L)*1000);
            // Stops once a frame reaches the cut end, or after 16 grabs in a row convert to null
            // (audio frames or the end of the stream).
            while (currentFrameTime < (endCut * 1000) && nullCount <= 15) {
                imgCv = grabberConverter.convert(frameGrabber.grab());
                currentFrameTime = frameGrabber.getTimestamp();
                if (imgCv != null) {
                    nullCount = 0;
                    lastFrameTime = frameGrabber.getTimestamp();
                    frmTime.add(lastFrameTime);
                    h = imgCv.height();
                    oldH = imgCv.height();
                    oldW = imgCv.width();
                    currentFrameTime = lastFrameTime;
                } else {
                    nullCount++;
                }
            }

            // Only the last difference survives the loop, so difFrame is the gap between the final
            // two sampled frames. With fewer than two samples it keeps its earlier value, which is
            // 0 on the first run.
            for (int i = 0; i < frmTime.size() - 1; i++) {
                difFrame = frmTime.get(i + 1) - frmTime.get(i);
            }
            lstframetime = lastFrameTime;
            frmTime.clear();


            // The seek step is 10 frame intervals, or 6 for video 720 pixels tall or more. At 30
            // fps that is about 333330 µs or 199998 µs.
            frameBackCounter = 10 * difFrame;

            if (h >= 720) {
                frameBackCounter = 6 * difFrame;
            } else {
                frameBackCounter = 10 * difFrame;
            }

            // A zero interval would give no step at all, so 200 ms is used instead.
            if (frameBackCounter <= 0) {
                frameBackCounter = 200000L;
            }

            try {
                frameGrabber.stop();
                frameGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            System.gc();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
        System.gc();

        // The output keeps the source size unless the short side is 720 or more; in that case the
        // short side becomes 640. For example, 1080×1920 (W×H) gives newW 640 and newH
        // 1920·640/1080 = 1137 after integer division. A square source is never scaled.
        newH = oldH;
        newW = oldW;

        if (oldH > oldW && oldW >= 720) {
            newW = 640;
            newH = (oldH * 640) / oldW;
        } else if (oldW > oldH && oldH >= 720) {
            newH = 640;
            newW = (oldW * 640) / oldH;
        }



        // This must run before prepareRecorder, which reads soundGrabber's channel count when an
        // audio file is given.
        if (inputAudioFile != null){
            this.prepareSoundGrabber();
        }
        this.prepareRecorder();




        // If prepareRecorder has already set the cancel flag, the range is left alone and the
        // recording loop below exits at once.
        if (!AppFlags.isVideoDeleteConversionProgress) {
            min = startCut * 1000;
            max = endCut * 1000;
            totalTime = max - min;
        }
        totalVideoTime = totalTime;
        try {
            // A missing rotation tag makes parseShort throw, and the catch keeps the current
            // orientation.
            MediaMetadataRetriever rot = new MediaMetadataRetriever();
            rot.setDataSource(inputVideoFile);
            String rotation = rot.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            rot.release();
            orientation = Short.parseShort(rotation);
        } catch (Exception e) {
        }

        // The producer thread fills the queue while this thread records, so decoding and encoding
        // overlap.
        iplBuffer = new IPLBuffer();
        grabberThread = new Thread(new ImageGrabber(iplBuffer));
        grabberThread.start();

        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
        }

        while (recordFlag) {
            if (AppFlags.isVideoDeleteConversionProgress) {
                break;
            }


                try {
                    Thread.sleep(60);
                } catch (InterruptedException e) {
                }


            try {
                // Blocks until the grabber thread has queued a chunk or its end marker.
                IplImageWithInfo iplImageWithInfo = iplBuffer.get();


                // End marker from the grabber thread
                if (iplImageWithInfo.iplImages.size() == 1 && iplImageWithInfo.timeStampFrame.get(0) == 0L && iplImageWithInfo.iplImages.get(0) == null && iplImageWithInfo.incCounter.get(0) == 0L) {
                    recordFlag = false;
                    break;
                }
                // Each chunk holds its frames in decode order (oldest first), so walking from the
                // last index writes them newest first, which reverses the video.
                int k = iplImageWithInfo.iplImages.size() - 1;
                int invalidFrameCount = 0;
                while (k >= 0) {
                    if (AppFlags.isVideoDeleteConversionProgress) {
                        break;
                    }

                    // Null entries (failed grabs, or the end of the file when the cut ends there)
                    // are skipped, so the chunk's frames before them are still written.
                    if (iplImageWithInfo.iplImages.get(k) != null) {
                        // Neighbouring chunks overlap because decoding after a seek can start
                        // before the intended point. A timestamp that has already been written is
                        // dropped, and its native image is freed.
                        if (prevfrmTime.contains(iplImageWithInfo.timeStampFrame.get(k))) {
                            iplImageWithInfo.iplImages.get(k).release();
                            invalidFrameCount++;
                            if (invalidFrameCount % 10 == 0) {
                                System.gc();
                            }
                        } else {

                            // The first frame written sets the bound 100 µs past its own time, so
                            // the check below admits it.
                            if (prevFrameSetFlag) {
                                prevFramePos = iplImageWithInfo.timeStampFrame.get(k) + 100;
                                prevFrameSetFlag = false;
                            }
                            // Only frames older than the last one written are recorded, which
                            // keeps output timestamps strictly decreasing; newer leftovers are
                            // freed.
                            if (prevFramePos > iplImageWithInfo.timeStampFrame.get(k)) {
                                recorder.record(grabberConverter.convert(iplImageWithInfo.iplImages.get(k)));
                                prevfrmTime.add(iplImageWithInfo.timeStampFrame.get(k));
                                iplImageWithInfo.iplImages.get(k).release();
                                processingFrame = iplImageWithInfo.timeStampFrame.get(k) - startCut * 1000;
                                prevFramePos = iplImageWithInfo.timeStampFrame.get(k);
                                try {
                                    // Keeps the timestamp list bounded by dropping entries once it
                                    // holds 6000.
                                    if (prevfrmTime.size() >= 6000) {
                                        for (int j = 0; j < 200; j++) {
                                            prevfrmTime.remove(j);
                                        }
                                    }
                                } catch (Exception ex) {
                                }

                            } else {
                                iplImageWithInfo.iplImages.get(k).release();
                            }
                        }
                    }
                    k--;
                }
                // This is the share of the cut still to write. For a 2000–12000 ms cut (10,000,000
                // µs) and a frame at 9,000,000 µs, processingFrame is 7,000,000, progress is 70.0
                // and inc is 30.
                double progress = (processingFrame * 100.0) / totalVideoTime;

                try {
                    // String.format uses the default locale. Where that locale writes a decimal
                    // comma, parseDouble throws and the value is truncated instead.
                    progress = Double.parseDouble(String.format("%.1f", progress)); // Round to one decimal place.
                } catch (Exception e) {
                    progress = (int) progress; // Fall back to the truncated value.
                }
                inc = (int) (100.0 - progress);

                if (inc % 10 == 0) {
                    System.gc();
                }
                AppFlags.progressVal = inc;


                } catch(InterruptedException ie) {
                    ie.printStackTrace();
                    System.gc();
                } catch(FFmpegFrameRecorder.Exception fe){
                    fe.printStackTrace();
                    System.gc();
                } finally {
                    if (inc % 10 == 0) {
                        System.gc();
                    }
                }
        }
        System.gc();
        FFmpegFrameGrabber originalSoundGrabber;
        try {
            // The source's audio is copied forwards from startTime and is not reversed; frames
            // with an image are skipped.
            if (isOriginalAudio && !AppFlags.isVideoDeleteConversionProgress) {
                long prev;
                originalSoundGrabber = new FFmpegFrameGrabber(inputVideoFile);
                try {
                    originalSoundGrabber.start();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Optional "startTime" extra in milliseconds, converted to microseconds for
                    // the seek.
                    long startTime = (intent.getLongExtra("startTime", 0)) * 1000;
                    if (startTime > 0) {
                        originalSoundGrabber.setTimestamp(startTime);
                    }
                } catch (FrameGrabber.Exception ignored) {}

                // Copying stops once the source has advanced by as much time as the recorder has
                // written. For example, 10,000,000 µs recorded from a start of 5,000,000 µs stops
                // near 15,000,000 µs, or at the end of the file.
                prev = recorder.getTimestamp() + originalSoundGrabber.getTimestamp();

                long lengthInTime = originalSoundGrabber.getLengthInTime();
                while (originalSoundGrabber.getTimestamp() <= prev && originalSoundGrabber.getTimestamp() < lengthInTime) {
                    if (AppFlags.isVideoDeleteConversionProgress) {
                        break;
                    }
                    try {
                        Frame frame = originalSoundGrabber.grabFrame();
                        // A null frame at the end of the stream throws here, and the catch ends
                        // the copy.
                        if (frame.image == null) {
                            recorder.record(frame);
                        }
                    } catch (Exception e) {
                        break;
                    }
                }
                try {
                    originalSoundGrabber.stop();
                    originalSoundGrabber.release();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ignored){}

        try {
            if (inputAudioFile != null) {
                // Discards audio until the grabber reaches musicPosition. For example, 3000 ms
                // skips to 3,000,000 µs; more than 10 null grabs in a row stop the skip early.
                if (musicPosition > 0) {
                    int skipTimer = 0;
                    long time = 0L;
                    while (musicPosition * 1000L > time) {
                        Frame skippedFrame = soundGrabber.grabFrame();
                        time = soundGrabber.getTimestamp();
                        if (skippedFrame == null) {
                            skipTimer++;
                            if (skipTimer > 10) {
                                break;
                            }
                        } else {
                            skipTimer = 0;
                        }
                    }
                }

                long lengthInTime = soundGrabber.getLengthInTime();


                // Limits the copy to the recorded video length measured from the current audio
                // position, as in the original-audio case above.
                long prev = recorder.getTimestamp() + soundGrabber.getTimestamp();
                int errorCount = 0;
                while (soundGrabber.getTimestamp() <= prev && soundGrabber.getTimestamp() < lengthInTime) {
                    if (AppFlags.isVideoDeleteConversionProgress) {
                        break;
                    }
                    try {
                        Frame frame = soundGrabber.grabFrame();
                        // A null frame throws here and falls into the generic catch, which gives
                        // up after three such errors.
                        if (frame.image == null) {
                            recorder.record(frame);
                        }
                    } catch (FFmpegFrameRecorder.Exception f) {
                        f.printStackTrace();
                        releaseResource();
                        break;
                    } catch (FrameGrabber.Exception e) {
                        e.printStackTrace();
                        releaseResource();
                        break;
                    } catch (Exception e) {
                        errorCount++;
                        if (errorCount > 2) {
                            break;
                        }
                    }
                }
            }
        } catch(Exception ignored){}
        if (AppFlags.isVideoDeleteConversionProgress) {
            // Frees the native images of chunks that the recording loop never took after a cancel.
            iplBuffer.releaseQueue();
        }
        releaseResource();
        AppFlags.isVideoConversionProgress = false;
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String appName = getString(R.string.app_name);
        NotificationCompat.Builder notificationBuilder;
        String text;

        if (AppFlags.isVideoDeleteConversionProgress) {
            text = "Exporting video Cancel";
        } else {
            text = "Export Successful";
        }

        notificationBuilder = new NotificationCompat.Builder(ServiceVideoReverse.this, NOTIFICATION_CHANNEL_ID).setSmallIcon(R.drawable.ic_launcher).setContentTitle("Video Editor").setContentText(text);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists is allowed, so this is repeated on every
            // export.
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, appName, NotificationManager.IMPORTANCE_HIGH));
        }
        notificationBuilder.setContentText(text).setProgress(0, 0, false);
        notificationBuilder.setAutoCancel(true);
        // Tapping the result notification opens the creations screen with MainActivity below it on
        // the back stack.
        Intent resultIntent = new Intent(ServiceVideoReverse.this, ActivityReverseAddAudioCreations.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ServiceVideoReverse.this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        notificationBuilder.setContentIntent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? stackBuilder.getPendingIntent(0, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
        // Same id as the foreground notification, so this post replaces it, and it stays shown once
        // detached from the stopping service.
        notificationManager.notify(56514 - 5498, notificationBuilder.build());
        stopForeground(STOP_FOREGROUND_DETACH);
        // Makes the new file visible to media apps; the scan callback clears the AppFlags state.
        scanMediaCard();
        AppFlags.isVideoConversionProgress = false;
        processingFrame = 0;
    }

    /**
     * Creates the output folders and file name, and reads the first video frame of the input to
     * get the frame size after scaling. It then opens an MPEG-4 recorder with width and height
     * swapped for 90° and 270° rotation, so its size matches the frames ImageGrabber produces. Any
     * failure sets the cancel flag.
     */
    private void prepareRecorder() {

        // Above Android Q the folder goes under the public Movies directory; otherwise it goes at
        // the external storage root.
        String appDir = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/CE_VideoEditor" : Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor";
        dir = new File(appDir);
        // have the object build the directory structure, if needed.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String appDirReverse = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/CE_VideoEditor/MyReverseVideo" : Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor/MyReverseVideo";
        dir = new File(appDirReverse);
        // have the object build the directory structure, if needed.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The name carries the current time in milliseconds, so each export gets its own file.
        outputVideoFile = dir.getAbsolutePath() +  "/CE_Video_" + System.currentTimeMillis() + ".mp4";
        AppFlags.strname =  outputVideoFile;
        try {
            MediaMetadataRetriever rot = new MediaMetadataRetriever();
            rot.setDataSource(inputVideoFile);
            String rotation = rot.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            rot.release();
            orientation = Short.parseShort(rotation);
        } catch (Exception e) {
        }
        IplImage image;
        FFmpegFrameGrabber grabber = null;
        try {
            OpenCVFrameConverter.ToIplImage grabberConverter = new OpenCVFrameConverter.ToIplImage();
            grabber = new FFmpegFrameGrabber(inputVideoFile);
            grabber.start();
            Frame frame = grabber.grab();
            image = grabberConverter.convert(frame);
            // Audio frames convert to null, so grabbing continues until a video frame arrives. The
            // end of the stream leaves image null, and the catch below takes the failure.
            while (image == null && frame != null) {
                frame = grabber.grab();
                image = grabberConverter.convert(frame);
            }
            // The first frame is scaled the same way as the grabber thread scales every frame, so
            // imageWidth and imageHeight match the frames that will be recorded.
            if (image != null && (oldH != newH || oldW != newW)) {
                IplImage scaledImage = IplImage.create(newW, newH, image.depth(), image.nChannels());
                opencv_imgproc.cvResize(image, scaledImage);
                image = scaledImage;
            }
            imageWidth = image.width();
            imageHeight = image.height();
            // ImageGrabber turns 90° and 270° sources a quarter turn, so their output frames are
            // height by width.
            if ((orientation != 0 && orientation != 180)) {
                if (inputAudioFile == null) {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, grabber.getAudioChannels());
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, soundGrabber.getAudioChannels());
                }
            } else {
                if (inputAudioFile == null) {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, grabber.getAudioChannels());
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, soundGrabber.getAudioChannels());
                }
            }
            // Routes FFmpeg's native log output through JavaCV's logger.
            FFmpegLogCallback.set();
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");

            recorder.setVideoBitrate(3000 * 1000);
            // The cast truncates, so a frame value of 29.97 records at 29 fps; releaseResource
            // resets the value to 29.0 after each export.
            int frameRate = (int) AppFlags.frameValue;
            recorder.setFrameRate(frameRate);
            recorder.start();
        } catch (FrameRecorder.Exception f) {
            f.printStackTrace();
            // Without a started recorder the export takes the cancel path.
            AppFlags.isVideoDeleteConversionProgress = true;
        } catch (Exception e) {
            e.printStackTrace();
            AppFlags.isVideoDeleteConversionProgress = true;
        } finally {
            // The probe grabber is closed whether or not the recorder started; the grabber thread
            // opens its own.
            try {
                grabber.stop();
                grabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Timestamp in microseconds of the last frame written; only older frames may follow it.
     */
    long prevFramePos = 0;
    /**
     * Distance in microseconds from a chunk's end back to its seek point. onHandleIntent replaces
     * this default before the grabber thread starts.
     */
    long frameBackCounter = 500000L;
    List<Long> frmTime = new ArrayList<>();
    /**
     * Timestamps already written. The list is synchronized because the grabber thread reads it
     * while the service thread adds to it.
     */
    List<Long> prevfrmTime = Collections.synchronizedList(new ArrayList<Long>());
    int countSkipFrame = 0;
    /**
     * Source frame size taken while sampling (old) and the size frames are scaled to (new); the
     * two pairs differ only when scaling applies.
     */
    int oldH = 0;
    int oldW = 0;
    int newH = 0;
    int newW = 0;




    File dir;

    /**
     * One chunk. The images are in decode order, timeStampFrame gets an entry only for each
     * non-null image, and incCounter is read only by the end-marker test.
     */
    private class IplImageWithInfo {
        List<IplImage> iplImages;
        List<Long> incCounter;
        List<Long> timeStampFrame;

        public IplImageWithInfo(List<IplImage> iplImages, List<Long> incCounter, List<Long> timeStampFrame) {
            this.iplImages = iplImages;
            this.incCounter = incCounter;
            this.timeStampFrame = timeStampFrame;
        }

    }

    /**
     * Holds at most four chunks: put blocks when the queue is full, which keeps the grabber at
     * most four chunks ahead and bounds native image memory, and take blocks while it is empty.
     */
    private class IPLBuffer {
        private static final int BUFFER_SIZE = 4;
        private ArrayBlockingQueue<IplImageWithInfo> queue = new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);

        public void put(IplImageWithInfo item) throws InterruptedException {
            queue.put(item);
        }

        public IplImageWithInfo get() throws InterruptedException {
            return queue.take();
        }

        /**
         * Takes only as many chunks as are queued when it is called, freeing every non-null image
         * in them.
         */
        public void releaseQueue() {
            int size = queue.size();
            for (short i = 0; i < size; i++) {
                try {
                    IplImageWithInfo iplImageWithInfo = queue.take();
                    for (short j = 0; j < iplImageWithInfo.iplImages.size(); j++) {
                        if (iplImageWithInfo.iplImages.get(j) != null) {
                            iplImageWithInfo.iplImages.get(j).release();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on its own thread with its own grabber. Each round decodes the span from a seek point
     * up to the previous chunk's start, queues it, and moves that boundary back to the first frame
     * it decoded.
     */
    private class ImageGrabber implements Runnable {
        IPLBuffer iplBuffer;

        public ImageGrabber(IPLBuffer iplBuffer) {
            this.iplBuffer = iplBuffer;
        }

        @Override
        public void run() {
            IplImage scaledImage = null;
            OpenCVFrameConverter.ToIplImage grabberConverter = new OpenCVFrameConverter.ToIplImage();
            prepareImageGrabber();
            long lastgrabbingFrame = 0;
            long currentTime = startCut * 1000;
            long lengthInTime = endCut;
            long lengthInTimeValue = endCut;
            // Chunk ends and seek points are in microseconds; the first chunk ends at the cut end.
            long chunkEnd = endCut * 1000;
            long lastSeekTime = endCut * 1000;
            long lastChunkEnd = endCut * 1000;
            int nextkeyMatch = 0;
            int alreadyRecordedCount = 0;
            int iskeyFrame = 1;
            int nullCount = 0;
            int totalCount;

            // A cancel stops grabbing too, so this thread does not wait on a queue that no one
            // takes from; the service drains what was queued.
            while (grabFlag && !AppFlags.isVideoDeleteConversionProgress) {
                System.gc();
                totalCount = 0;
                List<IplImage> iplImages = new ArrayList<>();
                List<Long> timeStampFrame = new ArrayList<>();
                List<Long> incCounter = new ArrayList<>();


                // Step back from the end of the previous chunk to find the next seek position
                long seekTime;
                // Normally this steps back frameBackCounter; for example, 12,000,000 − 333330
                // gives 11,666,670. It steps 200 ms further when more than five frames in a row
                // were already written or when the last chunk found no new boundary. When the step
                // would pass the cut start, it seeks to the start, and this becomes the final
                // chunk.
                if (chunkEnd - frameBackCounter > startCut * 1000) {
                    if (alreadyRecordedCount <= 5 && iskeyFrame != 0)
                        seekTime = chunkEnd - frameBackCounter;
                    else
                        seekTime = chunkEnd - frameBackCounter - 200000L;
                } else {
                    seekTime = (startCut * 1000);
                    grabFlag = false;
                }

                try {

                    // Same seek as last time: step further back to get past the key frame
                    if (seekTime == lastSeekTime && chunkEnd == lastChunkEnd) {
                        nextkeyMatch++;
                        seekTime = seekTime - (100000 * nextkeyMatch);
                        if (seekTime >= startCut * 1000) {

                            System.gc();
                        } else {
                            seekTime = seekTime + (100000 * nextkeyMatch);
                        }
                        if (nextkeyMatch >= 5) {
                            nextkeyMatch = 0;
                        }
                    }

                    imageGrabber.setTimestamp(seekTime);
                    long frameTime = seekTime;
                    long nextChunkEnd = chunkEnd;
                    int keyFrameState = 0;
                    alreadyRecordedCount = 0;

                    // Decodes forwards until a frame reaches the previous chunk's start, so the
                    // chunk covers the span from the seek point to that boundary.
                    while (frameTime < chunkEnd) {
                        totalCount++;
                        Frame frame;
                        try {
                            // A second failure propagates to the outer catch, which ends grabbing
                            // and sends the end marker.
                            frame = imageGrabber.grab();
                        } catch (FrameGrabber.Exception e) {
                            // Retry the grab once
                            frame = imageGrabber.grab();
                        }

                        // A failed grab is kept as a null entry, and ten nulls in a row end the
                        // chunk early.
                        if (frame == null) {
                            nullCount++;
                            iplImages.add(null);
                            incCounter.add(currentTime);
                            if (nullCount >= 10) {
                                break;
                            }
                            continue;
                        }
                        // Skip audio frames
                        if (frame.audioChannels >= 1) {
                            continue;
                        }

                        IplImage frameImage = grabberConverter.convert(frame);
                        // scaledImage holds the scaled copy only until it is released after
                        // rotation.
                        if (frameImage != null && (oldH != newH || oldW != newW)) {
                            scaledImage = IplImage.create(newW, newH, frameImage.depth(), frameImage.nChannels());
                            opencv_imgproc.cvResize(frameImage, scaledImage);
                            frameImage = scaledImage;
                        }

                        frameTime = imageGrabber.getTimestamp();
                        // The first decoded frame after the seek marks the end of the next chunk
                        if (keyFrameState == 0 && totalCount >= 2 && frameTime != 0) {
                            nextChunkEnd = frameTime;
                            keyFrameState = 1;
                        }
                        // Carries over whether this round found a boundary, which decides the
                        // extra step back at the next seek.
                        iskeyFrame = keyFrameState;

                        if (frameImage == null) {
                            nullCount++;
                            iplImages.add(null);
                            incCounter.add(currentTime);
                            if (nullCount >= 10) {
                                break;
                            }
                            continue;
                        }

                        // Counts frames in a row that were already written; a long run means the
                        // seek is landing inside data that is already done.
                        if (prevfrmTime.contains(frameTime)) {
                            alreadyRecordedCount++;
                        } else {
                            alreadyRecordedCount = 0;
                        }

                        // In OpenCV, a transpose followed by a flip around the y axis (code 1)
                        // turns the image 90° clockwise, and one around the x axis (code 0) turns
                        // it counter-clockwise.
                        IplImage rotatedImage = null;
                        try {
                            rotatedImage = IplImage.create(frameImage.height(), frameImage.width(), frameImage.depth(), frameImage.nChannels());
                        } catch (Exception e) {
                            System.gc();
                            rotatedImage = IplImage.create(frameImage.height(), frameImage.width(), frameImage.depth(), frameImage.nChannels());
                        }

                        // Transpose the IplImage
                        opencv_core.cvTranspose(frameImage, rotatedImage);

                        // Get the flip code from the orientation
                        int flipCode = orientation == 270 ? 0 : 1;

                        // Flip the transposed IplImage in place
                        opencv_core.cvFlip(rotatedImage, rotatedImage, flipCode);

                        // For 90° and 270° the single quarter turn is the result. For 0° and 180°,
                        // transposing the turned image gives the source flipped around the x axis,
                        // and the last flip brings 0° back upright while turning 180° sources half
                        // a turn.
                        if (orientation != 0 && orientation != 180) {
                            currentTime = lastgrabbingFrame + difFrame;
                            iplImages.add(rotatedImage);
                            timeStampFrame.add(frameTime);
                            incCounter.add(currentTime);
                            if (scaledImage != null) {
                                try {
                                    scaledImage.release();
                                } catch (Exception ignored) {
                                }
                            }
                            lastgrabbingFrame = currentTime;
                        } else {
                            IplImage orientedImage = IplImage.create(rotatedImage.height(), rotatedImage.width(), rotatedImage.depth(), rotatedImage.nChannels());
                            opencv_core.cvTranspose(rotatedImage, orientedImage);
                            if (orientation == 180) {
                                opencv_core.cvFlip(orientedImage, orientedImage, 1);
                            } else {
                                opencv_core.cvFlip(orientedImage, orientedImage, 0);
                            }
                            lastgrabbingFrame = lastgrabbingFrame + difFrame;
                            iplImages.add(orientedImage);
                            timeStampFrame.add(frameTime);
                            incCounter.add(lastgrabbingFrame);
                            rotatedImage.release();

                            if (scaledImage != null) {
                                try {
                                    scaledImage.release();
                                } catch (Exception ignored) {
                                }
                            }
                            currentTime = lastgrabbingFrame;
                        }
                        nullCount = 0;
                    }
                    // Remembers this seek so the next round can detect a repeat, then moves the
                    // boundary back to where this chunk began.
                    lastSeekTime = seekTime;
                    lastChunkEnd = chunkEnd;
                    chunkEnd = nextChunkEnd;
                    Collections.reverse(incCounter);

                    // Blocks while four chunks are waiting for the recording loop.
                    iplBuffer.put(new IplImageWithInfo(iplImages, incCounter, timeStampFrame));

                } catch (InterruptedException ie) {
                    // An interrupted put drops this chunk and the loop goes on to the next seek.
                    ie.printStackTrace();
                } catch (FrameGrabber.Exception e) {
                    // The end marker below ends the recording loop, whose thread then releases the
                    // recorder.
                    e.printStackTrace();
                    break;
                }
                System.gc();

            }


            // End marker for the recording loop
            List<IplImage> iplImages = new ArrayList<>();
            List<Long> timeStampFrame = new ArrayList<>();
            List<Long> incCounter = new ArrayList<>();
            // The marker is one null image with time 0 and counter 0, the exact shape the
            // recording loop tests for.
            iplImages.add(null);
            timeStampFrame.add(0L);
            incCounter.add(0L);
            try {
                iplBuffer.put(new IplImageWithInfo(iplImages, incCounter, timeStampFrame));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


            try {
                // Closes this thread's grabber after the last chunk or an error.
                imageGrabber.stop();
                imageGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            System.gc();

        }


    }

    /**
     * A failed start is only printed; ImageGrabber's first seek then runs against this grabber.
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
     * Runs on the service thread at the end of the export, and when copying the music fails.
     */
    private void releaseResource() {
        try {
            // Released here so the device can sleep again after the export.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

            // soundGrabber is opened only when an audio file was given.
            if (inputAudioFile != null) {
                soundGrabber.stop();
                soundGrabber.release();
            }
            System.gc();

            try {
                if (recorder != null) {
                    // Stopping the recorder finalizes the MP4 file.
                    recorder.stop();
                    recorder.release();
                }
            } catch (FFmpegFrameRecorder.Exception e) {
            }
        } catch (FFmpegFrameGrabber.Exception e) {
        }

        AppFlags.isVideoConversionProgress = false;
        // Resets the frame rate that prepareRecorder reads, so the next export starts from 29 fps
        // unless it is set again.
        AppFlags.frameValue = 29.0;
    }

    /**
     * Asks the media scanner to index the output file. Both AppFlags states are cleared only when
     * the scan completes, and the cancel flag is cleared with them.
     */
    private void scanMediaCard() {
        try {
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outputVideoFile},
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String s, Uri uri) {
                            AppFlags.isVideoConversionProgress = false;
                            AppFlags.isVideoDeleteConversionProgress = false;
                        }
                    });
        } catch (Exception ignored){}


    }

    /**
     * A failed start is only printed; the audio steps that use soundGrabber run inside broad
     * catches.
     */
    private void prepareSoundGrabber() {
        try {
            soundGrabber = new FFmpegFrameGrabber(inputAudioFile);
            soundGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used from Android O on, where a foreground notification needs a channel. The channel and the
     * notification id match the ones used for the result notification.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String channelName = getString(R.string.app_name);
        NotificationChannel chan = new
                NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);

        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Notification notification;
        Intent notificationIntent = new Intent(ServiceVideoReverse.this, ActivityProgressShow.class);
        PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(ServiceVideoReverse.this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            contentIntent = PendingIntent.getActivity(ServiceVideoReverse.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // setSmallIcon is called twice, and the later call sets the drawable that is shown.
        notification = new Notification.Builder(ServiceVideoReverse.this, NOTIFICATION_CHANNEL_ID)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Video Editor")
                .setContentText("Exporting Video...")
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Video Editor")
                .setPriority(Notification.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // From Android 14 the foreground service type is passed explicitly, as the special-use
        // type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(56514 - 5498, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(56514 - 5498, notification);
        }
    }

}
