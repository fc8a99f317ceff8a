/*
 * Exports a chosen time range of a video as an MP4 at a changed playback speed, running as a
 * foreground IntentService. A producer thread (ImageGrabber) decodes video frames from min to max,
 * shrinks large frames, turns them by the rotation tag and stamps each with a speed-scaled output
 * time. It hands them to onHandleIntent through a 12-slot blocking queue (IPLBuffer), and
 * onHandleIntent records them and publishes progress through AppFlags and static fields. After the
 * video pass it appends either the source's own audio or a separate music file, looped to the
 * recorded length. Each long loop polls AppFlags.isVideoDeleteConversionProgress as a cancel flag;
 * on cancel the output file is deleted. prepareSoundGrabber must run before prepareRecorder, which
 * reads the music file's channel count.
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

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.fenrevel.videoeditingkit.MainActivity;
import com.fenrevel.videoeditingkit.R;
import com.fenrevel.videoeditingkit.mycreations.slowfast.ActivitySlowFastCreations;
import com.fenrevel.videoeditornew.ActivityProgressShow;
import com.fenrevel.videoeditornew.AppFlags;

import java.io.File;
import java.util.Locale;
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

public class ServiceVideoSlowFast extends IntentService {
    String inputVideoFile;
    String inputAudioFile;
    String outputVideoFile;
    /**
     * Offset into the music file where playback starts; it is multiplied by 1000 before being
     * compared with sound grabber timestamps.
     */
    int musicPosition = 0;
    /**
     * Requested speed factor: output time is source time divided by it, so 0.5 doubles the length
     * and 2.0 halves it; a negative value -k multiplies time by k instead.
     */
    double maxSpeed = 1.0;
    PowerManager.WakeLock wakeLock;
    /**
     * Start and end of the exported range, multiplied by 1000 in onHandleIntent to match JavaCV
     * grabber timestamps, which are in microseconds.
     */
    long min;
    long max;
    public FFmpegFrameRecorder recorder;
    public FFmpegFrameGrabber soundGrabber;
    public FFmpegFrameGrabber imageGrabber;
    boolean unusedFlag = false;
    File dir;
    /**
     * Runs ImageGrabber, which fills iplBuffer while onHandleIntent drains it.
     */
    Thread grabberThread;
    IPLBuffer iplBuffer;
    int imageHeight;
    int imageWidth;
    /**
     * oldH/oldW hold the source frame size from the first decoded frame; newH/newW hold the target
     * size, and when the pairs differ both the probe in prepareRecorder and the producer resize
     * each frame.
     */
    int oldH = 0;
    int oldW = 0;
    int newH = 0;
    int newW = 0;
    /**
     * Rotation tag in degrees; if the tag is missing or unparsable it keeps its previous value,
     * which starts at 0.
     */
    int orientation;
    /**
     * Set by the constructor so the static serviceClose can reach the running instance.
     */
    public static ServiceVideoSlowFast serviceObj;
    boolean isOrignalSound = false;
    String fname;
    /**
     * progressTemp counts consumer iterations up to 50; prevProgress is the highest percentage
     * published so far.
     */
    int progressTemp = 0;
    int prevProgress = 0;
    /**
     * processingFrame is the output timestamp of the last recorded frame and totalVideoTime the
     * expected output length; their ratio is the progress percentage.
     */
    public static long processingFrame = 0;
    static long totalVideoTime = 0;
    /**
     * Accumulated with +=, so it relies on the constructor reset to hold only this export's
     * length.
     */
    static long totalTime = 0;
    public static double playbackSpeed = 1.0; // 1.0 - Normal speed, 0.5 - Half speed, 2.0 - Double speed

    /**
     * Resets every static progress value so a new export starts from zero, and publishes this
     * instance through serviceObj.
     */
    public ServiceVideoSlowFast() {
        super("ServiceVideoProcessing");
        processingFrame = 0;
        totalVideoTime = 0;
        totalTime = 0;
        serviceObj = this;
        inc = 0;
        AppFlags.vidProcess = 0;
    }

    /**
     * Puts the service in the foreground before super queues the intent, so the long export runs
     * under an ongoing notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            new Notification(R.drawable.ic_launcher,
                    "Video Editor", System.currentTimeMillis());
            Intent i = new Intent(this, ActivityProgressShow.class);
            PendingIntent pi = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            else
                pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            // Uses the same id 51016 as the completion notification, which therefore replaces this
            // one when posted.
            startForeground(51016, new Notification.Builder(this)
                    .setContentIntent(pi)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Video Editor")
                    .setContentText("Exporting Video...").getNotification());
        }
        // IntentService's own handling delivers the intent to onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs the whole export synchronously on the IntentService worker thread: probe, recorder
     * setup, video pass, audio pass, cleanup and notification, in that order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        double dval;

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A screen-dim wake lock keeps the device awake for the length of the export;
        // releaseResource releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:" + "videoEditor");

        if (!wakeLock.isHeld())
            wakeLock.acquire();

        // Marks an export as running and clears any earlier cancel request before work starts.
        AppFlags.isVideoConversionProgress = true;
        AppFlags.isVideoDeleteConversionProgress = false;
        inputVideoFile = intent.getStringExtra("videoUri");
        inputAudioFile = intent.getStringExtra("audioUri");
        musicPosition = intent.getIntExtra("musicPosition", 0);
        isOrignalSound = intent.getBooleanExtra("isOrignalSound", false);

        dval = intent.getDoubleExtra("speedValue", 1.0);
        maxSpeed = dval;

        OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
        AppFlags.strVidPath = inputVideoFile;
        min = intent.getLongExtra("min", 0);
        max = intent.getLongExtra("max", 0);
        // Scaled by 1000 so that, for example, 2000 becomes 2,000,000 and compares directly with
        // grabber timestamps.
        min *= 1000;
        max *= 1000;

        // read the first video frame to get the source size
        FFmpegFrameGrabber ifg = null;
        IplImage iplImage = null;
        // One counter covers both inner grab errors and outer rounds, so together they allow at
        // most about 11 attempts before giving up.
        int limit = 0;
        try {
            ifg = new FFmpegFrameGrabber(inputVideoFile);
            ifg.start();

                // Audio frames convert to null and are skipped until a video frame gives the
                // source size. The end of the stream, or more than 10 grab errors, ends the search.
                do {
                    Frame frame = ifg.grab();
                    iplImage = converter.convert(frame);
                    // Keeps grabbing while frames arrive but convert to null, which skips audio
                    // packets ahead of the first picture.
                    while (iplImage == null && frame != null && limit <= 10) {
                        try {
                            frame = ifg.grab();
                            iplImage = converter.convert(frame);
                        } catch (Exception e) {
                            limit++;
                        }
                    }

                    if (iplImage != null) {
                        oldH = iplImage.height();
                        oldW = iplImage.width();
                        break;
                    }

                    // Reached only when the frame itself was null (end of stream) or errors ran
                    // out without an image.
                    limit++;
                } while (limit <= 10);
                try {
                    ifg.stop();
                    ifg.release();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
                ifg = null;
                iplImage = null;
                System.gc();

        } catch (FrameGrabber.Exception e1) {
            e1.printStackTrace();
        }

        ifg = null;
        iplImage = null;
        System.gc();

        // Starts with no resize; only frames with a long side and a short side of at least 720 are
        // shrunk.
        newH = oldH;
        newW = oldW;

        // Scales the short side to 640 and keeps the aspect: a 1080x1920 portrait frame becomes
        // 640 wide and 640*1920/1080 = 1137 high; a 1920x1080 landscape frame becomes 1137x640.
        // Square frames take neither branch.
        if (oldH > oldW && oldW >= 720) {
            newW = 640;
            newH = (int) (((double) newW * oldH) / oldW);
        } else if (oldW > oldH && oldH >= 720) {
            newH = 640;
            newW = (int) (((double) newH * oldW) / oldH);
        }

        // Must precede prepareRecorder, which takes the audio channel count from soundGrabber when
        // a music file is given.
        if (inputAudioFile != null) {
            prepareSoundGrabber();
        }

        // Creates the output file and starts the recorder; on failure it sets the cancel flag, so
        // the loops below exit at once.
        prepareRecorder(maxSpeed);

        double itemSpeedValue = maxSpeed;
        double speedValue;

        // round the speed to one decimal place
        try {
            // Rounds to one decimal with a fixed locale so the dot parses back, e.g. 1.96 becomes
            // 2.0; the producer applies the same rounding so both sides use one speed.
            speedValue = Double.parseDouble(String.format(Locale.US, "%.1f", itemSpeedValue));
        } catch (Exception ex) {
            speedValue = (int) itemSpeedValue;
        }

        // Expected output length: a 10,000,000 µs range at speed 0.5 gives 20,000,000; at speed -2
        // it gives 10,000,000 * 2 = 20,000,000 as well.
        if (speedValue < 0) {
            totalTime += ((max - min) * (-speedValue));
        } else {
            totalTime += (max - min) / speedValue;
        }

        playbackSpeed = speedValue;
        totalVideoTime = totalTime;

        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(inputVideoFile);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            retriever.release();
            // A failed read or parse leaves orientation unchanged; frames are then rotated as if
            // the tag were 0.
            orientation = Short.parseShort(rotation);
        } catch (Exception ex) {
        }

        iplBuffer = new IPLBuffer();
        // Started only after sizes and speed are set, since the producer reads min, max, maxSpeed,
        // orientation and the size fields.
        grabberThread = new Thread(new ImageGrabber(iplBuffer));
        grabberThread.start();

        try {
            // Gives the producer a short head start; correctness does not depend on it because
            // take() blocks anyway.
            Thread.sleep(30);
        } catch (InterruptedException e) {
        }

        // st tracks the source position of the last item taken; the loop ends when the producer's
        // final marker, carrying max, is taken.
        long st = min;
        long ed = max;
        IplImageWithInfo img = null;
        int emptyMarkerCount = 0;
        while (st < ed) {
            if (AppFlags.isVideoDeleteConversionProgress)
                break;
            try {
                // Adds a fixed 20 ms pause per item, which limits the consumer to about 50 items
                // per second.
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }

            try {
                // Blocks until the producer puts an item, so this loop always waits for the
                // producer rather than polling.
                img = iplBuffer.get();

                // A null image is a marker from the producer; ten consecutive markers end
                // recording even if st has not reached max.
                if (img.iplImage == null) {
                    emptyMarkerCount++;
                    st = img.sourcePosition;
                    if (emptyMarkerCount >= 10)
                        break;
                } else {
                    emptyMarkerCount = 0;
                    st = img.sourcePosition;
                    // Places the frame at its speed-scaled output time instead of the next slot,
                    // so slow motion spreads frames out and fast motion packs them.
                    recorder.setTimestamp(img.timeStamp);
                    recorder.record(converter.convert(img.iplImage));
                    // Frees the native image after encoding; the queue holds the only reference.
                    if (img.iplImage != null)
                        img.iplImage.release();
                    img.iplImage = null;
                    processingFrame = img.timeStamp;
                }

                img = null;
                // Progress as a percentage: 5,000,000 µs written of a 20,000,000 µs output gives
                // 25.0.
                double converted = processingFrame * 100.0;
                double total = converted / totalVideoTime;
                try {
                    // Uses the default locale; where it writes a comma, parsing throws and the int
                    // cast truncates instead, e.g. 25.7 becomes 25.
                    dval = Double.parseDouble(String.format("%.1f", total));
                } catch (Exception ex) {
                    dval = (int) total;
                }

                AppFlags.vidProcess = 0;
                inc = (int) dval;

                // Publishes only values that do not go down, so AppFlags.progressVal never moves
                // backwards.
                if (prevProgress <= inc) {
                    AppFlags.progressVal = inc;
                    prevProgress = inc;
                }

                // every 50 frames nudge a stalled progress forward while it is still low
                int per = 0;
                // Once per 50 iterations, while both values are under 8, prevProgress and inc rise
                // by one; progressVal itself is not written here.
                if (++progressTemp == 50) {
                    per = 8;

                    if (prevProgress < per && inc < per) {
                        prevProgress++;
                        inc = prevProgress;
                    }

                    progressTemp = 0;
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
                System.gc();
            } catch (FrameRecorder.Exception e) {
                if (img.iplImage != null)
                    img.iplImage.release();
                img.iplImage = null;
                e.printStackTrace();
                img = null;
                System.gc();
            } finally {
                // Runs on each iteration whose inc is a multiple of 10, which includes every
                // iteration while progress is below 10.
                if (inc % 10 == 0) {
                    System.gc();
                }
            }
        }
        img = null;
        converter = null;
        System.gc();

        try {
            // Copies the source's own audio only when asked for and the export was not cancelled.
            if (isOrignalSound && !AppFlags.isVideoDeleteConversionProgress) {
                com.fenrevel.videoeditornew.FFmpegFrameGrabber grabber = new com.fenrevel.videoeditornew.FFmpegFrameGrabber(inputVideoFile);
                // Any exception from start() skips the copy.
                boolean started = true;

                try {
                    grabber.start();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                    started = false;
                } catch (Exception ex) {
                    started = false;
                }

                if (started) {
                    // Seeks to the range start so the copied audio begins where the exported video
                    // began.
                    if (min > 0) {
                        try {
                            grabber.setTimestamp(min);
                        } catch (FrameGrabber.Exception e) {
                        }
                    }

                    double sourceSpan = 0;

                    // Converts recorded output time back to source time: 20,000,000 µs recorded at
                    // speed 0.5 covers 10,000,000 µs of source; at -2 it covers 20,000,000 / 2 =
                    // 10,000,000.
                    if (speedValue < 0) {
                        long timestampRecorder = recorder.getTimestamp();
                        sourceSpan = timestampRecorder / (playbackSpeed * -1.0);
                    } else {
                        long timestampRecorder = recorder.getTimestamp();
                        sourceSpan = timestampRecorder * playbackSpeed;
                    }
                    // Audio stops at the seek position plus that span, or at the end of the
                    // source, whichever is first.
                    long audioEnd = (long) (sourceSpan + grabber.getTimestamp());
                    long len = grabber.getLengthInTime();

                    // copy the original audio frames matching the recorded video length
                    while (grabber.getTimestamp() <= audioEnd && grabber.getTimestamp() < len) {
                        try {
                            if (AppFlags.isVideoDeleteConversionProgress)
                                break;

                            Frame frame = grabber.grabFrame();

                            // Only frames without an image are written, and they are written at
                            // their original rate, so the audio is not sped up or slowed down with
                            // the video.
                            if (frame.image == null) {
                                recorder.record(frame);
                                AppFlags.vidProcess = 1;
                            }
                        } catch (Exception ex) {
                            break;
                        }
                    }

                    try {
                        grabber.stop();
                        grabber.release();
                    } catch (FrameGrabber.Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {

        }

        // Lets the first music pass capture the track length and recorded video length once; later
        // passes reuse them.
        boolean flag = false;

         if(inputAudioFile != null) {
            long soundTimeStamp = 0;
            long musicTimeWritten = 0;
            long videoLength = 0;
            long lengthTime = 0;

            // Example: a 20 s recording with an 8 s track at position 0 writes about 8 s in pass
            // one, 16 s after pass two and stops near 20 s in pass three.
            try {
                // loop the music track until it covers the whole recording
                do {
                    if (inputAudioFile != null) {
                        try {
                            // Each pass reopens the music file so reading starts again from its
                            // beginning.
                            if (soundGrabber != null) {
                                soundGrabber.stop();
                                soundGrabber.release();
                                soundGrabber = null;
                                System.gc();
                            }
                        } catch (FrameGrabber.Exception e) {
                        }
                        prepareSoundGrabber();
                    }

                    // Reads and discards audio up to musicPosition; more than ten null frames in a
                    // row end the skip early.
                    if (musicPosition > 0) {
                        soundTimeStamp = 0;
                        int nullFrameCount = 0;
                        // skip to the chosen music start position
                        while (musicPosition * 1000L > soundTimeStamp) {
                            Frame audioFrame = soundGrabber.grabFrame();
                            soundTimeStamp = soundGrabber.getTimestamp();
                            if (audioFrame != null) {
                                nullFrameCount = 0;
                            } else {
                                nullFrameCount++;
                                if (nullFrameCount > 10) {
                                    break;
                                }
                            }
                        }
                    }

                    if (!flag) {
                        lengthTime = soundGrabber.getLengthInTime();
                        // The recorder's current timestamp is the length of video written, the
                        // target the music must cover.
                        videoLength = recorder.getTimestamp();
                        flag = true;
                    }

                     int errorCount = 0;
                    // musicTimeWritten (the earlier passes) plus the span read in this pass is the
                    // music time written so far. soundTimeStamp is where this pass began after the skip.
                    while ((musicTimeWritten + (soundGrabber.getTimestamp() - soundTimeStamp)) <= videoLength) {
                        if (soundGrabber.getTimestamp() >= lengthTime)
                            break;

                        if (!AppFlags.isVideoDeleteConversionProgress) {
                            try {
                                Frame audioFrame = soundGrabber.grabFrame();

                                // Video frames in the music file, such as cover art, are not
                                // recorded.
                                if (audioFrame.image == null) {
                                    recorder.record(audioFrame);
                                }
                            } catch (FFmpegFrameRecorder.Exception e) {
                                e.printStackTrace();
                                // Recorder or grabber failures end the pass after releaseResource
                                // has stopped the recorder and sound grabber and cleared the
                                // cancel flag.
                                releaseResource();
                                break;
                            }catch (FrameGrabber.Exception e1) {
                                e1.printStackTrace();

                                releaseResource();
                                break;
                            }  catch (Exception e1) {
                                // Other errors are tolerated twice; the third ends the pass.
                                errorCount++;
                                if (errorCount > 2)
                                    break;
                            }
                        } else {
                            break;
                        }
                    }

                    // Adds this pass's span to the running total that the do-while checks. A cancel,
                    // or a pass that read nothing (music position at the track's end), ends it.
                    musicTimeWritten += (soundGrabber.getTimestamp() - soundTimeStamp);

                } while (musicTimeWritten <= videoLength && !AppFlags.isVideoDeleteConversionProgress
                        && soundGrabber.getTimestamp() > soundTimeStamp);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // On cancel the partly written output named in AppFlags.strname is deleted.
            if (AppFlags.isVideoDeleteConversionProgress) {
                deleteFileFromSDCard(AppFlags.strname);
            }
        } catch (Exception ex) {

        }

        // Frees native images still waiting in the queue when the consumer stopped early.
        if (AppFlags.isVideoDeleteConversionProgress)
            iplBuffer.releaseQueue();

        AppFlags.isVideoConversionProgress = false;

        try {
            // This scan runs before releaseResource stops the recorder; the scan at the end runs
            // after the file is closed.
            scanMediaCard();
        } catch (Exception ex) {

        }


        Context context = this;
        String title = getString(R.string.app_name);
        // The text reflects whether the export was cancelled, read before releaseResource clears
        // the flag.
        String contentText = AppFlags.isVideoDeleteConversionProgress ? "Exporting video Cancel" : "Export Successful";
        //Create Notification using NotificationCompat.Builder
        String CHANNEL_ID = "my_channel_01";
        // Uses the same channel id that startMyOwnForeground creates.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)

                // Set Icon
                .setSmallIcon(R.drawable.ic_launcher)
                //Set contentTitle
                .setContentTitle("Video Editor")
                //Set Text
                .setContentText(contentText);

          /* Creates an Intent for the Activity */
        Intent notifyIntent = new Intent(context, ActivitySlowFastCreations.class);

        /* Creates the PendingIntent */

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Builds a back stack of MainActivity's manifest-declared parents below the creations
        // screen opened by the notification.
        stackBuilder.addParentStack(MainActivity.class);

        /* Adds the Intent that starts the Activity to the top of the stack */
        stackBuilder.addNextIntent(notifyIntent);
        PendingIntent resultPendingIntent;

        // From Android 12 a PendingIntent must state its mutability, hence the extra flag there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        else
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(resultPendingIntent);

        //Initialize NotificationManager
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not make a second one, so this is
        // harmless after startMyOwnForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = title;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            notificationManager.createNotificationChannel(mChannel);
        }
        // Same id as the foreground notification, so this post replaces the "Exporting Video..."
        // entry.
        int id = 51016;

        builder.setContentText(contentText);

        // A maximum of 0 with indeterminate false shows no progress bar.
        builder.setProgress(0, 0, false);

        builder.setAutoCancel(true);

        notificationManager.notify(id, builder.build());

        // Detach leaves the completion notification on screen after the service leaves the
        // foreground.
        stopForeground(STOP_FOREGROUND_DETACH);

        // Stops and releases the recorder, which finishes the MP4, and releases the wake lock and
        // sound grabber.
        releaseResource();

        try {
            scanMediaCard();
        } catch (Exception ex) {

        }
    }

    /**
     * Chooses the output folder by speed, names the file, probes the first video frame for the
     * final size and starts an MPEG-4 recorder; any failure sets the cancel flag.
     */
    private void prepareRecorder(double speed) {
        String defaultStorageLocation = "";
        // Above Android 10 the public Movies folder is used; otherwise the root of external
        // storage.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            defaultStorageLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/CE_VideoEditor";
        } else {
            defaultStorageLocation = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor";
        }
        dir = new File(defaultStorageLocation);
        if (!dir.exists())
            dir.mkdirs();
        //get the output video location
        File mediaStorageDir;

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/CE_VideoEditor/SlowFastMotion");
        } else {
            mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor/SlowFastMotion");
        }

        if (!mediaStorageDir.exists())
            mediaStorageDir.mkdirs();

        // Speeds below 1 go to SlowMotion, above 1 to FastMotion and exactly 1 to NormalMotion;
        // negative speeds count as below 1.
        if(speed < 1) {
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/CE_VideoEditor/SlowFastMotion/SlowMotion");
            } else {
                mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor/SlowFastMotion/SlowMotion");
            }

            if (!mediaStorageDir.exists())
                mediaStorageDir.mkdirs();
        } else if(speed > 1) {
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/CE_VideoEditor/SlowFastMotion/FastMotion");
            } else {
                mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor/SlowFastMotion/FastMotion");
            }

            if (!mediaStorageDir.exists())
                mediaStorageDir.mkdirs();
        } else {
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/CE_VideoEditor/SlowFastMotion/NormalMotion");
            } else {
                mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor/SlowFastMotion/NormalMotion");
            }

            if (!mediaStorageDir.exists())
                mediaStorageDir.mkdirs();
        }

        // The name is CE_Video_ followed by the current time in milliseconds, so two exports in
        // the same millisecond would share a name.
        outputVideoFile = mediaStorageDir.getAbsolutePath() + "/CE_Video_" + System.currentTimeMillis() + ".mp4";
        // Stored so the cancel path in onHandleIntent can delete this file.
        AppFlags.strname = outputVideoFile;

        try {
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            r.setDataSource(inputVideoFile);
            String rotation = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            r.release();
            orientation = Short.parseShort(rotation);
        } catch (Exception ex) {

        }

        FFmpegFrameGrabber mygrabber = null;

        try {
            mygrabber = new FFmpegFrameGrabber(inputVideoFile);
            OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
            mygrabber.start();
            Frame frame = mygrabber.grab();
            IplImage nextFrame = converter.convert(frame);

            // Skips audio packets until a picture converts; unlike the probe in onHandleIntent,
            // this loop has no attempt limit.
            while (nextFrame == null && frame != null) {
                frame = mygrabber.grab();
                nextFrame = converter.convert(frame);
            }

            if (nextFrame != null) {
                // Resizes the sample frame so the recorder is sized like the frames the producer
                // will send.
                if (oldH != newH || oldW != newW) {
                    IplImage oldnextFrame = nextFrame;
                    nextFrame = IplImage.create(newW, newH, nextFrame.depth(), nextFrame.nChannels());
                    opencv_imgproc.cvResize(oldnextFrame, nextFrame);
                }
            }

            imageWidth = nextFrame.width();
            imageHeight = nextFrame.height();

            // Frames are rotated a quarter turn for tags other than 0 and 180, so width and height
            // are swapped for those.
            if (orientation == 0 || orientation == 180) {
                // The audio layout follows the music file when one is given, otherwise the source
                // video.
                if (inputAudioFile == null)
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, mygrabber.getAudioChannels());
                else
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, soundGrabber.getAudioChannels());
            } else {
                if (inputAudioFile == null)
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, mygrabber.getAudioChannels());
                else
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, soundGrabber.getAudioChannels());
            }
            //Set parameters of recorder
            FFmpegLogCallback.set();
            // Fixed output settings: MPEG-4 video in an MP4 container at 3,000,000 bit/s and 30
            // frames per second.
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(3000000);
            recorder.setFrameRate(30);
            //Start recorder
            recorder.start();
            nextFrame = null;
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
            // Without a started recorder the export takes the cancel path.
            AppFlags.isVideoDeleteConversionProgress = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            AppFlags.isVideoDeleteConversionProgress = true;
        } finally {
            // The probe grabber is closed on every path; the producer opens its own.
            try {
                mygrabber.stop();
                mygrabber.release();
                mygrabber = null;
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the producer's grabber on the source video; a start failure is only printed.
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
     * Replaces soundGrabber with a fresh, started grabber; the music loop stops the previous one
     * first.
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
     * Releases the wake lock, stops the sound grabber and recorder, then resets shared flags so a
     * later export starts clean.
     */
    private void releaseResource() {
        try {
            if (wakeLock.isHeld())
                wakeLock.release();
            if (inputAudioFile != null) {
                if (soundGrabber != null) {
                    soundGrabber.stop();
                    soundGrabber.release();
                }
            }
            System.gc();
            try {
                if (recorder != null) {
                    // Stopping the recorder writes the container's closing data; without it the
                    // MP4 is not finished.
                    recorder.stop();
                    recorder.release();
                }
            } catch (FrameRecorder.Exception e) {
            }
        } catch (FrameGrabber.Exception e) {
        }

        AppFlags.isVideoConversionProgress = false;
        AppFlags.isVideoDeleteConversionProgress = false;
        // Restores AppFlags.frameValue to 24 alongside the other shared flags.
        AppFlags.frameValue = 24;
        AppFlags.vidProcess = 0;
    }

    /**
     * Asks the media scanner to index the output file; completion clears the running flag again.
     */
    private void scanMediaCard() {
        try {
            MediaScannerConnection.scanFile(this.getApplicationContext(),
                    new String[]{outputVideoFile}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            AppFlags.isVideoConversionProgress = false;
                        }
                    });
        } catch (Exception ex) {

        }
    }

    /**
     * Last computed progress percentage, shared statically and reset by the constructor.
     */
    static int inc = 0;

    /**
     * Queue item: timeStamp is the speed-scaled output time and sourcePosition the source time it
     * came from; a null image marks a missed frame or the end.
     */
    private class IplImageWithInfo {
        IplImage iplImage;
        long timeStamp;
        long sourcePosition;

        public IplImageWithInfo(IplImage img, long timestamp, long sourcePosition) {
            iplImage = img;
            timeStamp = timestamp;
            this.sourcePosition = sourcePosition;
        }
    }

    /**
     * Producer: decodes the range, resizes and rotates each frame, and puts it in the shared
     * buffer, ending with a marker at max.
     */
    private class ImageGrabber implements Runnable {

        IPLBuffer iplBuffer;

        public ImageGrabber(IPLBuffer iplBuffer) {
            this.iplBuffer = iplBuffer;
        }

        @Override
        public void run() {

            OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();

            // Uses a grabber separate from the probe grabbers, owned by this thread.
            prepareImageGrabber();

            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                // Seeks to the range start; a failed seek is ignored and decoding starts from the
                // beginning.
                if (min > 0) {
                    imageGrabber.setTimestamp(min);
                }
            } catch (Exception e) {

            }

            long starttime = min;
            long maxtime = max;

            // Same rounding as onHandleIntent, so frame times agree with totalVideoTime.
            double itemSpeedValue = maxSpeed;
            double speedValue;

            try {
                speedValue = Double.parseDouble(String.format(Locale.US, "%.1f", itemSpeedValue));
            } catch (Exception ex) {
                speedValue = (int) itemSpeedValue;
            }

            // tf is the current source timestamp and t1 its output time.
            long t1 = 0, tf = starttime;
            IplImage dsImg = null, resizedImg = null;
            int failCount = 0;
            while (tf < maxtime) {
                if (AppFlags.isVideoDeleteConversionProgress)
                    break;
                try {
                    Frame frame = null;

                    try {
                        // A grab error is retried once; a second error ends decoding.
                        frame = imageGrabber.grab();
                    } catch (FrameGrabber.Exception e) {
                        try {
                            frame = imageGrabber.grab();
                        } catch (FrameGrabber.Exception e1) {
                            e1.printStackTrace();
                            break;
                        }
                    }

                    // Audio frames are skipped without counting as failures.
                    if (frame != null && frame.audioChannels >= 1) {
                        continue;
                    }

                    // A null frame sends a marker at the last source position; ten in a row end
                    // decoding.
                    if (frame == null) {
                        failCount++;
                        iplBuffer.put(new IplImageWithInfo(null, 0, tf));

                        if (failCount >= 10)
                            break;

                        continue;
                    }

                    dsImg = converter.convert(frame);

                    if (dsImg != null) {
                        if (oldH != newH || oldW != newW) {
                            resizedImg = IplImage.create(newW, newH, dsImg.depth(), dsImg.nChannels());
                            opencv_imgproc.cvResize(dsImg, resizedImg);
                            dsImg = resizedImg;
                        }
                    }

                    // Example: tf = min + 3,000,000 at speed 0.5 gives t1 = 6,000,000; at speed 2
                    // it gives 1,500,000.
                    tf = imageGrabber.getTimestamp();

                    // output timestamp scaled by the playback speed
                    if (speedValue < 0)
                        t1 = (long) ((tf - starttime) * (-speedValue));
                    else
                        t1 = (long) ((tf - starttime) / speedValue);

                    // Frames decoded before min after the seek would give a negative time, so they
                    // are placed at 0.
                    if (t1 < 0)
                        t1 = 0;

                    if (dsImg == null) {
                        failCount++;
                        iplBuffer.put(new IplImageWithInfo(null, 0, tf));

                        if (failCount >= 10)
                            break;

                        continue;
                    }

                    IplImage turnedImg = null, finalImg = null;

                    try {
                        // On out-of-memory, one garbage collection is tried before allocating
                        // again.
                        turnedImg = IplImage.create(dsImg.height(), dsImg.width(), dsImg.depth(), dsImg.nChannels());
                    } catch (OutOfMemoryError ex) {
                        System.gc();
                        turnedImg = IplImage.create(dsImg.height(), dsImg.width(), dsImg.depth(), dsImg.nChannels());
                    }

                    // Transpose then flip about the y-axis (1) turns the frame a quarter turn
                    // clockwise; flip about the x-axis (0), used for a 270 tag, turns it
                    // counter-clockwise.
                    opencv_core.cvTranspose(dsImg, turnedImg);

                    if (orientation == 270)
                        opencv_core.cvFlip(turnedImg, turnedImg, 0);
                    else
                        opencv_core.cvFlip(turnedImg, turnedImg, 1);

                    // Tags other than 0 and 180 keep the single quarter turn, matching the swapped
                    // recorder size.
                    if (orientation != 0 && orientation != 180) {
                        iplBuffer.put(new IplImageWithInfo(turnedImg, t1, tf));
                        try {
                            // resizedImg, this pass's downscaled copy, is no longer needed once the
                            // rotated image exists.
                            if (resizedImg != null) {
                                resizedImg.release();
                            }
                        } catch (Exception ex) {
                        }

                    } else {
                        // rotate back so unrotated videos keep their original orientation
                        finalImg = IplImage.create(turnedImg.height(), turnedImg.width(), turnedImg.depth(), turnedImg.nChannels());

                        // The second transpose and flip turns the frame again: for tag 0 it turns
                        // back so the turns cancel; for 180 it turns the same way so they add to a
                        // half turn.
                        opencv_core.cvTranspose(turnedImg, finalImg);

                        if (orientation == 180)
                            opencv_core.cvFlip(finalImg, finalImg, 1);
                        else
                            opencv_core.cvFlip(finalImg, finalImg, 0);

                        iplBuffer.put(new IplImageWithInfo(finalImg, t1, tf));
                        turnedImg.release();
                        try {
                            if (resizedImg != null) {
                                resizedImg.release();
                            }
                        } catch (Exception ex) {
                        }
                    }

                    // A good frame resets the failure count, so only consecutive failures end
                    // decoding.
                    failCount = 0;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            try {
                // An empty marker at max ends the recording loop however this loop ended.
                iplBuffer.put(new IplImageWithInfo(null, 0, max));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Closes this thread's grabber after the final marker is queued.
            try {
                imageGrabber.stop();
                imageGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }

            converter = null;
            System.gc();
        }
    }

    /**
     * Stops the running instance through the static reference set in the constructor.
     */
    public static void serviceClose() {
        serviceObj.stopSelf();
    }

    /**
     * Removes the MediaStore row whose file path equals filePath, deletes the file itself and asks
     * the scanner to rescan the path on a new thread.
     */
    private void deleteFileFromSDCard(final String filePath) {
        getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{filePath});
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String str, Uri uri) {
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Deletes children before the directory because a non-empty directory cannot be deleted; any
     * exception is swallowed.
     */
    void DeleteRecursive(File fileOrDirectory) {
        try {
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    DeleteRecursive(child);

            fileOrDirectory.delete();
        } catch (Exception ex) {
        }
    }

    /**
     * Bounded hand-off between producer and consumer: put waits while 12 items are queued, take
     * waits while none are.
     */
    private class IPLBuffer {
        private static final int BUFFER_SIZE = 12;
        private ArrayBlockingQueue<IplImageWithInfo> queue = new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);

        public void put(IplImageWithInfo item) throws InterruptedException {
            queue.put(item);
        }

        public IplImageWithInfo get() throws InterruptedException {
            return queue.take();
        }

        /**
         * Takes only as many items as were queued when called, freeing each native image.
         */
        public void releaseQueue() {
            int size = queue.size();
            for (short i = 0; i < size; i++) {
                try {
                    IplImageWithInfo img = queue.take();
                    if (img.iplImage != null) {
                        img.iplImage.release();
                        img.iplImage = null;
                    }
                    img = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates the high-importance notification channel and starts foreground with id 51016;
     * Android 14 and above also need a foreground service type, here special use.
     */
    private void startMyOwnForeground() {
        String CHANNEL_ID = "my_channel_01";
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);

        Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
        PendingIntent contentIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        else
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(this, CHANNEL_ID)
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(51016, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else
            startForeground(51016, notification);
    }

}
