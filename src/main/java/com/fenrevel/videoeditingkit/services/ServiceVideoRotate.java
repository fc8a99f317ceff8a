/*
 * Exports a trimmed, rotated copy of a video as an MP4 from a foreground IntentService, adding
 * either the clip's own sound or a separate music track after the picture. onStartCommand puts up
 * the foreground notification. onHandleIntent then probes the first frame's size and picks a
 * smaller output size when the short side is 720 or more, and prepareRecorder opens a recorder
 * whose width and height follow the stored orientation and the requested rotation. An ImageGrabber
 * thread decodes frames from min to max, turns each by the stored orientation and passes them
 * through the twelve-slot IPLBuffer queue to the service thread, which applies the requested
 * rotation and records them. Progress and the cancel request travel through static AppFlags
 * fields: a set isVideoDeleteConversionProgress stops the frame and audio loops and deletes the
 * output, and releaseResource resets these flags at the end.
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
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.fenrevel.videoeditingkit.MainActivity;
import com.fenrevel.videoeditingkit.R;
import com.fenrevel.videoeditingkit.mycreations.rotateflip.ActivityRotateFlipCreations;
import com.fenrevel.videoeditornew.ActivityProgressShow;
import com.fenrevel.videoeditornew.AppFlags;

import java.io.File;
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
 * onHandleIntent runs on the IntentService worker thread, and one ImageGrabber thread runs for
 * each export. The service thread sets min, max, orientation and the scaling sizes before it
 * starts the producer, and both threads read them; imageGrabber is opened and used only by the
 * producer.
 */
public class ServiceVideoRotate extends IntentService {

    /**
     * The trim window in microseconds once onHandleIntent multiplies the extras by 1000, which is
     * the unit of grabber and recorder timestamps.
     */
    long min, max;
    Thread grabberThread;
    /**
     * The last constructed instance, which serviceClose uses to stop the service from outside.
     */
    public static ServiceVideoRotate serviceObj;
    /**
     * Output time, relative to min, of the last recorded video frame or audio position; it is the
     * numerator of the progress percentage.
     */
    public static long processingFrame;
    /**
     * Static and reset only in the constructor. totalTime grows by max - min on each handled
     * intent, and totalVideoTime takes that value as the progress denominator.
     */
    static long totalVideoTime, totalTime;
    public FFmpegFrameRecorder recorder;
    public FFmpegFrameGrabber soundGrabber, imageGrabber;
    String outputVideoFile,inputVideoFile,inputAudioFile,inputAudioFileorignal;
    File dir;
    PowerManager.WakeLock wakeLock;
    /**
     * musicPosition is a start offset into the music track in milliseconds. orientation holds the
     * container's rotation metadata in degrees and stays 0 when that metadata can't be read.
     */
    int musicPosition = 0,imageWidth,imageHeight,orientation;
    IPLBuffer iplBuffer;
    boolean unusedFlag = false;
    /**
     * oldW and oldH are the probed source frame size. newW and newH equal them unless the short
     * side is 720 or more, and any difference makes both prepareRecorder and the producer resize
     * each frame.
     */
    int oldH = 0;
    int oldW = 0;
    int newH = 0;
    int newW = 0;
    boolean isOrignalSound = false;
    /**
     * progressTemp counts consumer passes toward the every-50 check. prevProgress is the highest
     * whole percent published so far, so AppFlags.progressVal does not move backwards within a
     * phase.
     */
    int progressTemp = 0;
    static int inc = 0;
    int prevProgress = 0;
    /**
     * The extra rotation requested by the caller; the consumer loop handles only 0, 90, 180 and
     * 270.
     */
    int rotationDeg = 0;

    /**
     * Resets the shared statics for a fresh export. The string passed to super names the worker
     * thread.
     */
    public ServiceVideoRotate() {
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        }else{
            Notification notification = new Notification(R.drawable.ic_launcher, "Video Editor", System.currentTimeMillis());
            Intent notificationIntent = new Intent(this, ActivityProgressShow.class);

            // Android 12 and later require a PendingIntent to state its mutability, so
            // FLAG_MUTABLE is added only on those versions.
            int flag = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flag |= PendingIntent.FLAG_MUTABLE;
               }
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, flag);
            Notification buildnotification = new Notification.Builder(this)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Video Editor")
                    .setContentText("Exporting Video...")
                    .getNotification();
            // Uses the same id 51016 as the final notification posted in onHandleIntent, which
            // replaces this one when the export ends.
            startForeground(51016, buildnotification);
        }
        // The superclass call queues the intent for onHandleIntent on the worker thread, so the
        // foreground notification is already up when work starts.
        return super.onStartCommand(intent, flags, startId);
    }

  

    @Override
    protected void onHandleIntent(Intent intent) {
        // A screen-dim wake lock with no timeout keeps the device awake for the whole export;
        // releaseResource releases it.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:VideoEditor");
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        // Marks an export as running and clears any earlier cancel request, so the loops below
        // don't stop at once.
        AppFlags.isVideoConversionProgress = true;
        AppFlags.isVideoDeleteConversionProgress=false;
        // When extras are missing, rotation, musicPosition, min and max fall back to 0,
        // isOrignalSound to false, and both paths to null.
        inputVideoFile = intent.getStringExtra("videoUri");
        inputAudioFile = intent.getStringExtra("audioUri");
        musicPosition = intent.getIntExtra("musicPosition", 0);
        rotationDeg = intent.getIntExtra("rotation", 0);
        isOrignalSound = intent.getBooleanExtra("isOrignalSound", false);
        
        
        OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
        AppFlags.strVidPath = inputVideoFile;
        min = intent.getLongExtra("min", 0);
        max = intent.getLongExtra("max", 0);
        min = min * 1000;
        max = max * 1000;
        // Probe that opens the input only to read the size of its first video frame; audio frames
        // convert to null and are skipped. If opening fails, oldW and oldH stay 0, and so they do
        // when eleven tries each end at the end of the stream or on an error.
        FFmpegFrameGrabber probeGrabber = new FFmpegFrameGrabber(inputVideoFile);
        try {
            probeGrabber.start();
            int tries = 0;
            // The outer loop runs at most once. Its body always reaches the break after releasing
            // the grabber, and an error from the first grab of a try jumps to the catch below.
            while (true) {
                IplImage img;
                do {
                    img = converter.convert(probeGrabber.grab());
                    while (img == null) {
                        try {
                            Frame frame = probeGrabber.grab();
                            if (frame == null) {
                                break;
                            }
                            img = converter.convert(frame);
                        } catch (Exception d) {
                            break;
                        }
                    }
                    if (img != null) {
                        oldH = img.height();
                        oldW = img.width();
                        break;
                    }
                    tries = tries + 1;
                } while (tries <= 10);

                try {
                    probeGrabber.stop();
                    // The probe grabber is released before the recorder and the producer open
                    // their own grabbers on the same file.
                    probeGrabber.release();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
                garbageCollectMethod();
                break;
            }
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
            try {
                probeGrabber.release();
            } catch (FrameGrabber.Exception ex) {
            }
        }
        garbageCollectMethod();
        newH = oldH;
        newW = oldW;
        // Example: for a 1920x1080 source, oldW is larger and oldH is 1080, so newH = 640 and newW
        // = 1920 * 640 / 1080 = 1137 with integer division. A square frame, or one whose short
        // side is under 720, keeps its size.
        if (oldH > oldW && oldW >= 720) {
            newW = 640;
            newH = oldH * newW / oldW;
        } else if (oldW > oldH && oldH >= 720) {
            newH = 640;
            newW = oldW * newH / oldH;
        }
       
        // Opened before prepareRecorder because the recorder takes its audio channel count from
        // this grabber when a music track is given.
        if (inputAudioFile != null) 
            prepareSoundGrabber();

       
        prepareRecorder();
        // Example: min 2 s and max 12 s give 10,000,000 µs. If max is not above min, neither frame
        // loop runs.
        totalVideoTime=totalTime += max - min;
        try {
            // prepareRecorder already read this value; a failed read or a missing key here leaves
            // the earlier value.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(inputVideoFile);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            retriever.release();
            orientation = Short.parseShort(rotation);
        }  catch (Exception exception) {
            
        }
        // The producer fills the queue while this thread drains it. put blocks while twelve
        // entries wait, which keeps decoded frames from piling up in memory.
        iplBuffer = new IPLBuffer();
        ImageGrabber imageGrabberClass = new ImageGrabber(iplBuffer);
        grabberThread = new Thread(imageGrabberClass);
        grabberThread.start();

        // Gives the producer a head start; the take below blocks until an entry arrives in any
        // case.
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {

        }

       
        IplImageWithInfo iplVideo = null;
        int failCount = 0;
        // position follows sourcePosition, the source position the producer has reached, so the loop ends
        // once the producer passes max. Ten null entries in a row also end it, matching the
        // producer's own limit.
        for (long position = min; position < max; ) {
            // A cancel request breaks out at once and leaves entries in the queue, which
            // releaseQueue frees later.
            if (!AppFlags.isVideoDeleteConversionProgress) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {

                }

                try {
                    iplVideo = iplBuffer.get();

                    // A null image marks either a failed read or the producer's end marker.
                    // failCount counts these in a row, and a recorded frame resets it.
                    if (iplVideo.iplImage == null) {

                        failCount++;
                        position = iplVideo.sourcePosition;

                        if (failCount >= 10) {
                            break;
                        }
                    } else {

                        position = iplVideo.sourcePosition;
                        // The timestamps are relative to min, so the output starts at zero.
                        recorder.setTimestamp(iplVideo.timeStamp);

                         IplImage rotatedImage = null;

// Check the rotation angle and set the rotatedImage accordingly
                        if (rotationDeg == 0) {
                            rotatedImage = iplVideo.iplImage;
                        } else if (rotationDeg == 90) {
                            // For 90, the code transposes into a buffer with width and height
                            // swapped and then flips about the vertical axis, which turns the
                            // frame clockwise. For example, a 640x1137 frame becomes 1137x640.
                            rotatedImage = IplImage.create(iplVideo.iplImage.height(), iplVideo.iplImage.width(), iplVideo.iplImage.depth(), iplVideo.iplImage.nChannels());
                            opencv_core.cvTranspose(iplVideo.iplImage, rotatedImage);
                            opencv_core.cvFlip(rotatedImage, rotatedImage, 1);
                        } else if (rotationDeg == 180) {
                            // For 180, flipping about both axes turns the frame in place, so no
                            // new buffer is made and the size stays the same.
                            rotatedImage = iplVideo.iplImage;
                            opencv_core.cvFlip(rotatedImage, rotatedImage, 1);
                            opencv_core.cvFlip(rotatedImage, rotatedImage, 0);
                            
                        } else if (rotationDeg == 270) {
                             // For 270, the transpose is followed by a flip about the horizontal
                             // axis, which turns the frame counter-clockwise.
                             rotatedImage = IplImage.create(iplVideo.iplImage.height(), iplVideo.iplImage.width(), iplVideo.iplImage.depth(), iplVideo.iplImage.nChannels());
                            opencv_core.cvTranspose(iplVideo.iplImage, rotatedImage);
                            opencv_core.cvFlip(rotatedImage, rotatedImage, 0);
                        }

                        // Convert the rotated image to a frame
                        Frame f = converter.convert(rotatedImage);

                        // prepareRecorder chose the recorder's width and height to match the frame
                        // size that this rotation produces.
                        recorder.record(f);
                        iplVideo.iplImage.release();
                        
                        rotatedImage.release();
                        

                         processingFrame = iplVideo.timeStamp;
                        failCount = 0;
                    }

                    // Example: a frame at 5,000,000 µs in a 10,000,000 µs window gives 50.0.
                    // String.format follows the default locale; where it writes a decimal comma,
                    // parseDouble throws and the catch truncates the value to a whole number.
                    double progress=((double) processingFrame *100/ totalVideoTime);
                    try {
                        progress = Double.parseDouble(String.format("%.1f", progress));
                    } catch (Exception e) {
                        progress = (int) progress;
                    }
                    // vidProcess is 0 during this video loop; the original-sound pass sets it to
                    // 1.
                    AppFlags.vidProcess = 0;
                    inc = (int) progress;
                    // The value is published only when the percent has not dropped below the last
                    // one published.
                    if (prevProgress <=  inc) {
                        AppFlags.progressVal = (int) progress;
                        prevProgress =   inc;
                    }
                    // every 50 frames nudge a still low progress forward by one
                    progressTemp++;
                    // progressTemp counts every pass, null entries included. While below 8
                    // percent, every fiftieth pass raises prevProgress by one. This moves the gate
                    // that later values must reach and does not change progressVal itself.
                    if (progressTemp == 50) {
                        if (prevProgress < 8 && inc < 8) {
                            prevProgress++;
                            inc = prevProgress;
                        }
                        progressTemp = 0;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    garbageCollectMethod();
                } catch (FrameRecorder.Exception e) {
                    // A failed record releases the image and clears failCount, so recorder errors
                    // alone never end the loop.
                    if(iplVideo != null && iplVideo.iplImage != null){
                        iplVideo.iplImage.release();
                    }
                    failCount = 0;
                    e.printStackTrace();
                    garbageCollectMethod();
                } finally {
                    // inc is the whole percent, so a collection is requested on every pass while
                    // progress sits at 0, 10, 20 and so on.
                    if ( inc % 10 == 0) {
                        garbageCollectMethod();
                    }
                }

            } else {
                break;
            }
        }
        
        garbageCollectMethod();

        try {
            // Copies the source's own audio over the same trimmed span, and only when the export
            // was not cancelled.
            if (isOrignalSound && !AppFlags.isVideoDeleteConversionProgress) {

                FFmpegFrameGrabber originalSoundGrabber = new FFmpegFrameGrabber(inputVideoFile);
                try {
                    originalSoundGrabber.start();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
                if (min > 0) {
                    // Seeks the new grabber to the start of the trim window.
                    originalSoundGrabber.setTimestamp(min);
                }

                // dur is the length of video already written, so totalDur is the source position
                // where the audio should stop. For example, min 2 s with 10 s of video stops it
                // near 12 s. vidDuration also stops it at the end of the source.
                long dur = recorder.getTimestamp();

                long totalDur = dur + originalSoundGrabber.getTimestamp();
                long vidDuration = originalSoundGrabber.getLengthInTime();
                Frame frame;
                // Resets the progress gate, since the audio pass reports progress from zero again.
                prevProgress = 0;
                try {
                    while (originalSoundGrabber.getTimestamp() <= totalDur && originalSoundGrabber.getTimestamp() < vidDuration) {
                        if (!AppFlags.isVideoDeleteConversionProgress) {
                            frame = originalSoundGrabber.grabFrame();
                            // Only frames without an image are audio and get recorded; video
                            // frames are passed over. A null frame at the end of the stream makes
                            // frame.image throw, and the catch below ends the loop.
                            if (frame.image == null) {
                                recorder.record(frame);
                                // vidProcess stays 1 for this audio pass, in contrast to 0 in the
                                // video loop.
                                AppFlags.vidProcess = 1;
                                processingFrame = originalSoundGrabber.getTimestamp() - min;
                                double progress=((double) processingFrame*100 / totalVideoTime);
                                try {
                                    progress = Double.parseDouble(String.format("%.1f", progress));
                                } catch (Exception e) {
                                    progress = (int) progress;
                                }
                                inc = (int) progress;
                                if (prevProgress <= inc) {
                                    AppFlags.progressVal = (int) progress;
                                    prevProgress = inc;
                                }
                            }
                        } else {
                            break;
                        }
                    }
                } catch (Exception e) {
                }
                try {
                    originalSoundGrabber.stop();
                    originalSoundGrabber.release();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
            }
        }

        
    catch(Exception e){
    }

        try {
            if (inputAudioFile != null) {
                // Adds the chosen music track, restarting it as often as needed to cover the
                // length of the recorded video.
                boolean isFirst = true;
                long totalAudioLen = 0, musicPosLong = 0, videoDuration = 0, audioVideoDur = 0;
                Frame frame;
                do {
                    if (inputAudioFile != null) {
                        try {
                            if (soundGrabber != null) {
                                soundGrabber.stop();
                                soundGrabber.release();
                                soundGrabber = null;
                                garbageCollectMethod();
                            }
                        } catch (FrameGrabber.Exception e) {

                        }
                        // Each pass reopens the track so it plays from its start again.
                        prepareSoundGrabber();
                    }
                    if (musicPosition > 0) {
                        // musicPosLong is reset so every pass skips to the same offset.
                        musicPosLong = 0;
                        int index = 0;
                        // musicPosition is in milliseconds, and the 1000L makes the product a long
                        // so large offsets don't overflow an int. Frames are grabbed until the
                        // timestamp reaches the offset, and more than ten null frames in a row
                        // stop the skip.
                        while (musicPosition * 1000L > musicPosLong) {
                            Frame skippedFrame = soundGrabber.grabFrame();
                            musicPosLong = soundGrabber.getTimestamp();
                            if (skippedFrame == null) {
                                index = index + 1;
                                if (index > 10) {
                                    break;
                                }
                            } else {
                                index = 0;
                            }
                        }
                    }
                    // The track length and the video length are read on the first pass only.
                    // videoDuration is the recorder timestamp after the video and any original
                    // audio were written.
                    if (isFirst) {
                        totalAudioLen = soundGrabber.getLengthInTime();
                        videoDuration = recorder.getTimestamp();
                        isFirst = false;
                    }
                    int index = 0;
                    // audioVideoDur is the music written by earlier passes, so the left side is
                    // the output position of the next frame. Example: a 12 s track, a 2 s offset
                    // and 25 s of video give passes of about 10, 10 and 5 s; the third pass stops
                    // once the track timestamp passes 7 s.
                    while (soundGrabber.getTimestamp() + audioVideoDur - musicPosLong <= videoDuration
                            && soundGrabber.getTimestamp() < totalAudioLen
                            && !AppFlags.isVideoDeleteConversionProgress) {
                        try {
                            // Only audio frames are recorded. A null frame throws on frame.image
                            // and counts toward the three failures allowed; index is not reset by
                            // successful frames.
                            frame = soundGrabber.grabFrame();
                            if (frame.image == null) {
                                recorder.record(frame);
                            }
                        } catch (FrameRecorder.Exception e) {
                            // A record or grab error stops everything through releaseResource and
                            // leaves the inner loop.
                            e.printStackTrace();
                            releaseResource();
                            break;
                        } catch (FrameGrabber.Exception e) {
                            e.printStackTrace();
                            releaseResource();
                            break;
                        } catch (Exception e) {
                            // allow a few failed frames before giving up
                            if (++index > 2) break;
                        }
                    }


                    // Adds the length this pass played after the offset.
                    audioVideoDur += (soundGrabber.getTimestamp() - musicPosLong);
                    // A cancel, or a pass that played nothing (music position at or past the
                    // track's end), also ends the loop.
                } while (audioVideoDur <= videoDuration && soundGrabber.getTimestamp() > musicPosLong
                        && !AppFlags.isVideoDeleteConversionProgress);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On cancel, the output file is removed from the media store and from disk. strname was
        // set to outputVideoFile in prepareRecorder.
        try {
            if (AppFlags.isVideoDeleteConversionProgress) {
                deleteFileFromSDCard(AppFlags.strname);
            }
        } catch (Exception e) {

        }

        // Frees images the consumer left in the queue. Freeing slots also lets a producer blocked
        // in put continue to its end marker and release its grabber.
        if (AppFlags.isVideoDeleteConversionProgress) {
            iplBuffer.releaseQueue();
        }
        AppFlags.isVideoConversionProgress = false;

       try {
            // This first scan runs before the recorder is stopped; the scan at the end of the
            // method runs after releaseResource has closed the file.
            scanMediaCard();
        } catch (Exception e) {

        }


        String mTitle = getString(R.string.app_name);
        String mContent;
        // The flag is read before releaseResource clears it, so the message reflects this export.
        if (AppFlags.isVideoDeleteConversionProgress) {
            mContent = "Exporting video Cancel";
        } else {
            mContent = "Export Successful";
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ServiceVideoRotate.this, "my_channel_01")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Video Editor").setContentText(mContent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android 8 and later need the channel before notify; createNotificationChannel accepts an
        // id that already exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("my_channel_01",
                    mTitle,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // A zero maximum with indeterminate false shows no progress bar.
        builder.setContentText(mContent).setProgress(0, 0, false);

        builder.setAutoCancel(true);
        // Tapping the notification opens the creations screen, with MainActivity as its parent in
        // the back stack.
        Intent creationsIntent = new Intent(ServiceVideoRotate.this, ActivityRotateFlipCreations.class);
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(ServiceVideoRotate.this);
        taskStackBuilder.addParentStack(MainActivity.class);
        taskStackBuilder.addNextIntent(creationsIntent);
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag |= PendingIntent.FLAG_MUTABLE;
        }
        PendingIntent resultPendingIntent =
                taskStackBuilder.getPendingIntent(0, flag);
        builder.setContentIntent(resultPendingIntent);
        // Reuses the foreground id, so this replaces the "Exporting Video..." notification.
        notificationManager.notify(51016, builder.build());
        // STOP_FOREGROUND_DETACH keeps the notification on screen after the service leaves the
        // foreground.
        stopForeground(STOP_FOREGROUND_DETACH);
        // Stops the recorder, which finishes the MP4, and resets the shared flags.
        releaseResource();

       try {
            scanMediaCard();
        } catch (Exception e) {

        }
    }

    /**
     * Chooses the output path, opens a short-lived grabber only to learn the frame size, then
     * creates and starts the recorder. Any failure sets the cancel flag, which both frame loops
     * check before each frame.
     */
    private void prepareRecorder() {
        String dirPath;
        // Above Android 10 the folder goes under the public Movies directory; otherwise it goes
        // under the external storage root.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/CE_VideoEditor";
        } else {
            dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor";
        }
        dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String rotateDirPath;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            rotateDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/CE_VideoEditor/MyRotateVideo";
        } else {
            rotateDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor/MyRotateVideo";
        }

        // dir ends up pointing at MyRotateVideo; mkdirs would also create the parent folder.
        dir = new File(rotateDirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The millisecond time in the name keeps successive exports apart, and strname records the
        // path so a cancel can delete the file.
        outputVideoFile = dir.getAbsolutePath() + "/" + "CE_Video_" + System.currentTimeMillis() + ".mp4";
        AppFlags.strname = outputVideoFile;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(inputVideoFile);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            retriever.release();
            orientation = Short.parseShort(rotation);
        } catch (Exception exception) {
          
        }
        FFmpegFrameGrabber grabber = null;
        try {
            OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
            grabber=new FFmpegFrameGrabber(inputVideoFile);
           
            grabber.start();
            Frame frame = grabber.grab();
            IplImage grabbedImage = converter.convert(frame);

            // The end of the stream leaves grabbedImage null, and the catch below takes the failure.
            while (grabbedImage == null && frame != null) {
                frame = grabber.grab();
                grabbedImage = converter.convert(frame);
            }
            // Scaled the same way the producer scales frames, so imageWidth and imageHeight match
            // what the queue delivers before any turning.
            if (grabbedImage != null) {
                if (oldH != newH || oldW != newW) {
                    IplImage newImage = IplImage.create(newW, newH, grabbedImage.depth(), grabbedImage.nChannels());
                    opencv_imgproc.cvResize(grabbedImage, newImage);
                    grabbedImage = newImage;
                }
            }
           
            imageWidth = grabbedImage.width();
            imageHeight = grabbedImage.height();
            // The producer keeps the source size for orientation 0 or 180 and swaps width and
            // height for other orientations, and a rotation of 90 or 270 swaps them again in the
            // consumer. Each branch gives the recorder the final size. Example: 1137x640 after
            // scaling, with orientation 90 and rotationDeg 0, gives a recorder 640 wide and 1137
            // high.
            if (orientation == 0 || orientation == 180) {
                // The audio channel count comes from the source when there is no music track and
                // from the music grabber otherwise.
                if (inputAudioFile == null) {
                    if (rotationDeg == 0 || rotationDeg == 180) {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, grabber.getAudioChannels());
                    } else {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, grabber.getAudioChannels());
                    }
                } else {
                    if (rotationDeg == 0 || rotationDeg == 180) {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, soundGrabber.getAudioChannels());
                    } else {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, soundGrabber.getAudioChannels());
                    }
                }
            } else {
                if (inputAudioFile == null) {
                    if (rotationDeg == 0 || rotationDeg == 180) {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, grabber.getAudioChannels());
                    } else {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, grabber.getAudioChannels());
                    }
                } else {
                    if (rotationDeg == 0 || rotationDeg == 180) {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, soundGrabber.getAudioChannels());
                    } else {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, soundGrabber.getAudioChannels());
                    }
                }
            }
            // Routes FFmpeg's log output through JavaCV.
            FFmpegLogCallback.set();
          
            // MPEG-4 video in an MP4 container at 3 Mbit/s; the frame rate comes from
            // AppFlags.frameValue, truncated to an int.
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(3000000);
            recorder.setFrameRate((int) AppFlags.frameValue);
            recorder.start();
           
        } catch (FrameRecorder.Exception e) {
            // Without a started recorder the export takes the cancel path.
            AppFlags.isVideoDeleteConversionProgress = true;
            e.printStackTrace();
        } catch (Exception e) {
            AppFlags.isVideoDeleteConversionProgress = true;
            e.printStackTrace();
        } finally {
            // The probe grabber serves only for sizing, so stopping it here leaves just the
            // recorder open.
            try {

              
                grabber.stop();
                grabber.release();
               
                grabber = null;
            } catch (FrameGrabber.Exception e) {
                
                e.printStackTrace();
            }
        }
    }


    /**
     * Opens the producer's own grabber on the input video; a start failure is only logged.
     */
    private void prepareImageGrabber() {

        try {
            imageGrabber =new FFmpegFrameGrabber(inputVideoFile);
          

            imageGrabber.start();


        } catch (FrameGrabber.Exception e) {

            e.printStackTrace();
        }
        

    }


    /**
     * Runs from the audio loops as well as at the end, so each release first checks state. Resets
     * the shared AppFlags, including the cancel flag and the frame rate.
     */
    private void releaseResource() {
        try {
           

            // Releasing a wake lock that is not held throws a RuntimeException.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

            if (inputAudioFile != null) {
                if (soundGrabber != null) {
                    soundGrabber.stop();
                    soundGrabber.release();
                }
            }

            garbageCollectMethod();
            try {
                // recorder.stop writes the end of the MP4 and closes the file; errors from it are
                // ignored.
                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                   
                }
            } catch (FrameRecorder.Exception e) {

            }
            
        } catch (FrameGrabber.Exception e) {

        }
        AppFlags.isVideoConversionProgress = false;
        AppFlags.isVideoDeleteConversionProgress = false;
        // frameValue goes back to 24 for the next export.
        AppFlags.frameValue = 24;
        AppFlags.vidProcess = 0;
    }

    /**
     * The producer decodes video frames in the trim window, resizes each one and turns it by the
     * stored orientation, then puts it in the queue with its times. After the loop it adds an end
     * marker.
     */
    private class ImageGrabber implements Runnable {

        IPLBuffer iplBuffer;

        public ImageGrabber(IPLBuffer iplBuffer) {
            this.iplBuffer = iplBuffer;

        }

        @Override
        public void run() {
            OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
            prepareImageGrabber();

            try {
                // A short pause before seeking.
                Thread.sleep(40);
            } catch (InterruptedException e) {
               
                e.printStackTrace();
            }
            try {
                // Seeks only when the window starts after zero; a seek failure is ignored.
                if (min > 0) {
                    imageGrabber.setTimestamp(min);
                }
            } catch (Exception e) {

            }
            int failCount = 0;
            // After each video frame, i takes the grabber's timestamp, so the loop ends once
            // decoding passes max.
            for (long i = min; i < max; ) {
                if (!AppFlags.isVideoDeleteConversionProgress) {
                    try {
                        Frame frame;
                        try {
                            // A grab error is retried once; a second error goes to the catch that
                            // ends the loop.
                            frame = imageGrabber.grab();
                        } catch (FrameGrabber.Exception e) {
                            frame = imageGrabber.grab();
                        }

                        // Audio frames are skipped without changing i or failCount.
                        if (frame != null && frame.audioChannels >= 1) {
                            continue;
                        }

                        // A null frame means nothing was read, as at the end of the stream. An
                        // empty entry at the current position lets the consumer count the failure,
                        // and ten in a row end this loop.
                        if (frame == null) {
                            failCount++;
                            iplBuffer.put(new IplImageWithInfo(null, 0, i));
                            if (failCount >= 10) {
                                break;
                            }
                            continue;
                        }


                        IplImage iplImage = null;
                        IplImage newImage = null;
                        iplImage = converter.convert(frame);

                        if (iplImage != null) {
                            if (oldH != newH || oldW != newW) {
                                newImage = IplImage.create(newW, newH, iplImage.depth(), iplImage.nChannels());
                                opencv_imgproc.cvResize(iplImage, newImage);
                                iplImage = newImage;

                            }
                        }


                        // timeStamp is the output time; a frame from before min after the seek
                        // gets 0 instead of a negative time.
                        i = imageGrabber.getTimestamp();
                        long timeStamp = i - min;
                        if (timeStamp < 0) {
                            timeStamp = 0;
                        }

                        if (iplImage == null) {

                            failCount++;
                            iplBuffer.put(new IplImageWithInfo(null, 0, i));
                            if (failCount >= 10) {
                                break;
                            }
                        } else {

                            failCount = 0;
                            IplImage sourceImage = iplImage;
                            try {
                                // Transposing needs a buffer with width and height swapped. On
                                // OutOfMemoryError, a collection is requested and creation is
                                // tried once more.
                                iplImage = IplImage.create(sourceImage.height(), sourceImage.width(), sourceImage.depth(), sourceImage.nChannels());
                            } catch (OutOfMemoryError e) {
                                garbageCollectMethod();
                                iplImage = IplImage.create(sourceImage.height(), sourceImage.width(), sourceImage.depth(), sourceImage.nChannels());
                            }
                            opencv_core.cvTranspose(sourceImage, iplImage);


                            // For orientation 270, the flip about the horizontal axis after the
                            // transpose turns the frame counter-clockwise. For any other value,
                            // the flip about the vertical axis turns it clockwise.
                            if (orientation == 270) {
                                opencv_core.cvFlip(iplImage, iplImage, 0);
                            } else {
                                opencv_core.cvFlip(iplImage, iplImage, 1);
                            }

                            // For 90 or 270 one turn is enough, and the frame goes out with width
                            // and height swapped.
                            if (orientation != 0 && orientation != 180) {
                                iplBuffer.put(new IplImageWithInfo(iplImage, timeStamp, i));
                                try {
                                    // The resized buffer is no longer needed once it has been
                                    // turned.
                                    if (newImage != null) {
                                        newImage.release();
                                      
                                    }
                                } catch (Exception ex) {

                                }
                                failCount = 0;
                            } else {


                                // For 0 and 180 a second transpose follows. With 180, its vertical
                                // flip turns the frame clockwise again, giving a half turn in all.
                                // With 0, its horizontal flip turns it counter-clockwise and
                                // undoes the first turn. Either way the frame keeps the source's
                                // width and height.
                                IplImage firstTurnImage = iplImage;

                                iplImage = IplImage.create(firstTurnImage.height(), firstTurnImage.width(), firstTurnImage.depth(), firstTurnImage.nChannels());
                                opencv_core.cvTranspose(firstTurnImage, iplImage);

                                if (orientation == 180) {
                                    opencv_core.cvFlip(iplImage, iplImage, 1);
                                } else {
                                    opencv_core.cvFlip(iplImage, iplImage, 0);
                                }


                                iplBuffer.put(new IplImageWithInfo(iplImage, timeStamp, i));
                                // firstTurnImage is only the intermediate turn; the queued image is the
                                // second transpose.
                                firstTurnImage.release();
                                try {
                                    if (newImage != null) {
                                        newImage.release();
                                    }
                                } catch (Exception ex) {
                                }
                                failCount = 0;
                            }

                        }
                    } catch (FrameGrabber.Exception e) {
                        // The service thread releases the recorder once the marker below ends its
                        // loop.
                        e.printStackTrace();
                        break;
                    } catch (InterruptedException e) {

                        // An interrupted put is logged, and the loop goes on.
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            try {
                // An empty entry at max ends the consumer's loop however this loop ended.
                iplBuffer.put(new IplImageWithInfo(null, 0, max));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


            try {
                // The grabber is stopped only after the end marker is queued.
                imageGrabber.stop();
                imageGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();

            }

            garbageCollectMethod();
        }
    }

    /**
     * Opens the music track into soundGrabber; a start failure is only logged, and soundGrabber
     * still holds the unstarted grabber.
     */
    private void prepareSoundGrabber() {

        try {

            soundGrabber =new FFmpegFrameGrabber(inputAudioFile);
           

            soundGrabber.start();
           

        } catch (FrameGrabber.Exception e) {

            e.printStackTrace();
        }

    }


    /**
     * A bounded hand-off between producer and consumer: put waits while twelve entries are queued,
     * and get waits while the queue is empty.
     */
    private class IPLBuffer {



        /**
         * At most twelve decoded frames wait between the two threads.
         */
        private final static int BUFFER_SIZE = 12;


        private ArrayBlockingQueue<IplImageWithInfo> queue;


        public IPLBuffer() {
            queue = new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);
        }

        /**
         * Blocks while the queue is full.
         */
        public void put(IplImageWithInfo item) throws InterruptedException {
            queue.put(item);
        }


        /**
         * Blocks until an entry is available.
         */
        public IplImageWithInfo get() throws InterruptedException {
            return queue.take();
        }


        /**
         * Drains only the entries queued when it is called, releasing their images; null markers
         * are skipped.
         */
        public void releaseQueue() {
            int size = queue.size();
            for (short i = 0; i < size; i++) {
                try {
                    IplImageWithInfo iplImageWithInfo = queue.take();
                    if (iplImageWithInfo.iplImage != null) {
                        iplImageWithInfo.iplImage.release();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One queue entry. iplImage is null for a failed read. timeStamp is the output time in
     * microseconds relative to min, and sourcePosition is the absolute source position that ends the
     * consumer loop.
     */
    private class IplImageWithInfo {
        IplImage iplImage;
        long timeStamp;
        long sourcePosition;

        public IplImageWithInfo(IplImage iplImage, long timeStamp, long sourcePosition) {
            this.iplImage = iplImage;
            this.timeStamp = timeStamp;
            this.sourcePosition = sourcePosition;
        }
    }


    /**
     * Stops the most recently constructed instance.
     */
    public static void serviceClose() {
        serviceObj.stopSelf();
    }

    /**
     * Removes the media store row whose DATA column equals the path, deletes the file if it still
     * exists, then asks the media scanner to scan the path from a new thread. The scan callback
     * does nothing.
     */
    private void deleteFileFromSDCard(final String path) {

        getContentResolver().delete(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.DATA + "=?", new String[]{path});
        File deletedFile = new File(path);
        if (deletedFile.exists()) {
            deletedFile.delete();
        }

        Thread videoDeleteThread = new Thread(new Runnable() {
            @Override
            public void run() {
                MediaScannerConnection.scanFile(ServiceVideoRotate.this.getApplicationContext(),
                        new String[]{path}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            }
        });

        videoDeleteThread.start();
    }

    /**
     * Registers the output file with the media store; when the scan completes,
     * isVideoConversionProgress is cleared again. Exceptions are ignored.
     */
    private void scanMediaCard() {
        try {
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[]{outputVideoFile}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                      
                            AppFlags.isVideoConversionProgress = false;
                        }
                    });
        } catch (Exception e) {

        }
    }

    /**
     * Requests a garbage collection, which the VM may treat as a hint only; any exception falls
     * back to System.gc.
     */
    public void garbageCollectMethod() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    Runtime.getRuntime().gc();
                } catch (Exception ignore) {
                    System.gc();
                }
            } else {
                System.gc();
            }
        } catch (Exception ignore) {
            System.gc();
        }


    }

    /**
     * The Android 8 and later path: creates the high-importance channel "my_channel_01" and posts
     * an ongoing notification that opens the progress screen. Later setters override the earlier
     * icon and title, and setPriority matters only where channels don't apply.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String channelName = getString(R.string.app_name);
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag |= PendingIntent.FLAG_MUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, flag);
        Notification buildnotification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Video Editor")
                .setContentText("Exporting Video...")
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Video Editor")
                .setPriority(Notification.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // Android 14 and later take a foreground service type here, and special use is passed on
        // those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(51016, buildnotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(51016, buildnotification);
        }
    }


}
