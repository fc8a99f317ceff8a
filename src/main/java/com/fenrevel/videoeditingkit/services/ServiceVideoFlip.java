/*
 * Exports the stretch of a video between the "min" and "max" extras as a new MPEG-4 file. Each
 * frame is re-encoded; non-square sources whose shorter side is at least 720 are first scaled so
 * that side is 640, each frame is turned upright from its rotation metadata, and it is mirrored
 * when the "rotation" extra asks. A producer thread, ImageGrabber, decodes and turns frames and
 * passes them through the bounded IPLBuffer to onHandleIntent, which records them and then adds
 * audio from the source video or loops a separate audio file. Progress, the output path and the
 * cancel request are shared through static AppFlags fields; setting
 * isVideoDeleteConversionProgress stops the main loops and deletes the output. prepareSoundGrabber
 * must run before prepareRecorder, which reads the audio file's channel count, and the recorder is
 * started before the producer thread begins feeding it.
 */
package com.fenrevel.videoeditingkit.services;

import android.annotation.SuppressLint;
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
 * onHandleIntent runs on the IntentService worker thread and ImageGrabber runs on its own thread.
 * Both read min, max, orientation and the size fields, which are all set before that thread
 * starts.
 */
public class ServiceVideoFlip extends IntentService {
    PowerManager.WakeLock wakeLock;
    
    public FFmpegFrameRecorder recorder;
    public FFmpegFrameGrabber imageGrabber;
    public FFmpegFrameGrabber soundGrabber;
    IPLBuffer iplBuffer;

    /**
     * Trim bounds on JavaCV's microsecond timestamp scale, taken from the extras multiplied by
     * 1000.
     */
    long min, max;
    /**
     * Timestamp of the last recorded frame and the numerator of the progress percentage. In the
     * audio phase it becomes the source audio position minus min.
     */
    public static long processingFrame = 0L;
    /**
     * Length of the trimmed span, max minus min. It is the progress denominator.
     */
    static long totalVideoTime = 0L, totalTime = 0L;
    File dir;
    static int progress = 0;
    /**
     * Set by the constructor so that serviceClose can stop the running instance from outside.
     */
    public static ServiceVideoFlip serviceObj;
    String inputVideoFile;
    String outputVideoFile;
    String inputAudioFile;
    int musicPosition = 0;
    boolean isReady = false;
    /**
     * orientation is the source's rotation metadata in degrees and stays 0 until it is read.
     * imageWidth and imageHeight are the size of a scaled frame before any width/height swap.
     */
    int imageWidth, imageHeight, orientation;
    /**
     * Source frame size probed from the first video frame, and the target size after scaling. When
     * no scaling applies the two pairs are equal, which turns off resizing in both prepareRecorder
     * and ImageGrabber.
     */
    int oldH = 0, oldW = 0, newH = 0, newW = 0;
    String inputAudioFileorignal;
    String fname;
    boolean isOrignalSound = false;
    Thread grabberThread;
    int progressTemp = 0;
    int prevProgress = 0;
    /**
     * From the "rotation" extra. A value of 90 mirrors each frame left to right before recording,
     * 180 mirrors it top to bottom, and 0 leaves it as decoded.
     */
    int rotationDeg = 0;
    
    @SuppressLint("WrongConstant")
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The finished notification at the end of onHandleIntent uses the same id, so it replaces
        // this progress notification.
        int NOTIFICATION_ID = 51016;
        
        // The service enters the foreground here, before the base class queues the intent, so the
        // long export runs as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            startMyOwnForeground();
        }
        else
        {
            
            
            Notification notification = new Notification(R.drawable.ic_launcher, "Video Editor", System.currentTimeMillis());
            Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
            PendingIntent pendingIntent = null;
            // From Android 12 every PendingIntent must state whether it is mutable, so
            // FLAG_MUTABLE is added there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }else{
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            
            startForeground(NOTIFICATION_ID, new Notification.Builder(this)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Video Editor")
                    .setContentText("Exporting Video...").getNotification());
        }
        
        // The base IntentService queues the intent and later hands it to onHandleIntent on its
        // worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    public ServiceVideoFlip()
    {
        super("ServiceVideoProcessing");
        // Static fields outlive an instance, so the progress counters and AppFlags.vidProcess are
        // cleared for each new service object.
        processingFrame = 0L;
        totalVideoTime = 0L;
        totalTime = 0L;
        serviceObj = this;
        progress = 0;
        AppFlags.vidProcess = 0;
        
    }
    
    /**
     * Runs the whole export on the worker thread: probe the source, choose the output size, set up
     * the recorder, run the frame loop fed by ImageGrabber, add audio, clean up and post the final
     * notification. Each main loop checks isVideoDeleteConversionProgress, so a cancel set
     * elsewhere skips the remaining work.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onHandleIntent(Intent intent)
    {
        
        // A SCREEN_DIM_WAKE_LOCK keeps the CPU running and the screen dimly lit during the export.
        // releaseResource lets it go.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:videoEditor");
        if (! wakeLock.isHeld())
        {
            wakeLock.acquire();
        }
        AppFlags.isVideoConversionProgress = true;
        AppFlags.isVideoDeleteConversionProgress = false;
        
        // Paths and options come from the start intent. A missing audioUri means no separate audio
        // file is mixed in.
        inputVideoFile = intent.getStringExtra("videoUri");
        inputAudioFile = intent.getStringExtra("audioUri");
        musicPosition = intent.getIntExtra("musicPosition", 0);
        rotationDeg = intent.getIntExtra("rotation", 0);
        isOrignalSound = intent.getBooleanExtra("isOrignalSound", false);
        OpenCVFrameConverter.ToIplImage converterToImage = new OpenCVFrameConverter.ToIplImage();
        AppFlags.strVidPath = inputVideoFile;
        // Multiplying by 1000 puts the bounds on JavaCV's microsecond timestamp scale. For
        // example, a min extra of 2000 becomes 2,000,000.
        min = intent.getLongExtra("min", 0) * 1000L;
        max = intent.getLongExtra("max", 0) * 1000L;
        
        
        // This short-lived grabber only learns the source frame size. It is stopped and released
        // before the real decoding starts.
        FFmpegFrameGrabber frameGrabberPre = new FFmpegFrameGrabber(inputVideoFile);
        try
        {
            frameGrabberPre.start();
            int count = 0;
            IplImage image;
            do
            {
                
                image = converterToImage.convert(frameGrabberPre.grab());
                
                // Audio packets convert to a null image, so grabbing continues until the first
                // video frame arrives. This gives the source width and height. The end of the
                // stream or an error ends this try, and eleven failed tries give up.
                while (image == null)
                {
                    try
                    {
                        Frame frame = frameGrabberPre.grab();
                        if (frame == null)
                        {
                            break;
                        }
                        image = converterToImage.convert(frame);
                    }
                    catch (Exception e)
                    {
                        break;
                    }
                }
                
                if (image != null)
                {
                    oldH = image.height();
                    oldW = image.width();
                    break;
                }
                count++;
                
            }
            while (count <= 10);
            
            try
            {
                frameGrabberPre.stop();
                frameGrabberPre.release();
            }
            catch (FrameGrabber.Exception e)
            {
                e.printStackTrace();
            }
            System.gc();
        }
        catch (FrameGrabber.Exception e)
        {
            e.printStackTrace();
            try
            {
                frameGrabberPre.release();
            }
            catch (FrameGrabber.Exception ex)
            {
            }
        }
        System.gc();
        // Scaling keeps the aspect ratio. A 1080x1920 portrait source gets newW 640 and newH
        // 640*1920/1080 = 1137 after integer division, and a 1920x1080 source becomes 1137x640.
        // Square sources, and sizes left at 0 when no frame was found, keep their size.
        newH = oldH;
        newW = oldW;
        if (oldH > oldW)
        {
            if (oldW >= 720)
            {
                newW = 640;
                int a = 640 * oldH;
                newH = a / oldW;
            }
        }
        else if (oldW > oldH)
        {
            
            if (oldH >= 720)
            {
                newH = 640;
                int a = 640 * oldW;
                newW = a / oldH;
            }
        }
        
        
        
        
        // The audio file is opened before prepareRecorder because the recorder takes its channel
        // count from soundGrabber.
        if (inputAudioFile != null)
        {
            prepareSoundGrabber();
        }
        prepareRecorder();
        // The constructor zeroed totalTime, so both statics hold max minus min here. For example,
        // min 2,000,000 and max 12,000,000 give 10,000,000 microseconds.
        totalVideoTime = totalTime += (max - min);
        
        try
        {
            MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
            // This repeats the rotation read done in prepareRecorder. If the key is missing,
            // parseShort throws and the earlier value stays.
            metaRetriver.setDataSource(inputVideoFile);
            String val = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            metaRetriver.release();
            orientation = Short.parseShort(val);
        }
        catch (Exception ex)
        {
        }
        
        // Frames are decoded on a separate thread and consumed here through the buffer
        iplBuffer = new IPLBuffer();
        grabberThread = new Thread(new ImageGrabber(iplBuffer));
        grabberThread.start();
        
        try
        {
            // The short pause gives the producer a head start. get() blocks on an empty queue in
            // any case.
            Thread.sleep(30);
        }
        catch (InterruptedException e)
        {
        }
        // Counts placeholder items received in a row. A real frame resets it to 0.
        int recoveryCount = 0;
        IplImageWithInfo img = null;
        // The loop index follows the source timestamp carried in sourcePosition, not a frame count. It
        // ends at max, on cancel, or after repeated empty items.
        for (long i = min; i < max && ! AppFlags.isVideoDeleteConversionProgress; )
        {
            try
            {
                // Each item waits 20 ms here, on top of the time spent decoding and encoding it.
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
            }
            try
            {
                try
                {
                    img = iplBuffer.get();
                    
                    if (img.iplImage == null)
                    {
                        ++recoveryCount;
                        
                        
                        
                        // A placeholder still moves i to the producer's source position, so the
                        // final one, whose position is max, ends the loop. Ten placeholders in a
                        // row end it early.
                        if (recoveryCount < 10)
                        {
                            i = img.sourcePosition;
                            
                        }
                        else
                        {
                            break;
                        }
                    }
                    else
                    {
                        
                        recoveryCount = 0;
                        i = img.sourcePosition;
                        // The recorder is placed at the frame's rebased time, so gaps between
                        // source frames keep their timing in the output.
                        recorder.setTimestamp(img.timeStamp);
                        IplImage cvRotateImage = null;
                        if (rotationDeg == 0)
                            cvRotateImage = img.iplImage;
                        else if (rotationDeg == 90)
                        {
                            // The flip is done in place on the queued image. Flip code 1 mirrors
                            // around the vertical axis and 0 around the horizontal axis.
                            opencv_core.cvFlip(img.iplImage, img.iplImage, 1);
                            cvRotateImage = img.iplImage;
                        }
                        else if (rotationDeg == 180)
                        {
                            opencv_core.cvFlip(img.iplImage, img.iplImage, 0);
                            cvRotateImage = img.iplImage;
                        }
                        
                        // The OpenCV image is wrapped back into a Frame for the recorder. The
                        // native image is released right after, so each queued image is freed once
                        // it has been written.
                        recorder.record(converterToImage.convert(cvRotateImage));
                        img.iplImage.release();
                        cvRotateImage.release();
                        processingFrame = img.timeStamp;
                        
                    }
                        
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    System.gc();
                    // An interrupted take is retried on the next pass with i unchanged.
                    continue;
                }
                catch (FrameRecorder.Exception e)
                {
                    // A failed record drops this frame after freeing its image. i has already
                    // moved to the frame's position, so the export continues with the next item.
                    if (img.iplImage != null)
                    {
                        img.iplImage.release();
                    }
                    e.printStackTrace();
                    System.gc();
                    continue;
                }
                // For example, processingFrame 2,500,000 of a 10,000,000 span gives 25.0.
                // Formatting with %.1f rounds, so 25.96 becomes 26. Where the locale writes a
                // decimal comma the parse fails, and the catch truncates to 25 instead.
                double percent = processingFrame * 100.0;
                
                percent = (percent / totalVideoTime);
                
                try
                {
                    percent = Double.parseDouble(String.format("%.1f", percent));
                }
                catch (Exception e)
                {
                    percent = (int) percent;
                    
                }
                
                // vidProcess 0 marks the video phase. The audio phase below sets it to 1.
                AppFlags.vidProcess = 0;
                progress = (int) percent;
                // AppFlags.progressVal is published only when the value does not go backwards.
                if (prevProgress <= progress)
                {
                    
                    AppFlags.progressVal = progress;
                    prevProgress = progress;
                    
                    
                }
                progressTemp++;
                // Every 50 items, while progress is still under 8, prevProgress is raised by one.
                // This publishes nothing by itself; it only raises the value the computed progress
                // must reach before progressVal is updated again.
                if (progressTemp == 50)
                {
                    if (prevProgress < 8 && progress < 8)
                    {
                        prevProgress = prevProgress + 1;
                        progress = prevProgress;
                        
                    }
                    progressTemp = 0;
                }
                
                
            }
            finally
            {
                // Zero counts as a multiple of ten, so a collection runs after every item while
                // progress is still 0.
                if (progress % 10 == 0)
                    System.gc();
            }
        }
        System.gc();
        try
        {
            // Source audio is copied only when requested and when the export was not cancelled.
            // Frames that carry an image are skipped, so only audio is written.
            if (isOrignalSound && ! AppFlags.isVideoDeleteConversionProgress)
            {
                long t = 0;
                FFmpegFrameGrabber originalSoundGrabber = new FFmpegFrameGrabber(inputVideoFile);
                try
                {
                    originalSoundGrabber.start();
                }
                catch (FrameGrabber.Exception e)
                {
                    e.printStackTrace();
                }
                if (min > 0)
                {
                    originalSoundGrabber.setTimestamp(min);
                }
                // t is the start position plus the recorder's timestamp, which is about the length
                // of video written, so the copied audio covers the same stretch. For example, min
                // 2 s plus 10 s of video stops reading near the 12 s mark.
                t = originalSoundGrabber.getTimestamp() + recorder.getTimestamp();
                long total = originalSoundGrabber.getLengthInTime();
                // prevProgress is cleared so the audio phase reports its own rising progress from
                // 0, on the same max-minus-min scale.
                prevProgress = 0;
                while (originalSoundGrabber.getTimestamp() <= t && originalSoundGrabber.getTimestamp() < total && ! AppFlags.isVideoDeleteConversionProgress)
                {
                    try
                    {
                        Frame frm = originalSoundGrabber.grabFrame();
                        // At the end of the stream grabFrame returns null and reading its image
                        // throws. The catch below turns that, like any other failure, into the end
                        // of copying.
                        if (frm.image == null)
                        {
                            recorder.record(frm);
                            
                            AppFlags.vidProcess = 1;
                            processingFrame = originalSoundGrabber.getTimestamp() - min;
                            double percent = processingFrame * 100.0 / totalVideoTime;
                            try
                            {
                                percent = Double.parseDouble(String.format("%.1f", percent));
                            }
                            catch (Exception exp)
                            {
                                percent = (int) percent;
                                
                            }
                            progress = (int) percent;
                            if (prevProgress <= progress)
                            {
                                
                                AppFlags.progressVal = progress;
                                prevProgress = progress;
                                
                            }
                            
                        }
                    }
                    catch (Exception exp)
                    {
                        break;
                    }
                }
                try
                {
                    originalSoundGrabber.stop();
                    originalSoundGrabber.release();
                }
                catch (FrameGrabber.Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        catch (Exception ex)
        {
        }
        
        try
        {
            // The separate audio file is laid under the video and looped from musicPosition as
            // many times as needed to cover the video's length.
            if (inputAudioFile != null)
            {
                
                boolean firstPass = true;
                long total = 0;
                long trackLength = 0, videoLength = 0;
                long curtime = 0;
                do
                {
                    
                    if (inputAudioFile != null)
                    {
                        try
                        {
                            // Each pass stops and reopens the audio grabber so the pass reads the
                            // track from its start. The first pass also replaces the grabber
                            // opened before prepareRecorder.
                            if (soundGrabber != null)
                            {
                                soundGrabber.stop();
                                soundGrabber.release();
                                soundGrabber = null;
                                System.gc();
                            }
                        }
                        catch (FrameGrabber.Exception e)
                        {
                            
                        }
                        prepareSoundGrabber();
                    }
                    
                    // musicPosition is multiplied by 1000 like min and max. Frames are read and
                    // discarded until the grabber passes that point, and more than ten null grabs
                    // in a row stop the skip. curtime ends where writing starts; with no
                    // musicPosition it stays 0.
                    if (musicPosition > 0)
                    {
                        curtime = 0;
                        int recover = 0;
                        while (musicPosition * 1000L > curtime)
                        {
                            
                            Frame frm = soundGrabber.grabFrame();
                            curtime = soundGrabber.getTimestamp();
                            if (frm != null)
                            {
                                recover = 0;
                            }
                            else
                            {
                                recover++;
                            }
                            if (recover > 10)
                            {
                                break;
                            }
                            
                        }
                        
                    }
                    
                    // These are set once on the first pass: trackLength from the audio file,
                    // and videoLength is the recorded video length that the audio must cover.
                    if (firstPass)
                    {
                        firstPass = false;
                        trackLength = soundGrabber.getLengthInTime();
                        videoLength = recorder.getTimestamp();
                    }
                    int recover = 0;
                    // A pass's written span is the grabber position minus curtime. Added to the
                    // total from earlier passes, it must stay within videoLength, and the pass
                    // also ends at the track's end. For example, 25 s of video, a 12 s track and a
                    // 2 s music position give passes of about 10, 10 and 5 s.
                    while ((soundGrabber.getTimestamp() + total - curtime) <= videoLength && soundGrabber.getTimestamp() < trackLength && ! AppFlags.isVideoDeleteConversionProgress)
                    {
                        try
                        {
                            Frame frm = soundGrabber.grabFrame();
                            
                            if (frm.image == null)
                            {
                                recorder.record(frm);
                                
                            }
                            
                        }
                        catch (FrameRecorder.Exception e)
                        {
                            // A recorder or grabber failure calls releaseResource, which stops the
                            // grabber and recorder and frees the wake lock, and then leaves this
                            // pass. Other exceptions are tolerated until a third one in the same
                            // pass.
                            e.printStackTrace();
                            releaseResource();
                            break;
                        }
                        catch (FrameGrabber.Exception e)
                        {
                            e.printStackTrace();
                            releaseResource();
                            break;
                        }
                        catch (Exception e)
                        {
                            recover++;
                            if (recover > 2)
                            {
                                break;
                            }
                        }
                        
                    }
                    // Adds this pass's written span, not counting the skipped lead-in, to the
                    // running total that ends the do-while. A cancel, or a pass that wrote
                    // nothing (music position at or past the track's end), ends it too.
                    total = total + (soundGrabber.getTimestamp() - curtime);
                    
                }
                
                while (total <= videoLength && soundGrabber.getTimestamp() > curtime && ! AppFlags.isVideoDeleteConversionProgress);
                
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        try
        {
            
            // On cancel, the partial output whose path prepareRecorder stored in AppFlags.strname
            // is removed from the media store and from disk.
            if (AppFlags.isVideoDeleteConversionProgress)
            {
                
                deleteFileFromSDCard(AppFlags.strname);
                
            }
        }
        catch (Exception ex)
        {
            
        }
        if (AppFlags.isVideoDeleteConversionProgress)
        {
            // Draining the queue frees the native images the producer left behind when the
            // consumer stopped early.
            iplBuffer.releaseQueue();
        }
        // Clearing the flag marks the export as finished for other screens. The scan below makes
        // the new file visible to media apps.
        AppFlags.isVideoConversionProgress = false;
        
        
        try
        {
            scanMediaCard();
        }
        catch (Exception ex)
        {
            
        }
        // The finished notification uses the same channel as the foreground notification and the
        // same id, so it replaces the progress notification. The status is read here, before
        // releaseResource clears the cancel flag.
        String CHANNEL_ONE_NAME = getString(R.string.app_name);
        
        int NOTIFICATION_ID = 51016;
        String CHANNEL_ONE_ID = "my_channel_01";
        String status = "Export Successful";
        if (AppFlags.isVideoDeleteConversionProgress)
            status = "Exporting video Cancel";
        
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ONE_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Video Editor")
                .setContentText(status);
        
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        
        notificationBuilder.setContentText(status).setProgress(0, 0, false);
        notificationBuilder.setAutoCancel(true);
        // Tapping the notification opens ActivityRotateFlipCreations with MainActivity as its
        // parent in the back stack.
        Intent intentReplay = new Intent(this, ActivityRotateFlipCreations.class);
        
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(
                this);
        
        stackBuilder.addParentStack(MainActivity.class);
        
        stackBuilder.addNextIntent(intentReplay);
        
        PendingIntent resultPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }
         
        notificationBuilder.setContentIntent(resultPendingIntent);
        
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        // STOP_FOREGROUND_DETACH keeps the finished notification on screen after the service
        // leaves the foreground.
        stopForeground(STOP_FOREGROUND_DETACH);
        // Stopping the recorder inside releaseResource completes the output file. It also frees
        // the wake lock and resets the AppFlags state.
        releaseResource();
        try
        {
            // This second scan runs after the recorder has been stopped, so the scanner sees the
            // file in its final form.
            scanMediaCard();
            
        }
        catch (Exception ex)
        {
            
        }
        
        
    }
    
    /**
     * Chooses the output path, probes the first video frame for the encoded size and starts an
     * MPEG-4 recorder. Any failure sets the cancel flag, so onHandleIntent skips its loops and
     * deletes the output.
     */
    private void prepareRecorder()
    {
        String outputpath;
        // Above Android 10 the folder is placed under the shared Movies directory; otherwise it
        // goes under the root of external storage.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
        {
            outputpath = (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/CE_VideoEditor");
        }
        else
        {
            outputpath = (Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor");
        }
        dir = new File(outputpath);
        if (! dir.exists())
            dir.mkdirs();
        
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
        {
            outputpath = (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/CE_VideoEditor/MyFlipVideo");
        }
        else
        {
            outputpath = (Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor/MyFlipVideo");
        }
        
        dir = new File(outputpath);
        if (! dir.exists())
            dir.mkdirs();
        
        // The file name carries the current time in milliseconds, giving each export a new file.
        // AppFlags.strname keeps the path so it can be deleted on cancel.
        outputVideoFile = dir.getAbsolutePath() + "/CE_Video_" + System.currentTimeMillis() + ".mp4";
        AppFlags.strname = outputVideoFile;
        
        try
        {
            // The rotation read here decides the recorder's frame shape below.
            MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
            metaRetriver.setDataSource(inputVideoFile);
            String val = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            metaRetriver.release();
            orientation = Short.parseShort(val);
        }
        catch (Exception ex)
        {
        }
        
        
        OpenCVFrameConverter.ToIplImage converterToImage = new OpenCVFrameConverter.ToIplImage();
        IplImage image = null;
        FFmpegFrameGrabber frameGrabberPre = new FFmpegFrameGrabber(inputVideoFile);
        
        try
        {
            frameGrabberPre.start();
            
            Frame frame = frameGrabberPre.grab();
            image = converterToImage.convert(frame);
            // The end of the stream leaves image null, and the catch below takes the failure.
            while (image == null && frame != null)
            {
                frame = frameGrabberPre.grab();
                image = converterToImage.convert(frame);
            }
            
            if (image != null)
            {
                // The probed frame is scaled the same way ImageGrabber scales every frame, so
                // imageWidth and imageHeight match the frames it produces.
                if (oldH != newH || oldW != newW)
                {
                    IplImage rz = IplImage.create(newW, newH,
                            image.depth(), image.nChannels());
                    opencv_imgproc.cvResize(image, rz);
                    image = rz;
                }
            }
            
            imageWidth = image.width();
            imageHeight = image.height();
            
            // For 0 and 180, ImageGrabber's frames keep their source shape; for other orientations
            // they are transposed, so width and height swap. For example, a 1920x1080 source
            // scaled to 1137x640 with rotation 90 is recorded at 640x1137.
            if (orientation == 0 || orientation == 180)
            {
                if (inputAudioFile == null)
                {
                    // The audio channel count comes from the source video when no audio file is
                    // given. Otherwise it comes from soundGrabber, which must already be started.
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, frameGrabberPre.getAudioChannels());
                }
                else
                {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, soundGrabber.getAudioChannels());
                }
                
                
            }
            else
            {
                if (inputAudioFile == null)
                {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, frameGrabberPre.getAudioChannels());
                }
                else
                {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, soundGrabber.getAudioChannels());
                }
                
                
            }
            FFmpegLogCallback.set();
            // Video is encoded as MPEG-4 Part 2 at 3 Mbit/s. The frame rate is read from
            // AppFlags.frameValue, which releaseResource resets to 24 after each export.
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(3000000);
            recorder.setFrameRate((int) AppFlags.frameValue);
            recorder.start();
            
            
        }
        catch (FrameRecorder.Exception e)
        {
            // Without a started recorder the export takes the cancel path: its loops stop, the
            // partial output is deleted and the notification does not claim success.
            AppFlags.isVideoDeleteConversionProgress = true;
            e.printStackTrace();
        }
        catch (Exception e)
        {
            AppFlags.isVideoDeleteConversionProgress = true;
            e.printStackTrace();
        }
        finally
        {
            // The probe grabber is closed in every case; only the recorder stays open for
            // onHandleIntent.
            try
            {
                frameGrabberPre.stop();
                frameGrabberPre.release();
            }
            catch (FrameGrabber.Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Opens the grabber that the producer thread decodes from. A failed start is only logged.
     */
    private void prepareImageGrabber()
    {
        try
        {
            imageGrabber = new FFmpegFrameGrabber(inputVideoFile);
            imageGrabber.start();
        }
        catch (FrameGrabber.Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Frees what one export holds and resets the shared AppFlags state, including the cancel flag,
     * vidProcess and a frameValue of 24, so the next export starts from defaults.
     */
    private void releaseResource()
    {
        try
        {
            if (wakeLock.isHeld())
            {
                wakeLock.release();
            }
            if (inputAudioFile != null && soundGrabber != null)
            {
                soundGrabber.stop();
                soundGrabber.release();
                
            }
            
            System.gc();
            try
            {
                // The recorder is still null if prepareRecorder failed before creating it.
                if (recorder != null)
                {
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
        AppFlags.isVideoConversionProgress = false;
        AppFlags.isVideoDeleteConversionProgress = false;
        AppFlags.frameValue = 24;
        AppFlags.vidProcess = 0;
        
    }
    
    private void scanMediaCard()
    {
        try
        {
            
            // Asks the media scanner to index the output so gallery apps can list it. When the
            // scan completes, the in-progress flag is cleared again.
            MediaScannerConnection.scanFile(this.getApplicationContext(), new String[]{outputVideoFile}, null, new MediaScannerConnection.OnScanCompletedListener()
            {
                public void onScanCompleted(String path, Uri uri)
                {
                    
                    AppFlags.isVideoConversionProgress = false;
                    
                }
            });
        }
        catch (Exception ex)
        {
            
        }
    }
    
    private void prepareSoundGrabber()
    {
        
        try
        {
            // Opens the audio file at its start. A failed start is only logged, and soundGrabber
            // stays set but not started.
            soundGrabber = new FFmpegFrameGrabber(inputAudioFile);
            soundGrabber.start();
            
        }
        catch (FrameGrabber.Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Producer run on grabberThread. It decodes from min to max, scales and turns each video frame
     * and puts it into the shared buffer, blocking while the buffer is full.
     */
    private class ImageGrabber implements Runnable
    {
        IPLBuffer iplBuffer;
        
        public ImageGrabber(IPLBuffer iplBuffer)
        {
            this.iplBuffer = iplBuffer;
        }
        
        
        public void run()
        {
            OpenCVFrameConverter.ToIplImage converterToImage = new OpenCVFrameConverter.ToIplImage();
            
            // The grabber is opened on this thread before the seek to min, which puts decoding at
            // the trim start.
            prepareImageGrabber();
            try
            {
                Thread.sleep(40);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            try
            {
                if (min > 0)
                {
                    imageGrabber.setTimestamp(min);
                }
            }
            catch (Exception ex)
            {
            }
            IplImage frameImage = null;
            IplImage rz = null;
            
            // The local copy of min is used to rebase timestamps. total tracks the source position
            // and starts at min, so the loop test holds until the first frame has been read.
            long min = ServiceVideoFlip.this.min;
            long total = min;
            
            int recover = 0;
            
            for (; total < max && ! AppFlags.isVideoDeleteConversionProgress; )
            {
                try
                {
                    
                    Frame frm = null;
                    try
                    {
                        
                        // A failed grab is tried once more. A second failure goes to the
                        // FrameGrabber.Exception catch below and ends the loop.
                        frm = imageGrabber.grab();
                        
                    }
                    catch (FrameGrabber.Exception e)
                    {
                        frm = imageGrabber.grab();
                        
                    }
                    // Frames with audio channels are audio; they are skipped without counting as
                    // failures, and only video frames are converted.
                    if (frm != null && frm.audioChannels < 1)
                    {
                        frameImage = converterToImage.convert(frm);
                        // A new rz is created for each scaled frame and released once its turned
                        // copy has been queued.
                        if (frameImage != null && (oldH != newH || oldW != newW))
                        {
                            rz = IplImage.create(newW, newH,
                                    frameImage.depth(), frameImage.nChannels());
                            opencv_imgproc.cvResize(frameImage, rz);
                            frameImage = rz;
                        }
                        total = imageGrabber.getTimestamp();
                        
                        
                        if (frameImage == null)
                        {
                            recover++;
                            
                            
                            // Placeholder items keep the consumer moving. Their sourcePosition is the
                            // current source timestamp.
                            iplBuffer.put(new IplImageWithInfo(null, 0, total));
                            if (recover >= 10)
                            {
                                break;
                            }
                        }
                        else
                        {
                            recover = 0;
                            IplImage rotatedImg = null;
                            
                            try
                            {
                                // The turned image has width and height swapped. If the allocation
                                // runs out of memory, one collection and one retry follow.
                                rotatedImg = IplImage.create(frameImage.height(), frameImage.width(),
                                        frameImage.depth(), frameImage.nChannels());
                            }
                            catch (OutOfMemoryError ex)
                            {
                                System.gc();
                                rotatedImg = IplImage.create(frameImage.height(), frameImage.width(),
                                        frameImage.depth(), frameImage.nChannels());
                            }
                            // Transposing and then mirroring turns the frame a quarter turn. Flip
                            // code 1 gives a clockwise turn, used for 90, and flip code 0 a
                            // counterclockwise turn, used for 270.
                            opencv_core.cvTranspose(frameImage, rotatedImg);
                            if (orientation == 270)
                                opencv_core.cvFlip(rotatedImg, rotatedImg, 0);
                            else
                                opencv_core.cvFlip(rotatedImg, rotatedImg, 1);
                            if (orientation != 0 && orientation != 180)
                            {
                                // The output time is the source position minus min, clamped at 0
                                // so no frame gets a negative time.
                                iplBuffer.put(new IplImageWithInfo(rotatedImg, total - min < 0 ? 0 : total - min, total));
                                if (rz != null)
                                {
                                    try
                                    {
                                        rz.release();
                                    }
                                    catch (Exception ex)
                                    {
                                    }
                                }
                                
                            }
                            else
                            {
                                
                                // For 0 and 180 a second quarter turn follows. For 0 it is
                                // counterclockwise, cancelling the first turn and leaving the
                                // frame as decoded; for 180 it is clockwise, giving a half turn.
                                // The intermediate image is released once the result has been
                                // queued.
                                IplImage twiceRotatedImg = IplImage.create(rotatedImg.height(), rotatedImg.width(),
                                        rotatedImg.depth(), rotatedImg.nChannels());
                                opencv_core.cvTranspose(rotatedImg, twiceRotatedImg);
                                if (orientation == 180)
                                    opencv_core.cvFlip(twiceRotatedImg, twiceRotatedImg, 1);
                                else
                                    opencv_core.cvFlip(twiceRotatedImg, twiceRotatedImg, 0);
                                
                                iplBuffer.put(new IplImageWithInfo(twiceRotatedImg, total - min < 0 ? 0 : total - min, total));
                                rotatedImg.release();
                                if (rz != null)
                                {
                                    try
                                    {
                                        rz.release();
                                    }
                                    catch (Exception ex)
                                    {
                                    }
                                }
                                
                            }
                            recover = 0;
                            
                        }
                        
                    }
                    else
                    {
                        // A null grab, as at the end of the stream, queues a placeholder at the
                        // last position. recover counts these together with null images, and ten
                        // in a row end decoding.
                        if (frm == null)
                        {
                            recover++;
                            iplBuffer.put(new IplImageWithInfo(null, 0, total));
                            if (recover >= 10)
                            {
                                break;
                            }
                        }
                    }
                }
                catch (InterruptedException e)
                {
                    // An interrupted put is logged, that item is dropped, and the loop continues
                    // with the next grab.
                    e.printStackTrace();
                }
                catch (FrameGrabber.Exception e)
                {
                    // The service thread stops the recorder itself once the placeholder below ends
                    // its loop.
                    e.printStackTrace();
                    break;
                }
            }
            try
            {
                // However this loop ended, a placeholder whose sourcePosition is max ends the
                // consumer's loop, so it never waits on an empty queue.
                iplBuffer.put(new IplImageWithInfo(null, 0, max));
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            
            try
            {
                // The grabber is closed after the final placeholder has been queued, so the
                // consumer can finish while this thread tidies up.
                imageGrabber.stop();
                imageGrabber.release();
            }
            catch (FrameGrabber.Exception e)
            {
                e.printStackTrace();
            }
            System.gc();
        }
    }
    
    /**
     * Queue item: a frame, or null as a placeholder. timeStamp is the output time, rebased to the
     * trim start. sourcePosition is the source position that drives the consumer loop.
     */
    private class IplImageWithInfo
    {
        IplImage iplImage;
        long timeStamp = 0, sourcePosition = 0;
        
        public IplImageWithInfo(IplImage iplImage, long timeStamp, long sourcePosition)
        {
            this.iplImage = iplImage;
            this.timeStamp = timeStamp;
            this.sourcePosition = sourcePosition;
        }
    }
    
    
    /**
     * Bounded hand-off between ImageGrabber and the service thread. With room for 12 items, put
     * blocks the producer when the consumer falls behind, which caps how many decoded native
     * images wait in the queue.
     */
    private class IPLBuffer
    {
        private static final int BUFFER_SIZE = 12;
        private ArrayBlockingQueue<IplImageWithInfo> queue;
        
        public IPLBuffer()
        {
            this.queue = new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);
        }
        
        public void put(IplImageWithInfo item) throws InterruptedException
        {
            queue.put(item);
            
        }
        
        public IplImageWithInfo get() throws InterruptedException
        {
            return queue.take();
        }
        
        public void releaseQueue()
        {
            ArrayBlockingQueue<IplImageWithInfo> l_queue = queue;
            // Only the count present at the start is taken; items queued after the size is read
            // stay in the queue.
            int sz = l_queue.size();
            for (short i = 0; i < sz; i++)
            {
                try
                {
                    
                    IplImageWithInfo img = l_queue.take();
                    if (img.iplImage != null)
                    {
                        img.iplImage.release();
                    }
                    
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    public static void serviceClose()
    {
        // Stops the most recently constructed instance through serviceObj, which stays null until
        // the service has been created once.
        serviceObj.stopSelf();
    }
    
    
    //SDCard Function
    private void deleteFileFromSDCard(final String filePath)
    {
        
        // The media store row whose DATA column equals the path is removed first, then the file
        // itself. The path is then scanned on a new thread so the media store catches up.
        getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{filePath});
        File file = new File(filePath);
        if (file.exists())
        {
            file.delete();
        }
        final Thread mediaScan = new Thread(new Runnable()
        {
            
            public void run()
            {
                MediaScannerConnection.scanFile(ServiceVideoFlip.this.getApplicationContext(), new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener()
                {
                    public void onScanCompleted(String path, Uri uri)
                    {
                        
                    }
                });
            }
        });
        mediaScan.start();
        
    }
    
    /**
     * Creates the high-importance channel that the finished notification also uses, then enters
     * the foreground with an ongoing notification that opens ActivityProgressShow. Where a builder
     * setter is called twice, the later call is the one in effect.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground()
    {
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String channelName = getString(R.string.app_name);
        
        NotificationChannel chan = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                channelName,
                NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
        PendingIntent pendingIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
           pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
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
        // From Android 14, startForeground must name a foreground service type; here it is the
        // special-use type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(51016, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        }
        else {
            startForeground(51016, notification);
        }
    }
    
    
    
    
}
