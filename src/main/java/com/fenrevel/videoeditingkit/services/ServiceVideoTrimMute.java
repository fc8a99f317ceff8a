/*
 * Exports a trimmed copy of a video, either silent or with its original sound, from an
 * IntentService running in the foreground. onHandleIntent probes the source size, prepareRecorder
 * opens an MP4 recorder, then a background ImageGrabber thread decodes, scales and rotates frames
 * between min and max and hands them through the 12-slot IPLBuffer to the worker thread, which
 * records them. When the original sound is kept, a second pass copies the audio frames for the
 * same span. Progress and cancellation go through static fields in AppFlags, and a final
 * notification replaces the foreground one.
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
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.fenrevel.videoeditingkit.MainActivity;
import com.fenrevel.videoeditingkit.R;
import com.fenrevel.videoeditingkit.mycreations.trimmute.ActivityTrimMuteCreations;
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
 * Per-export state lives in instance fields shared by the worker thread and the ImageGrabber
 * thread: the trim bounds, the source and target sizes, the orientation, the recorder and the
 * progress counters. Progress is also mirrored into static fields so code outside the instance can
 * read it while an export runs.
 */
@SuppressLint("InvalidWakeLockTag")
public class ServiceVideoTrimMute extends IntentService 
{
	IPLBuffer iplBuffer;
	public static ServiceVideoTrimMute serviceObj;
	/**
	 * Timestamp, relative to min, of the last frame recorded; during the audio pass it tracks the
	 * audio position instead.
	 */
	public static long processingFrame=0;
	static long totalVideoTime=0,totalTime=0;
	String fname;
	static int progressPercent=0;
	public FFmpegFrameRecorder recorder;
	public FFmpegFrameGrabber imageGrabber;
	String inputVideoFile,outputVideoFile;
	PowerManager.WakeLock wakeLock;
	File dir;
	/**
	 * Trim bounds; onHandleIntent multiplies the intent values by 1000 so they match the
	 * microsecond timestamps JavaCV grabbers and recorders use.
	 */
	long min=0,max=0;
	Thread grabberThread;
	int musicPosition=0;
	Handler handler = new Handler();
	int imageHeight,imageWidth;
	/**
	 * Source size learned from the probe and the size frames are scaled to; when they differ, each
	 * frame is resized before rotation.
	 */
	int oldH=0,oldW=0,newH=0,newW=0;
	/**
	 * Rotation in degrees from the video metadata; a missing or non-numeric value makes parseShort
	 * throw, and the empty catch leaves the field unchanged.
	 */
	int orientation;
	boolean isOrignalSound=false;
	/**
	 * The progress statics are reset for each new instance. serviceObj always refers to the most
	 * recently created instance, and serviceClose stops that one.
	 */
	public ServiceVideoTrimMute()
	{
		super("ServiceVideoProcessing");
		processingFrame=0;
		totalVideoTime=0;
		totalTime=0;
		serviceObj=this;
		progressPercent=0;
		AppFlags.vidProcess=	0;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// From Android 8 the notification needs a channel, so that path is in
		// startMyOwnForeground; older releases build it here.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
		{
			startMyOwnForeground();
		}else
		{
			Notification noti = new Notification(R.drawable.ic_launcher, "Video Editor", System.currentTimeMillis());
			Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
			PendingIntent pIntent=null;
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S)
			{
				pIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			}else
			{
				pIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			Notification notification = new Notification.Builder(this)
					.setContentIntent(pIntent)
					.setSmallIcon(R.mipmap.ic_launcher)
					.setContentTitle("Video Editor")
					.setContentText("Exporting Video...").getNotification();
			// The completion notification later reuses the id 51016, so it takes the place of this
			// one.
			startForeground(51016, notification);
		}
		// IntentService queues the intent and later passes it to onHandleIntent on its single
		// worker thread, one intent at a time.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{	
		// A screen-dim wake lock keeps the device awake for the whole export; releaseResource lets
		// it go at the end.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:videoEditor");
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		// Setting isVideoDeleteConversionProgress to true from elsewhere cancels the export, since
		// each loop below checks it.
		AppFlags.isVideoConversionProgress=true;
		AppFlags.isVideoDeleteConversionProgress=false;
		// Each queued export measures its own progress from zero.
		totalTime=0;
		prevProgress=0;
		inputVideoFile = intent.getStringExtra("videoUri");
		isOrignalSound = intent.getBooleanExtra("isOrignalSound",false);
		OpenCVFrameConverter.ToIplImage grabberConverter = new OpenCVFrameConverter.ToIplImage();
		AppFlags.strVidPath=inputVideoFile;
		min = intent.getLongExtra("min",0);
		max = intent.getLongExtra("max",0);
		// Example: min 2000 and max 12000 become 2,000,000 and 12,000,000.
		min=min*1000;
		max=max*1000;
		// Read the first decodable frame to learn the source size
		try {
			FFmpegFrameGrabber probeGrabber = new FFmpegFrameGrabber(inputVideoFile);
			probeGrabber.start();
			int count=0;
			// This reads frames until one converts to an image, only to learn the source height
			// and width. The end of the stream, or more than 10 grab errors, ends the search. The
			// grabber is then closed.
			do{
				Frame frame = probeGrabber.grab();
				IplImage image = grabberConverter.convert(frame);
				while(image==null && frame!=null && count<=10)
				{
					try
					{
						image = grabberConverter.convert(frame = probeGrabber.grab());
					}catch(Exception e)
					{
						count++;
					}
				}
				if(image!=null)
				{
					oldH=image.height();
					oldW=image.width();
					break;
				}
				count++;
			}while(count<=10);
			try {
				probeGrabber.stop();
				probeGrabber.release();
			} catch (FrameGrabber.Exception e) {
				e.printStackTrace();
			}
			System.gc();
		} catch (FrameGrabber.Exception e1) {
			e1.printStackTrace();
		}
		System.gc();
		// Scale down so that the shorter side is at most 720
		int newHeight=oldH;
		int newWidth=oldW;
		if(oldH>oldW)
			if(oldW>=720)
			{
				newWidth=720;
				newHeight=(oldH*newWidth)/oldW;
			}
		if(oldW>oldH)
			if(oldH>=720)
			{
				newHeight=720;
				newWidth=(oldW*newHeight)/oldH;
			}
		newH=newHeight;
		newW=newWidth;
		// prepareRecorder reads newW and newH, so it runs only after they are set.
		prepareRecorder();
		// totalTime was reset at the start, so this is max minus min; for the example trim that is
		// 10,000,000, the divisor for every progress value below.
		totalVideoTime=totalTime+=(max-min);
		try {
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			mmr.setDataSource(inputVideoFile);
			String rotation=mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			mmr.release();
			orientation=Short.parseShort(rotation);
		}catch (Exception e)
		{

		}
		IplImageWithInfo tempImage=null;
		// The grabber thread fills the buffer while this thread drains it; put blocks once 12
		// entries wait, so decoding runs at most 12 frames ahead of recording.
		iplBuffer = new IPLBuffer();
		grabberThread= new Thread(new ImageGrabber(iplBuffer));
		grabberThread.start();
		try {
			Thread.sleep(30);
		} catch (InterruptedException e) {
		}
		int nullImageCount = 0;
		long sourcePosition=min;
		// The loop ends when an entry's source position reaches max, after 10 empty entries in a
		// row, or on cancel.
		while(sourcePosition<max && !AppFlags.isVideoDeleteConversionProgress){
			try {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				try {
					tempImage = iplBuffer.get();
					// An empty entry still advances sourcePosition, so empty entries near max can
					// end the loop.
					if(tempImage.iplImage == null){
						nullImageCount++;
						sourcePosition=tempImage.sourcePosition;
						if(nullImageCount >= 10){break;}
					}else nullImageCount = 0;
					if(tempImage.iplImage != null){
						sourcePosition=tempImage.sourcePosition;
						// The recorder gets the offset from min, so the output starts at zero.
						// Example: a frame at source position 5,000,000 with min 2,000,000 is
						// stamped 3,000,000.
						recorder.setTimestamp(tempImage.timeStamp);
						Frame frame=grabberConverter.convert(tempImage.iplImage);
                        recorder.record(frame);
						// The recorder has taken the frame, so the image the grabber thread
						// allocated is released here.
						tempImage.iplImage.release();
						processingFrame=tempImage.timeStamp;
					}
					// Example: 3,000,000 of 10,000,000 gives 30.0, rounded to one decimal by
					// String.format. Where the locale writes a comma as the decimal separator,
					// parsing fails and the catch truncates instead.
					double prog=(100*(double)processingFrame)/totalVideoTime;
					try
					{
						prog = Double.parseDouble(String.format("%.1f",prog));
					}catch(Exception e)
					{
						prog=(int)(prog);
					}
					AppFlags.vidProcess=	0;
					progressPercent=(int)(prog);
					// prevProgress keeps the published value from going backwards.
					if(prevProgress<=progressPercent)
					{
						AppFlags.progressVal=progressPercent;
						prevProgress=progressPercent;
					}
					// Nudge the early progress forward every 50 frames
					progressTemp++;
					if(progressTemp==50)
					{
						if(prevProgress<8&&progressPercent<8)
							progressPercent=++prevProgress;
						progressTemp=0;
					}
				} catch (FrameRecorder.Exception e) {
					// A failed record still frees the frame's image, and the loop goes on with the
					// next entry.
					if(tempImage.iplImage != null) tempImage.iplImage.release();
					e.printStackTrace();
					System.gc();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				System.gc();
			} finally {
				// Runs after every pass whose percentage is a multiple of 10, including every pass
				// while it is still 0.
				if(progressPercent % 10 == 0) System.gc();
			}
		}
		System.gc();

		try {

			// The audio pass reopens the source, since the frame loop only handled image frames;
			// it is skipped for a mute export and after a cancel.
			if(isOrignalSound && !AppFlags.isVideoDeleteConversionProgress){
				FFmpegFrameGrabber grabber=new FFmpegFrameGrabber(inputVideoFile);
				try {
					grabber.start();
				} catch (FrameGrabber.Exception e1) {
					e1.printStackTrace();
				}
				try{
					if(min>0) grabber.setTimestamp(min);
				}catch(FrameGrabber.Exception e){}

				// The end is the seek position plus the recorded video length, so the audio covers
				// the same span as the video. Example: a seek to 2,000,000 and a recorder at
				// 10,000,000 give 12,000,000.
				long audioEndTime =  recorder.getTimestamp() + grabber.getTimestamp();
				long audioLenghth = grabber.getLengthInTime();
				// prevProgress restarts at 0 so the audio pass can publish its own low values.
				prevProgress=0;
				while (grabber.getTimestamp() <= audioEndTime && grabber.getTimestamp() < audioLenghth && !AppFlags.isVideoDeleteConversionProgress){
					try {
						Frame frame = grabber.grabFrame();
						// Only frames without an image, the audio ones, are recorded; video frames
						// are skipped.
						if (frame.image == null){
							recorder.record(frame);
							AppFlags.vidProcess=	1;
							// vidProcess marks the phase: 0 during the video pass, 1 while audio
							// is copied.
							double prog=(100*(double)(grabber.getTimestamp()-min))/totalVideoTime;
							AppFlags.vidProcess=	1;
							processingFrame=(grabber.getTimestamp()-min);
							try
							{
								prog = Double.parseDouble(String.format("%.1f",prog));
							}catch(Exception e)
							{
								prog=(int)(prog);
							}
							progressPercent=(int)(prog);
							  if(prevProgress<=progressPercent)
	                            {
								AppFlags.progressVal=progressPercent;
								prevProgress=progressPercent;
							}
						}
					} catch (Exception e) {
						// A null frame at the end of the stream makes frame.image throw, so this
						// catch also ends the loop at end of input.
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

		} catch (Exception e) {		}
		// On cancel the partly written output at AppFlags.strname is removed, and any frames still
		// queued are freed.
		try {
			if (AppFlags.isVideoDeleteConversionProgress)
				deleteFileFromSDCard(AppFlags.strname);
		} catch (Exception e) {		}
        if(AppFlags.isVideoDeleteConversionProgress)
        	iplBuffer.releaseQueue();
		AppFlags.isVideoConversionProgress=false;
		try{
			scanMediaCard();
		}catch(Exception e)
		{
			
		}
		String appName=getString(R.string.app_name);
		String msg="Export Successful";
		if(AppFlags.isVideoDeleteConversionProgress)
			msg="Exporting video Cancel";
		String CHANNEL_ID = "my_channel_01";
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Video Editor")
				.setContentText(msg);
		NotificationManager mNotifyMgr =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
		{
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, appName, importance);
			mNotifyMgr.createNotificationChannel(mChannel);
		}
		// setProgress(0, 0, false) removes the progress bar from the notification.
		mBuilder.setContentText(msg)
				.setProgress(0, 0, false);
		mBuilder.setAutoCancel(true);
		Intent resultIntent = new Intent(ServiceVideoTrimMute.this, ActivityTrimMuteCreations.class);

		// addParentStack adds the declared parent chain of MainActivity, and the creations screen
		// goes on top.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(MainActivity.class);

		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent=null;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S)
		{
			resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		}else
		{
			resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);

		}
		mBuilder.setContentIntent(resultPendingIntent);
		// Same id as the foreground notification, so this one replaces it; STOP_FOREGROUND_DETACH
		// leaves it showing after the service leaves the foreground.
		mNotifyMgr.notify(51016, mBuilder.build());
		stopForeground(STOP_FOREGROUND_DETACH);
		// Stopping the recorder in releaseResource completes the MP4 file, so the scan after it
		// runs on the finished file.
		releaseResource();
		try{
			scanMediaCard();
		}catch(Exception e)
		{

		}
		return;
	}


	private void prepareRecorder()
	{
		String directory;
		// Above Android 10 the folder is under the public Movies directory; otherwise it is at the
		// root of external storage.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.Q)
			directory=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath()+"/CE_VideoEditor";
		else
			directory=Environment.getExternalStorageDirectory().getAbsolutePath()+"/CE_VideoEditor";

		dir = new File(directory);
		if(!dir.exists()) dir.mkdirs();
		// Mute and trim exports go to separate subfolders, and the millisecond clock in the file
		// name gives each export its own name.
		if(!isOrignalSound)
		{
			if(Build.VERSION.SDK_INT>Build.VERSION_CODES.Q)
				directory=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath()+"/CE_VideoEditor/MyMuteVideo";
			else
				directory=Environment.getExternalStorageDirectory().getAbsolutePath()+"/CE_VideoEditor/MyMuteVideo";
			dir = new File(directory);
			if(!dir.exists()) dir.mkdirs();
		}else
		{
			if(Build.VERSION.SDK_INT>Build.VERSION_CODES.Q)
				directory=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath()+"/CE_VideoEditor/MyTrimVideo";
			else
				directory=Environment.getExternalStorageDirectory().getAbsolutePath()+"/CE_VideoEditor/MyTrimVideo";
			dir = new File(directory);
			if(!dir.exists()) dir.mkdirs();
		}
		outputVideoFile = dir.getAbsolutePath()+"/CE_Video_"+ System.currentTimeMillis() +".mp4";
		// onHandleIntent deletes the file at AppFlags.strname when the export is cancelled.
		AppFlags.strname=outputVideoFile;
		FFmpegFrameGrabber probeGrabber = null;
		try {
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			mmr.setDataSource(inputVideoFile);
			String rotation=mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			mmr.release();
			orientation=Short.parseShort(rotation);
		}catch (Exception e)
		{

		}
		try {
			OpenCVFrameConverter.ToIplImage grabberConverter = new OpenCVFrameConverter.ToIplImage();
			probeGrabber = new FFmpegFrameGrabber(inputVideoFile);
			probeGrabber.start();
			Frame frame = probeGrabber.grab();
			IplImage image = grabberConverter.convert(frame);
			// Unlike the probe in onHandleIntent, this loop has no error limit; a null frame ends
			// it.
			while(image==null && frame!=null)
			{
				image = grabberConverter.convert(frame = probeGrabber.grab());
			}
			// The first image is resized the same way the grabber thread resizes every frame, so
			// the recorder size matches what will be recorded.
			if(image!=null && (oldH!=newH || oldW!=newW))
			{
				IplImage resizedImage = IplImage.create(newW, newH, image.depth(), image.nChannels());
				opencv_imgproc.cvResize(image, resizedImage);
				image=resizedImage;
			}
			// With no image, image.width() throws, and the generic catch below marks the export
			// cancelled.
			imageWidth = image.width();
			imageHeight = image.height();
			// Rotated sources are recorded with width and height swapped
			if(orientation==0||orientation==180)
			{
				// Audio channels are declared only when the original sound is kept, which is what
				// leaves a mute export silent.
				if(isOrignalSound)
					recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth , imageHeight,probeGrabber.getAudioChannels());
				else
					recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth , imageHeight);
			}else
			{
				if(isOrignalSound)
					recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight,imageWidth,probeGrabber.getAudioChannels());
				else
					recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight,imageWidth);
			}
			FFmpegLogCallback.set();
			// MPEG-4 video at 3,000,000 bits per second, at the frame rate in AppFlags.frameValue,
			// which releaseResource resets to 24.
			recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
			recorder.setFormat("mp4");
			recorder.setVideoBitrate(3000000);
			int frameValue=(int)AppFlags.frameValue;
			recorder.setFrameRate(frameValue);
			recorder.start();
		} catch (FrameRecorder.Exception e) {
			e.printStackTrace();
			// Without a started recorder the export takes the cancel path.
			AppFlags.isVideoDeleteConversionProgress=true;
		} catch (Exception e) {
			e.printStackTrace();
			AppFlags.isVideoDeleteConversionProgress=true;
		}
		finally
		{
			try {
				probeGrabber.stop();
				probeGrabber.release();
			} catch (FrameGrabber.Exception e2) {
				e2.printStackTrace();
			}
		}
	}   //end of perpare recorder

	/**
	 * The listener clears isVideoConversionProgress from the scanner's callback once the scan
	 * completes.
	 */
	private void scanMediaCard()
	{
		try
		{
			MediaScannerConnection.scanFile(this.getApplicationContext(),new String[] {outputVideoFile}, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
							AppFlags.isVideoConversionProgress=false;
				 	}
			});
		}catch(Exception e)
		{

		}
	}

	/**
	 * Called from ImageGrabber.run, so the grabber is opened on that thread; a failure is only
	 * printed.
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
	 * Stopping the recorder writes out the end of the MP4 file, so this comes after both passes.
	 * The flags are then reset so the next export starts from defaults.
	 */
	private void releaseResource()
	{
		try {
			if(wakeLock.isHeld())
				wakeLock.release();
			System.gc();
				try {
					if (recorder != null){
						recorder.stop();
						recorder.release();
					}
				} catch (FrameRecorder.Exception e) {
				}
		} catch (Exception e) {
		}
		AppFlags.isVideoConversionProgress=false;
		AppFlags.isVideoDeleteConversionProgress=false;
        AppFlags.frameValue=24;
        AppFlags.vidProcess=	0;

	}

	/**
	 * Stops the instance last constructed; serviceObj is set only in the constructor, so this
	 * needs the service to have been created.
	 */
	public static void serviceClose()
	{
		serviceObj.stopSelf();
	}

	private void deleteFileFromSDCard(final String filePath)
	{
		// Removes any MediaStore row whose DATA column equals the path, then the file itself; the
		// scan on a separate thread lets the media store register that the file is gone.
		getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,MediaStore.Video.Media.DATA + "=?", new String[] { filePath });
		File file = new File(filePath);
		if (file.exists())
		{
			file.delete();
		}
		new Thread(new Runnable() {

			@Override
			public void run()
			{
				MediaScannerConnection.scanFile(getApplicationContext(), new String[] { filePath }, null, new MediaScannerConnection.OnScanCompletedListener()
				{
					@Override
					public void onScanCompleted(String path, Uri uri) {
					}
				});
			}
		}).start();
	}
	/**
	 * Creates the high-importance channel my_channel_01, also used for the completion
	 * notification, then goes foreground. From Android 14 a foreground service type must be given,
	 * here the special-use type.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	private void startMyOwnForeground(){
		String NOTIFICATION_CHANNEL_ID = "my_channel_01";
		String channelName = getString(R.string.app_name);
		NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
		chan.setLightColor(Color.BLUE);
		chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(chan);
		Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
		PendingIntent pendingIntent=null;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S)
		{
			pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		}else
		{
			pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		Notification.Builder notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
		Notification notification = notificationBuilder.setContentIntent(pendingIntent)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle("Video Editor")
				.setContentText("Exporting Video...")
				.setOngoing(true).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Video Editor")
				.setPriority(Notification.PRIORITY_MIN)
				.setCategory(Notification.CATEGORY_SERVICE)
				.build();
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			startForeground(51016, notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
		else
			startForeground(51016, notification);
	}

	/**
	 * Shared by both passes in onHandleIntent: prevProgress holds the last published percentage
	 * and progressTemp counts passes for the early nudge.
	 */
	int progressTemp=0,prevProgress=0;

	/**
	 * Producer side of the buffer: decodes, resizes and rotates video frames between min and max
	 * for onHandleIntent to record.
	 */
	private class ImageGrabber implements Runnable
	{
		IPLBuffer iplBuffer;

		public ImageGrabber(IPLBuffer iplBuffer)
		{
			this.iplBuffer = iplBuffer;
		}

		@Override
		public void run()
		{

			OpenCVFrameConverter.ToIplImage grabberConverter = new OpenCVFrameConverter.ToIplImage();
			prepareImageGrabber();
			try {
				Thread.sleep(40);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try{
				// Seeks to the trim start; JavaCV timestamps are microseconds, matching min.
				if(min>0) imageGrabber.setTimestamp(min);
			}catch(Exception e){}
			Frame frameImage = null;
			long ts=min;
			int nullCounter = 0;
			IplImage resizedImage=null;
			while(ts<max && !AppFlags.isVideoDeleteConversionProgress){
				try {
					try{
						// A failed grab is retried once; a second failure reaches the catch below,
						// which stops the loop.
						frameImage = imageGrabber.grab();
					}catch(FrameGrabber.Exception e){
						frameImage = imageGrabber.grab();
					}
					// Only video frames are handled; audio frames are skipped without an entry or
					// a count.
					if(frameImage!=null && frameImage.audioChannels < 1){
						IplImage image = grabberConverter.convert(frameImage);
						if(image!=null && (oldH!=newH || oldW!=newW))
						{
							resizedImage = IplImage.create(newW, newH, image.depth(), image.nChannels());
							opencv_imgproc.cvResize(image, resizedImage);
							image=resizedImage;
						}
						ts=imageGrabber.getTimestamp();
 						// elapsed is the offset from min that becomes the recorder timestamp; a
 						// frame before min after seeking is clamped to 0.
 						long elapsed=ts-min;
						if(elapsed<0)elapsed=0;
						if(image==null)
						{
							nullCounter++;
							// An image that did not convert goes in as an empty entry at the
							// current position; ten in a row end decoding.
							iplBuffer.put(new IplImageWithInfo(null,0,ts));
							if(nullCounter >= 10){ break;}
							continue;
						}else nullCounter = 0;
						// Transpose and flip to apply the rotation stored in the metadata
						IplImage rotated=IplImage.create(image.height(),image.width(),image.depth(),image.nChannels());
						opencv_core.cvTranspose(image,rotated);
						// In OpenCV flip code 0 mirrors top to bottom and 1 mirrors left to right,
						// so transpose plus flip 1 turns the frame 90 degrees clockwise, and
						// transpose plus flip 0 turns it counterclockwise for 270.
						if(orientation==270)
							opencv_core.cvFlip(rotated, rotated, 0);
						else
							opencv_core.cvFlip(rotated, rotated, 1);
						if(orientation!=0&&orientation!=180)
						{
							// The rotated image now belongs to the queue entry, so only the
							// resized copy is freed here.
							iplBuffer.put(new IplImageWithInfo(rotated,elapsed,ts));
							if(resizedImage!=null) {
								try
								{
									resizedImage.release();
								}catch(Exception e)
								{
									
								}
							}
						}
						else
						{
							// Transpose back so an unrotated frame keeps its orientation
							IplImage upright=IplImage.create(rotated.height(),rotated.width(),rotated.depth(),rotated.nChannels());
							opencv_core.cvTranspose(rotated,upright);
							// Tracing orientation 0: the first pass transposed and mirrored left
							// to right, and transposing back leaves the frame mirrored top to
							// bottom, which flip 0 undoes. For 180, flip 1 mirrors that frame left
							// to right instead, turning it 180 degrees in total.
							if(orientation==180)
								opencv_core.cvFlip(upright, upright, 1);
							else
								opencv_core.cvFlip(upright, upright, 0);
							iplBuffer.put(new IplImageWithInfo(upright,elapsed,ts));
							if(rotated!=null) rotated.release();
							if(resizedImage!=null)
							{
								try
								{
									resizedImage.release();
								}catch(Exception e)
								{

								}
							}
						}
						nullCounter=0;
					}
					else if(frameImage==null)
					{
						// A null grab, such as at the end of the stream, adds an empty entry at
						// the last position.
						nullCounter++;
						iplBuffer.put(new IplImageWithInfo(null,0,ts));
						if(nullCounter >= 10){ break;}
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
				iplBuffer.put(new IplImageWithInfo(null,0,max));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            try {
				imageGrabber.stop();
				imageGrabber.release();
			} catch (FrameGrabber.Exception e) {
				e.printStackTrace();
			}
			System.gc();
		}
	}

	private class IPLBuffer
	{

		/**
		 * Twelve entries bound how many decoded frames are held at once; put waits when the queue
		 * is full and take waits when it is empty.
		 */
		private static final int BUFFER_SIZE = 12;
		private ArrayBlockingQueue<IplImageWithInfo> queue = new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);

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
            // Takes only as many entries as were queued at the call, so it does not wait for new
            // ones, and frees their images.
            int size=queue.size();
            for(short i=0; i<size; i++)
            {
                IplImageWithInfo image;
                try {
                    image = queue.take();
                    if(image.iplImage!=null) image.iplImage.release();
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
	}

	private class IplImageWithInfo
	{
		IplImage iplImage;
		long timeStamp,sourcePosition;
		/**
		 * The second argument is stored as timeStamp and the third as sourcePosition. The grabber
		 * passes the offset from min second and the absolute grabber position third, so timeStamp
		 * is what the recorder gets and sourcePosition is what gets compared with max.
		 */
		public IplImageWithInfo(IplImage iplImage, long timeStamp,long sourcePosition){
			this.iplImage = iplImage;
			this.timeStamp = timeStamp;
			this.sourcePosition = sourcePosition;
		}
	}
}
