/*
 * Exports a trimmed span of a video as a square MP4 from a foreground IntentService, then adds
 * either the source's own audio or a selected music track. onHandleIntent first probes the frame
 * size and opens the recorder. It then starts an ImageGrabber thread that decodes, resizes and
 * rotates frames into a 12-slot IPLBuffer, while the service thread takes each entry, squares it
 * by padding or cropping (or leaves it as is) and records it. Audio is copied after the video.
 * Progress and cancellation are shared through static fields and AppFlags, and
 * AppFlags.isVideoDeleteConversionProgress makes every loop stop and the output be deleted.
 */
package com.fenrevel.videoeditingkit.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import com.fenrevel.videoeditingkit.mycreations.resizesquare.ActivityResizeSquareCreations;
import com.fenrevel.videoeditornew.ActivityProgressShow;
import com.fenrevel.videoeditornew.AppFlags;
import com.fenrevel.videoeditornew.ScalingUtilities;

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
import org.bytedeco.opencv.opencv_core.CvRect;
import org.bytedeco.opencv.opencv_core.IplImage;

import static org.bytedeco.opencv.global.opencv_core.IPL_DEPTH_8U;
import static org.bytedeco.opencv.global.opencv_core.cvFlip;
import static org.bytedeco.opencv.global.opencv_core.cvRect;
import static org.bytedeco.opencv.global.opencv_core.cvTranspose;
import static org.bytedeco.opencv.global.opencv_imgproc.CV_BGR2RGBA;
import static org.bytedeco.opencv.global.opencv_imgproc.cvCvtColor;
import static org.bytedeco.opencv.global.opencv_imgproc.cvResize;

public class ServiceVideoSquare extends IntentService {
    /**
     * Hand-off queue between the decoder thread, which puts entries, and onHandleIntent, which
     * takes them.
     */
    IPLBuffer iplBuffer;
    /**
     * Trim bounds read from the intent; once scaled in onHandleIntent they are in microseconds,
     * and the decoder thread reads them as well.
     */
    long min;
    long max;
    String inputAudioFileorignal;
    Thread grabberThread;
    String orignalaudioFile;
    /**
     * Rotation metadata in degrees, used by ImageGrabber to rotate frames; stays 0 when the
     * metadata is missing or unparsable.
     */
    int orientation;
    int musicPosition = 0;
    /**
     * Side length of the square output: the recorder size and the pad and crop target.
     */
    int diamension = 540 ;
    boolean conversionFlag = false;
    /**
     * Source frame size found by the probe in onHandleIntent; both stay 0 if no picture could be
     * decoded.
     */
    int oldH = 0, oldW = 0;
    /**
     * Size decoded frames are resized to before rotation; equal to oldH/oldW unless the shorter
     * side is at least 720.
     */
    int newH = 0, newW = 0;

    boolean isOrignalSound = false;
    File dir;String fname;

    public static ServiceVideoSquare serviceObj;

    int progressTemp = 0;
    int prevProgress = 0;

    /**
     * 0 pads the frame onto colorFinal, 1 crops its centre square, 2 records it unchanged.
     */
    int squareMode = 0;
    String colorFinal = "#000000";
    //------------notification------------//
    public static long processingFrame = 0;
    /**
     * Trimmed length in microseconds, used as the denominator of the percentage.
     */
    static long totalVideoTime = 0, totalTime = 0;
    static int inc = 0;
    //------------------------------------//

    public ServiceVideoSquare() {
        // Static counters belong to the class rather than to this instance, so each new instance
        // resets them; serviceObj points serviceClose at the newest instance.
        super("ServiceVideoProcessing");
        processingFrame = 0;
        totalVideoTime = 0;
        totalTime = 0;
        serviceObj = this;
        inc = 0;
        AppFlags.vidProcess = 0;
    }
    /**
     * Single output shared by the video loop and both audio passes; created in prepareRecorder and
     * stopped in releaseResource.
     */
    public FFmpegFrameRecorder recorder;
    public FFmpegFrameGrabber imageGrabber,soundGrabber;
    String inputVideoFile;
    String inputAudioFile;
    String outputVideoFile;

    PowerManager.WakeLock wakeLock;
    //-----------------------------------//

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Both branches put the service in the foreground under id 51016, the id the final
        // notification reuses.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        }
        else
        {
            @SuppressWarnings("deprecation")
            Notification notification =new Notification(R.drawable.ic_launcher,"Video Editor",System.currentTimeMillis());
            Intent notificationIntent =new Intent(this, ActivityProgressShow.class);
            PendingIntent pendingIntent = null;
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            } else {

                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            Notification foregroundNotification =new Notification.Builder(this)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Video Editor")
                    .setContentText("Exporting Video...").getNotification();
            startForeground(51016, foregroundNotification);
        }

        // IntentService queues the intent and runs onHandleIntent for it on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent basicIntent) {
        // The lock has no timeout; it is released only by releaseResource at the end of the
        // export.
        PowerManager mgr = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:videoEditor");
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        AppFlags.isVideoConversionProgress = true;
        AppFlags.isVideoDeleteConversionProgress = false;

        FFmpegFrameGrabber grabber;

        inputVideoFile = basicIntent.getStringExtra("videoUri");
        inputAudioFile = basicIntent.getStringExtra("audioUri");

        musicPosition = basicIntent.getIntExtra("musicPosition",0);
        // The "rotation" extra selects the square mode, not a rotation.
        squareMode = basicIntent.getIntExtra("rotation", 0);

        isOrignalSound = basicIntent.getBooleanExtra("isOrignalSound", false);
        colorFinal = basicIntent.getStringExtra("colorBack");
        OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();

        AppFlags.strVidPath = inputVideoFile;
        min = basicIntent.getLongExtra("min",0);
        max = basicIntent.getLongExtra("max",0);

        // JavaCV grabber and recorder timestamps are in microseconds, so the extras are scaled by
        // 1000; a min of 2000 becomes 2,000,000.
        min = min * 1000;
        max = max * 1000;

        int probeRetries = 0;
        try
        {

            // This grabber is opened only to learn the frame size and is closed right after; if it
            // fails to open, oldH and oldW stay 0.
            grabber = new FFmpegFrameGrabber(inputVideoFile);
            grabber.start();

            IplImage im = null;

            while(true)
            {

                // Frames that convert to null, such as audio frames, are skipped until the first
                // picture gives the source size. The end of the stream leaves im null, so the
                // bounded loop below tries a few grabs more.
                Frame frame = grabber.grab();
                im = converter.convert(frame);

                if(im == null && frame != null)
                {
                    continue;
                }
                break;
            }

            if(im!=null)
            {
                oldH = im.height();
                oldW = im.width();
            }
            else
            {
                // probeRetries counts 1 to 11 and only loops again while it is 10 or less, so at
                // most 11 further grabs are tried.
                while(true)
                {
                    probeRetries = probeRetries +1;
                    im = converter.convert(grabber.grab());

                    if(im == null)
                    {
                        if(probeRetries<=10)
                        {
                            continue;
                        }
                    }
                    break;
                }

                if(im!=null)
                {
                    oldH = im.height();
                    oldW = im.width();
                }
            }

            try
            {
                grabber.stop();
                grabber.release();

            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }

            garbageCollectMethod();
        }
        catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
        garbageCollectMethod();

        // Example: a 1080x1920 portrait gives newW 540 and newH 1920*540/1080 = 960; 1920x1080
        // gives 960x540; 640x480 and square sources keep their size.
        newH = oldH;
        newW = oldW;

        if(oldH > oldW)
        {
            if(oldW >= 720)
            {
                newW = 540 ;
                newH = (oldH * 540)/oldW;

            }
        }
        else if(oldW > oldH)
        {
            if(oldH >= 720)
            {
                newH = 540 ;
                newW = (oldW * 540)/oldH;

            }
        }
        // The sound grabber is opened before the recorder because prepareRecorder reads its audio
        // channel count.
        if(inputAudioFile!=null)//adding selected music
        {
            prepareSoundGrabber();
        }
        prepareRecorder();

        // speedFactor is fixed at 1.0, so totalTime is max - min; for min 2 s and max 12 s that is
        // 10,000,000. String.format uses the default locale, so where it writes "1,0" parsing
        // throws and the fallback truncates to 1.
        double speedFactor = 1.0;
        try
        {
            speedFactor = Double.parseDouble(String.format("%.1f",speedFactor));
        }
        catch (Exception exep)
        {
            speedFactor = (int)speedFactor;
        }

        if(speedFactor <0)
        {
            speedFactor= -speedFactor;
            totalTime += (max - min) * speedFactor;
        }
        else
        {
            totalTime += (max - min) / speedFactor;
        }

        totalVideoTime = totalTime;

        try
        {
            // On failure orientation keeps its previous value; prepareRecorder reads the same
            // metadata again.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(inputVideoFile);
            String mOrientation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            retriever.release();
            orientation =  Short.parseShort(mOrientation);

        } catch (Exception ex) {

        }

        iplBuffer = new IPLBuffer();
        // The decoder thread produces rotated frames while this thread consumes them; take()
        // blocks, so the short sleep only gives the thread a head start.
        grabberThread = new Thread(new ImageGrabber(iplBuffer));  //creates the thread that reads images from file
        grabberThread.start();

        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
        }

        long videoTimeStamp = min;

        int framesFail = 0;

        IplImageWithInfo img = null;

        // The loop ends when an entry's source position reaches max (the decoder's end marker
        // carries max), after 10 empty entries in a row, or on cancel.
        while (videoTimeStamp < max && !AppFlags.isVideoDeleteConversionProgress) {
            try {

                try {
                    // With this pause the loop takes at most about 50 entries per second.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }

                // im here is the field declared after CropSquareImaege, because the probe's local
                // im went out of scope with its try block; in mode 1 CropSquareImaege sets this
                // field.
                im = null;
                // take() blocks until the decoder thread has put an entry.
                img = iplBuffer.get(); // retrieve the image and information from buffer for writing
                if(img.iplImage!=null)
                {
                    // sourcePosition is the absolute source timestamp and drives the loop end against
                    // max. timeStamp is the offset from min, so the output starts at zero.
                    videoTimeStamp = img.sourcePosition;
                    recorder.setTimestamp(img.timeStamp);


                    if(squareMode == 0)
                    {
                        im = img.iplImage;
                        im = createSquaredBitmap(im, diamension,diamension);
                    }
                    else if(squareMode == 1)
                    {
                        CropSquareImaege(img.iplImage);
                    }
                    else if(squareMode == 2)
                    {
                        im = img.iplImage;
                    }

                    // The converter turns the squared IplImage back into a Frame, stamped with the
                    // timestamp set above.
                    recorder.record(converter.convert(im));
                    img.iplImage.release();
                    im.release();

                    processingFrame = img.timeStamp;

                    framesFail = 0;
                }
                else
                {
                    // An empty entry comes from a decode failure or from the end marker; its
                    // source position still advances videoTimeStamp.
                    framesFail++;
                    videoTimeStamp = img.sourcePosition;
                    if(framesFail>=10)
                    {
                        break;
                    }
                }

                // Example: processingFrame 5,000,000 of totalVideoTime 10,000,000 gives 50.0, so
                // inc is 50; progressVal only moves up, through prevProgress.
                double fCreationProgress = (processingFrame * 100.0) / totalVideoTime;
                try {
                    fCreationProgress = Double.parseDouble(String.format("%.1f", fCreationProgress));
                } catch (Exception exep) {
                    fCreationProgress = (int) fCreationProgress;
                }
                AppFlags.vidProcess = 0;
                inc = (int) fCreationProgress;
                if (prevProgress <= inc) {
                    AppFlags.progressVal = inc;
                    prevProgress = inc;
                }
                // nudge the shown progress forward during a slow start
                progressTemp++;
                if (progressTemp == 50) {
                    if (prevProgress < 8 && inc < 8) {
                        prevProgress++;
                        inc = prevProgress;
                    }
                    progressTemp = 0;
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                garbageCollectMethod();
            }
            catch (FrameRecorder.Exception e)
            {
                // A failed record releases the frame's image and the loop moves on to the next
                // entry.
                if(img.iplImage != null) {
                    img.iplImage.release();
                }
                e.printStackTrace();
                garbageCollectMethod();
            }
            finally {
                // GC is requested whenever inc is a multiple of 8, which includes every frame
                // while progress is still 0.
                if(inc%8==0) {
                    garbageCollectMethod();
                }
            }
        }
        garbageCollectMethod();

        try
        {
            // A second grabber over the source seeks to min and copies only the frames without an
            // image (audio) until its position passes the start plus the recorded video length.
            if(isOrignalSound && !AppFlags.isVideoDeleteConversionProgress) {
                grabber = new FFmpegFrameGrabber(inputVideoFile);
                try {
                    grabber.start();
                } catch (FrameGrabber.Exception exception) {
                    exception.printStackTrace();
                }

                if (min > 0) {
                    grabber.setTimestamp(min);
                }

                // Example: a seek to 2,000,000 and a last recorded timestamp of 10,000,000 stop
                // the copy once the grabber passes 12,000,000.
                long frameCompletePoint = recorder.getTimestamp() + grabber.getTimestamp();
                long frameTotEndpoint = grabber.getLengthInTime();


                // The percentage restarts from 0 for the audio phase, which vidProcess = 1 marks.
                prevProgress = 0;
                while (grabber.getTimestamp() <= frameCompletePoint && grabber.getTimestamp() < frameTotEndpoint && !AppFlags.isVideoDeleteConversionProgress) {

                    try {

                        Frame frame = grabber.grabFrame();


                        if (frame.image == null) {
                            recorder.record(frame);

                            AppFlags.vidProcess = 1;
                            processingFrame = grabber.getTimestamp() - min;

                            double fCreationProgress = (processingFrame * 100.0) / totalVideoTime;
                            try {
                                fCreationProgress = Double.parseDouble(String.format("%.1f", fCreationProgress));
                            } catch (Exception exep) {
                                fCreationProgress = (int) fCreationProgress;
                            }
                            inc = (int) fCreationProgress;
                            if (prevProgress <= inc) {
                                AppFlags.progressVal = inc;
                                prevProgress = inc;
                            }
                        }

                    }
                    catch (Exception exception)
                    {
                        // Any exception, including a null frame at the end of the stream, ends the
                        // copy.
                        break;
                    }
                }

                try
                {
                    grabber.stop();
                    grabber.release();
                }
                catch (FrameGrabber.Exception exception)
                {
                    exception.printStackTrace();
                }
                catch (Exception exception)
                {

                }
            }
        }
        catch (Exception exception)
        {

        }

        // Plays the music track from musicPosition and restarts it as often as needed until the
        // audio written matches the recorded video length.
        if(inputAudioFile!=null)//adding selected music
        {
            try {
                long frameTotEndpoint = 0;
                long soundLimit = 0;
                boolean pass = true;
                long soundTimeStampLocal = 0;
                long skipTimeStamp = 0;

                do {
                    if (inputAudioFile != null) {
                        try {

                            // Each pass reopens the track, so every pass begins again from its
                            // start.
                            if (soundGrabber != null) {
                                soundGrabber.stop();
                                soundGrabber.release();
                                soundGrabber = null;
                                garbageCollectMethod();
                            }

                        } catch (FrameGrabber.Exception e) {
                        }

                        prepareSoundGrabber();
                    }

                    int frameFails = 0;
                    skipTimeStamp = 0;
                    // musicPosition * 1000 is compared with microsecond timestamps, so
                    // musicPosition is in milliseconds; the skip decodes forward and gives up
                    // after more than 10 null frames in a row.
                    if (musicPosition > 0) {

                        while (musicPosition * 1000L > skipTimeStamp) {

                            Frame frame = soundGrabber.grabFrame();
                            skipTimeStamp = soundGrabber.getTimestamp();

                            if(frame != null)
                            {
                                frameFails = 0;
                                continue;
                            }
                            frameFails++;
                            if(frameFails > 10)
                            {
                                break;
                            }
                        }
                    }

                    // Only on the first pass are the track length and the video end (the
                    // recorder's last timestamp) captured as limits.
                    if (pass) {
                        frameTotEndpoint = soundGrabber.getLengthInTime();
                        soundLimit = recorder.getTimestamp();
                        pass = false;
                    }

                    frameFails = 0;
                    // Example: a 25 s video, a 20 s track and a position of 5000 ms. Pass one
                    // skips to 5 s and plays to the track end, adding 15 s. Pass two plays while
                    // 15 s + (position - 5 s) is at most 25 s, so it stops just past 15 s and the
                    // total just passes 25 s.
                    while (soundTimeStampLocal + soundGrabber.getTimestamp() - skipTimeStamp <= soundLimit && soundGrabber.getTimestamp() < frameTotEndpoint && !AppFlags.isVideoDeleteConversionProgress) {

                        try {
                            Frame frame = soundGrabber.grabFrame();
                            if (frame.image == null) {
                                recorder.record(frame);
                            }
                        }
                        catch (FrameRecorder.Exception exception)
                        {
                            exception.printStackTrace();
                            // A recorder or grabber error releases every resource and ends this
                            // pass.
                            releaseResource();
                            break;
                        }
                        catch (FrameGrabber.Exception exception)
                        {
                            exception.printStackTrace();
                            releaseResource();
                            break;
                        }
                        catch (Exception e)
                        {
                            // Other exceptions, such as a null frame at the track end, are
                            // tolerated twice; the third ends the pass.
                            frameFails = frameFails + 1;
                            if(frameFails > 2)
                            {
                                break;
                            }
                        }

                    }

                    // Adds the span played in this pass, measured from the skip point. A cancel, or a
                    // pass that played nothing (music position at the track's end), ends the loop.
                    soundTimeStampLocal += soundGrabber.getTimestamp() - skipTimeStamp;

                } while (soundTimeStampLocal <= soundLimit && !AppFlags.isVideoDeleteConversionProgress
                        && soundGrabber.getTimestamp() > skipTimeStamp);
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
        try
        {
            // The output path was stored in AppFlags.strname by prepareRecorder.
            if (AppFlags.isVideoDeleteConversionProgress) {
                deleteFileFromSDCard(AppFlags.strname);
            }
        }
        catch (Exception exception){}

        if(AppFlags.isVideoDeleteConversionProgress)
        {
            // Draining frees the images still waiting in the queue.
            iplBuffer.releaseQueue();
        }
        AppFlags.isVideoConversionProgress = false;

        try {
            scanMediaCard();
        }
        catch (Exception exception){}
        String channelId = "my_channel_01";
        String channelName = getString(R.string.app_name);

        String strMsg = "Export Successful";

        // The message is chosen here, before releaseResource clears the cancel flag.
        if(AppFlags.isVideoDeleteConversionProgress)
        {
            strMsg = "Exporting video Cancel";
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Video Editor")
                .setContentText(strMsg);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; this uses the same channel id as
        // startMyOwnForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        builder.setContentText(strMsg).setProgress(0, 0, false);
        builder.setAutoCancel(true);

        // Tapping opens the square creations screen, with MainActivity as its parent on the back
        // stack.
        Intent notificationIntent = new Intent(this, ActivityResizeSquareCreations.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);

        PendingIntent notificationPendingIntent = null;
        // From API 31 a PendingIntent must state its mutability; older versions take the flag
        // alone.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            notificationPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {

            notificationPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.setContentIntent(notificationPendingIntent);

        // Uses the foreground notification's id, so it replaces the progress notification, which
        // stays shown once detached from the stopping service.
        notificationManager.notify(51016, builder.build());
        stopForeground(STOP_FOREGROUND_DETACH);

        // Stops the recorder and releases the wake lock; the second scan then runs on the finished
        // file.
        releaseResource();
        try {
            scanMediaCard();
        }
        catch (Exception exception){}

    }

    /**
     * The output goes to Movies/CE_VideoEditor/MySquareVideo above API 29, otherwise under the
     * storage root. The name carries the current millisecond time, and the path is stored for the
     * cancel path. Any failure sets the cancel flag.
     */
    private void prepareRecorder() {
        int frameRate = 0;

        String sPath = "";
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            sPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/CE_VideoEditor";
        }
        else
        {
            sPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor";
        }

        dir = new File(sPath);
        if (!dir.exists())
        {
            dir.mkdirs();
        }

        String spathTemp = "";
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            spathTemp = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/CE_VideoEditor" + "/" + "MySquareVideo";
        }
        else
        {
            spathTemp = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor" + "/" + "MySquareVideo";
        }

        dir = new File(spathTemp);
        if (!dir.exists())
        {
            dir.mkdirs();
        }

        outputVideoFile = dir.getAbsolutePath() + "/CE_Video_" + System.currentTimeMillis() + "" + ".mp4";
        AppFlags.strname = outputVideoFile;

        try
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(inputVideoFile);
            String mOrientation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            retriever.release();
            orientation = Short.parseShort(mOrientation);

        } catch (Exception ex) {

        }

        // The source is opened again to decode its first picture and to read its audio channel
        // count.
        OpenCVFrameConverter.ToIplImage converter = null;
        IplImage im = null;
        FFmpegFrameGrabber grabber = null;

        try
        {
            converter = new OpenCVFrameConverter.ToIplImage();
            grabber = new FFmpegFrameGrabber(inputVideoFile);
            grabber.start();

            while (true) {
                Frame frame = grabber.grab();
                im = converter.convert(frame);

                if (im == null && frame != null) {
                    continue;
                }
                break;
            }

            if (im != null) {
                if (oldH != newH || oldW != newW) {
                    IplImage resized = IplImage.create(newW, newH, im.depth(), im.nChannels());
                    cvResize(im, resized);
                }
            }

            // Both sides are 540, so either branch creates a 540x540 recorder; the rotated branch
            // only swaps equal arguments.
            imageHeight = imageWidth = diamension;

            if (orientation != 0 && orientation != 180) {

                if (inputAudioFile == null) {
                    if (isOrignalSound) {
                        // The channel count comes from the source for original sound and from the
                        // music track for selected music; with neither, the recorder is created
                        // without audio.
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, grabber.getAudioChannels());
                    } else {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth);
                    }
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, soundGrabber.getAudioChannels());
                }
            } else {

                if (inputAudioFile == null) {
                    if (isOrignalSound) {

                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, grabber.getAudioChannels());
                    } else {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight);
                    }
                } else {

                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, soundGrabber.getAudioChannels());
                }
            }

            FFmpegLogCallback.set();
            // MPEG-4 video in an MP4 container at 3 Mbit/s; the frame rate is AppFlags.frameValue
            // truncated to int, which releaseResource resets to 24.
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(3000000);
            frameRate = (int) AppFlags.frameValue;

            recorder.setFrameRate(frameRate);
            recorder.start();
        }
        catch (FrameRecorder.Exception e) {
            e.printStackTrace();
            // Without a started recorder the export takes the cancel path.
            AppFlags.isVideoDeleteConversionProgress = true;
        }
        catch (Exception exception){
            exception.printStackTrace();
            AppFlags.isVideoDeleteConversionProgress = true;
        }
        finally {

            // Closes the grabber used for reading the source's details.
            try
            {
                grabber.stop();
                grabber.release();

            }catch (FrameGrabber.Exception e){
                e.printStackTrace();
            }

        }
    }



    /**
     * Opened by the decoder thread so it has its own grabber.
     */
    private void prepareImageGrabber()
    {
        try {

            imageGrabber = new FFmpegFrameGrabber(inputVideoFile);
            imageGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the wake lock, then the music grabber and the recorder, and resets the shared
     * flags. The music loop can also call it on errors, and the isHeld check keeps a second call
     * from releasing the lock again.
     */
    private void releaseResource()
    {
        try
        {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

            if(inputAudioFile != null) {
                if (soundGrabber != null) {
                    soundGrabber.stop();
                    soundGrabber.release();
                }
            }
            garbageCollectMethod();

            try
            {
                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                }
            }
            catch (FrameRecorder.Exception e)
            {
            }

        }
        catch (FrameGrabber.Exception e)
        {

        }
        // Resetting these lets the next export start from a clean state; the frame rate falls back
        // to 24.
        AppFlags.isVideoConversionProgress = false;
        AppFlags.isVideoDeleteConversionProgress = false;
        AppFlags.frameValue = 24;
        AppFlags.vidProcess = 0;
    }


    /**
     * Registers the output with the media scanner so galleries see it; the callback also clears
     * the progress flag.
     */
    private void scanMediaCard()
    {
        try
        {
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outputVideoFile}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    AppFlags.isVideoConversionProgress = false;
                }
            });
        }
        catch (Exception ee){}
    }

    /**
     * On failure the exception is printed and soundGrabber keeps the object that did not start.
     */
    private void prepareSoundGrabber() {
        try {

            soundGrabber = new FFmpegFrameGrabber(inputAudioFile);
            soundGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }


    int imageWidth = 0, imageHeight = 0;



    /**
     * Decoder that turns source frames between min and max into resized, rotated IplImages and
     * feeds them to the buffer, then appends an end marker.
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
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                // The seek runs only for a positive min, and errors from it are ignored, so
                // decoding then starts at the beginning of the file.
                if (min > 0) {

                    imageGrabber.setTimestamp(min);
                }
            }
            catch (Exception exception)
            {

            }
            Frame frame;
            IplImage image;
            IplImage resized = null;
            int failureCount = 0;
            long videoTimeStamp = 0;
            videoTimeStamp = min;
            while (videoTimeStamp < max && !AppFlags.isVideoDeleteConversionProgress) {
                try
                {
                    image = null;
                    try {
                        frame = imageGrabber.grab();
                        // Audio frames are skipped; continue does not advance videoTimeStamp, so
                        // only pictures move the loop toward max.
                        if(frame!=null && frame.audioChannels >=1)
                        {
                            continue;
                        }
                    } catch (FrameGrabber.Exception e)
                    {
                        // retry once; a second failure ends the grabbing
                        frame = imageGrabber.grab();
                        if(frame!=null && frame.audioChannels >=1)
                        {
                            continue;
                        }
                    }

                    if (frame != null) {
                        image = converter.convert(frame);
                        if (image != null) {
                            // Example: a 1920x1080 frame with newW 960 and newH 540 is scaled into
                            // a new 960x540 image, which is released after the entry is put.
                            if (oldH != newH || oldW != newW) {
                                resized = IplImage.create(newW, newH, image.depth(), image.nChannels());
                                cvResize(image, resized);
                                image = resized;
                            }
                        }
                    } else {
                        // A null frame sends an empty entry with the last position so the consumer
                        // counts a failure; 10 in a row end the decoding.
                        failureCount++;
                        iplBuffer.put(new IplImageWithInfo(null, 0, videoTimeStamp));
                        if(failureCount>=10) {
                            break;
                        }
                        continue;
                    }

                    long timeStamp = 0;
                    timeStamp = imageGrabber.getTimestamp();
                    // The seek can land before min, so the offset is clamped: with min 2,000,000,
                    // a frame at 1,960,000 maps to 0 and one at 2,040,000 maps to 40,000.
                    long loopTimeStamp = timeStamp - min;
                    if (loopTimeStamp < 0) {
                        loopTimeStamp = 0;
                    }
                    videoTimeStamp = timeStamp;

                    if(image==null) {
                        failureCount++;
                        iplBuffer.put(new IplImageWithInfo(null, 0, videoTimeStamp));
                        if(failureCount>=10) {
                            break;
                        }
                    }
                    else
                    {
                        failureCount = 0;
                        IplImage result =null;

                        try {

                            // Width and height are swapped for the transpose; after an
                            // OutOfMemoryError the allocation is tried once more following a GC
                            // request.
                            result = IplImage.create(image.height(), image.width(), image.depth(), image.nChannels());
                        } catch (OutOfMemoryError e) {
                            garbageCollectMethod();
                            result = IplImage.create(image.height(), image.width(), image.depth(), image.nChannels());
                        }

                        // Transpose with flip code 1 turns the frame 90° clockwise, and with flip
                        // code 0 turns it 90° counterclockwise; 270 takes the counterclockwise
                        // turn and every other value the clockwise one.
                        cvTranspose(image, result);
                        if (orientation == 270) {
                            cvFlip(result, result, 0);
                        } else {
                            cvFlip(result, result, 1);
                        }

                        // For 0 and 180 a second transpose follows: 180 adds another clockwise
                        // turn for a half turn, while 0 turns back, so a 960x540 frame goes to
                        // 540x960 and returns to 960x540.
                        if (orientation == 0 || orientation == 180) {
                            IplImage retransposed = null;


                            try {

                                retransposed = IplImage.create(result.height(), result.width(), result.depth(), result.nChannels());
                            } catch (OutOfMemoryError e) {
                                garbageCollectMethod();
                                retransposed = IplImage.create(result.height(), result.width(), result.depth(), result.nChannels());
                            }
                            cvTranspose(result, retransposed);

                            if (orientation == 180) {
                                cvFlip(retransposed, retransposed, 1);
                            } else {
                                cvFlip(retransposed, retransposed, 0);
                            }

                            // The consumer releases the image in each entry; the producer releases
                            // only the intermediate result and the resized copy.
                            iplBuffer.put(new IplImageWithInfo(retransposed, loopTimeStamp, videoTimeStamp));
                            result.release();

                            if (resized != null)
                            {
                                try {
                                    resized.release();
                                }catch (Exception exr){

                                }
                            }
                        } else {

                            iplBuffer.put(new IplImageWithInfo(result, loopTimeStamp, videoTimeStamp));
                            if (resized != null)
                            {
                                try {
                                    resized.release();
                                }catch (Exception exr){

                                }
                            }
                        }

                    }
                } catch (FrameGrabber.Exception e) {
                    // A second grab error ends the grabbing; the end marker below then ends the
                    // recording loop.
                    e.printStackTrace();
                    break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            try
            {
                // An empty entry at max ends the recording loop however this loop ended.
                iplBuffer.put(new IplImageWithInfo(null, 0, max));
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            try
            {
                // Closed only after the end marker is queued, so the consumer is never left
                // waiting.
                imageGrabber.stop();
                imageGrabber.release();
            }
            catch (FrameGrabber.Exception e)
            {
                e.printStackTrace();
            }

            garbageCollectMethod();
        }
    }
    /**
     * put blocks while 12 entries wait, which keeps the decoder at most 12 frames ahead and bounds
     * native memory; take blocks while the queue is empty.
     */
    private class IPLBuffer {
        private final static int BUFFER_SIZE = 12;
        private ArrayBlockingQueue<IplImageWithInfo> queue = new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);

        public void put(IplImageWithInfo item) throws InterruptedException {
            queue.put(item);

        }

        public IplImageWithInfo get() throws InterruptedException {
            return queue.take();
        }

        /**
         * Drains as many entries as were queued when called and releases their images; freeing
         * slots lets a decoder blocked in put continue and see the cancel flag.
         */
        public void releaseQueue()
        {
            int size = queue.size();
            for(short ii=0; ii<size;ii++) {
                try
                {
                    IplImageWithInfo img = queue.take();
                    if(img.iplImage != null)
                    {
                        img.iplImage.release();
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A null image marks a decode failure or the end marker; timeStamp is the recorder offset and
     * sourcePosition the absolute source position.
     */
    private class IplImageWithInfo {
        IplImage iplImage;
        long timeStamp;
        long sourcePosition;

        public IplImageWithInfo(IplImage iplImage, long timeStamp,long sourcePosition) {
            this.iplImage = iplImage;
            this.timeStamp = timeStamp;
            this.sourcePosition = sourcePosition;
        }
    }
    /**
     * Stops the most recently constructed service instance.
     */
    public static void serviceClose()
    {
        serviceObj.stopSelf();
    }

    /**
     * Removes the MediaStore row whose DATA column matches the path, deletes the file, then
     * rescans the path on a new thread.
     */
    private void deleteFileFromSDCard(String file_path) {
        getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[]{file_path});

        File file = new File(file_path);
        if (file.exists()) {
            file.delete();
        }
        Runnable r = new Runnable() {
            public void run() {
                MediaScannerConnection.scanFile(getApplicationContext(),
                        new String[]{file_path},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String s, Uri uri) {
                            }
                        });
            }
        };
        new Thread(r).start();
    }



    /**
     * Crops the centre square of the frame into the field im and releases the input. Example: a
     * 960x540 frame gives a ratio above 1, reducedWidth 540 and x0 (960-540)/2 = 210, so the
     * region is 210,0,540,540; a 540x960 frame gives y0 210.
     */
    void CropSquareImaege(IplImage img)
    {
        int w = 0;
        int h = 0;

        if(img != null)
        {
            w = img.width();
            h = img.height();
        }

        float origRatio = (float) w/h;
        // The result ratio is always 1, so the reduced side always equals the shorter side of the
        // frame.
        float resultRatio = (float) diamension/diamension;

        CvRect roi;
        if (origRatio > resultRatio) {
            // Original x-to-y ratio is larger, this means that the width has to be reduced
            int reducedWidth = (diamension * h) / diamension;
            int x0 = (w - reducedWidth) / 2;
            roi = cvRect(x0, 0, reducedWidth, h);
        } else {
            // Original x-to-y ratio is smaller, this means that the height has to be reduced
            int reducedHeight = (diamension * w) / diamension;
            int y0 = (h - reducedHeight) / 2;
            roi = cvRect(0, y0, w, reducedHeight);
        }

        opencv_core.cvSetImageROI(img, roi);

        IplImage result = IplImage.create(roi.width(), roi.height(), img.depth(), img.nChannels());

        opencv_core.cvCopy(img, result);
        im = result;
        img.release();

        garbageCollectMethod();
    }
    IplImage im = null;


    /**
     * Copies the bitmap's pixel bytes as stored into a new 8-bit four-channel image of the same
     * size.
     */
    public IplImage bitmaptoIpl(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        IplImage img = IplImage.create(w, h, IPL_DEPTH_8U, 4);
        bitmap.copyPixelsToBuffer(img.getByteBuffer());
        return img;
    }

    /**
     * Expects a three-channel BGR image, converts it to RGBA and copies the bytes into an
     * ARGB_8888 bitmap.
     */
    public Bitmap ipltoBitmap(IplImage img) {
        IplImage converterd = IplImage.create(img.width(), img.height(), img.depth(), 4);
        cvCvtColor(img, converterd, CV_BGR2RGBA);
        Bitmap bmp = Bitmap.createBitmap(converterd.width(), converterd.height(), Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(converterd.getByteBuffer());
        return bmp;
    }
    /**
     * Pads the frame to a square of its longer side filled with colorFinal, centres it and scales
     * the square to w by h. Example: a 540x960 frame gives dimension 960 and dx 420, so it is
     * drawn at 210,0 before the scale to 540x540.
     */
    public IplImage createSquaredBitmap(IplImage img,int w, int h)
    {

        Bitmap bitmap = ipltoBitmap(img);
        int dimension = Math.max(bitmap.getWidth(), bitmap.getHeight());
        Bitmap squaredBitmap = Bitmap.createBitmap(dimension, dimension, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(squaredBitmap);
        canvas.drawColor(Color.parseColor(colorFinal));
        int dx = (dimension - bitmap.getWidth());
        int dy = (dimension - bitmap.getHeight());
        canvas.drawBitmap(bitmap, dx/2, dy/2, null);

        ScalingUtilities util = new ScalingUtilities();
        Bitmap scaledBitmap = util.createScaledBitmap(squaredBitmap, w,h, ScalingUtilities.ScalingLogic.CROP);

        img = bitmaptoIpl(scaledBitmap);

        squaredBitmap.recycle();
        scaledBitmap.recycle();
        return img;
    }
    /**
     * Only requests a collection: Runtime.getRuntime().gc() from API 23, System.gc() otherwise or
     * if that throws.
     */
    public void garbageCollectMethod() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    Runtime.getRuntime().gc();
                } catch (Exception exception) {
                    System.gc();
                }
            } else {
                System.gc();
            }
        } catch (Exception exception) {
            System.gc();
        }
    }

    //------------------------Notification---------------------//

    private void startMyOwnForeground() {
        // Creates or reuses the high-importance channel and enters the foreground under id 51016
        // with an ongoing notification that opens the progress screen.
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String channelName = getString(R.string.app_name);
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Intent notificationIntent =new Intent(this, ActivityProgressShow.class);
        PendingIntent pendingIntent = null;
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {

            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Notification.Builder notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        // Later setters on the builder replace earlier ones, so the drawable icon is the one
        // shown.
        Notification notification = notificationBuilder.setContentIntent(pendingIntent).setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Video Editor").setContentText("Exporting Video...").setOngoing(true).setSmallIcon(R.drawable.ic_launcher).setContentTitle("Video Editor").setPriority(Notification.PRIORITY_MIN).setCategory(Notification.CATEGORY_SERVICE).build();
        // From API 34 the foreground service type is passed explicitly as special use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(51016, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(51016, notification);
        }
    }
}
