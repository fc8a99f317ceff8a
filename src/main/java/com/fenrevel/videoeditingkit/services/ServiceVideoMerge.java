package com.fenrevel.videoeditingkit.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.fenrevel.videoeditingkit.MainActivity;
import com.fenrevel.videoeditingkit.R;
import com.fenrevel.videoeditingkit.mycreations.mergeaudiovideo.ActivityMergeVideoAudioCreations;
import com.fenrevel.videoeditingkit.videotoaudioextractor.VideoSegmentsDetails;
import com.fenrevel.videoeditornew.ActivityProgressShow;
import com.fenrevel.videoeditornew.AppFlags;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

/**
 * Joins the parts in AppFlags.VIDEO_DETAILS_LIST_AUDIO (path, start and end in ms), in list order,
 * into one video in MyMergeVideos. Every part's picture is scaled to the first part's size and
 * keeps its sound; each part starts in the output where the previous one ended.
 */
public class ServiceVideoMerge extends IntentService {
	public static ServiceVideoMerge serviceObj;
	PowerManager.WakeLock wakeLock;
	FFmpegFrameRecorder recorder;
	String outputVideoFile;

	public ServiceVideoMerge() {
		super("ServiceVideoMerge");
		serviceObj = this;
		AppFlags.vidProcess = 0;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String CHANNEL_ID = "my_channel_01";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
		}
		Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Video Editor")
				.setContentText("Exporting Video...")
				.setOngoing(true)
				.setPriority(NotificationCompat.PRIORITY_MIN)
				.setCategory(Notification.CATEGORY_SERVICE)
				.build();
		// From API 34 startForeground needs a service type, so the special-use type is passed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			startForeground(51016, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
		else
			startForeground(51016, notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "app:videoEditor");
		wakeLock.acquire();
		AppFlags.isVideoConversionProgress = true;
		AppFlags.isVideoDeleteConversionProgress = false;
		AppFlags.progressVal = 0;
		ArrayList<VideoSegmentsDetails> parts = AppFlags.VIDEO_DETAILS_LIST_AUDIO;
		AppFlags.strVidPath = parts.get(0).getVideoPath();
		// Part times are ms; the grabber and recorder count microseconds.
		long totalTime = 0;
		for (VideoSegmentsDetails part : parts)
			totalTime += (part.getEndTime() - part.getStartTime()) * 1000;
		try {
			prepareRecorder(parts.get(0).getVideoPath());
			// done is where the current part starts in the output; audioSamples counts the sound
			// written, so a part with less sound than picture (or none) is filled with silence.
			long done = 0, audioSamples = 0;
			int channels = recorder.getAudioChannels();
			for (VideoSegmentsDetails part : parts) {
				if (AppFlags.isVideoDeleteConversionProgress)
					break;
				long start = part.getStartTime() * 1000, end = part.getEndTime() * 1000;
				FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(part.getVideoPath());
				// The grabber scales every picture to the output size and hands the sound of every
				// part on in one form, 44100 Hz 16-bit at the output's channel count.
				grabber.setImageWidth(recorder.getImageWidth());
				grabber.setImageHeight(recorder.getImageHeight());
				grabber.setSampleFormat(avutil.AV_SAMPLE_FMT_S16);
				grabber.setSampleRate(44100);
				grabber.setAudioChannels(channels);
				grabber.start();
				if (start > 0)
					grabber.setTimestamp(start);
				Frame frame;
				while (!AppFlags.isVideoDeleteConversionProgress && (frame = grabber.grabFrame()) != null) {
					long ts = grabber.getTimestamp();
					if (ts >= end)
						break;
					if (ts < start)
						continue;
					long t = done + ts - start;
					if (frame.image != null) {
						// A source with more frames per second than the output drops the frames
						// that would land on a frame already written.
						if (Math.round(t * recorder.getFrameRate() / 1000000) < recorder.getFrameNumber())
							continue;
						recorder.setTimestamp(t);
						recorder.record(frame);
						AppFlags.progressVal = (int) (t * 100 / totalTime);
					} else if (frame.samples != null) {
						recorder.record(frame);
						audioSamples += frame.samples[0].limit() / channels;
					}
				}
				grabber.stop();
				grabber.release();
				done += end - start;
				// The silence is a direct buffer: JavaCV would copy an array-backed one into the
				// memory of the last frame's samples, which the released grabber owned.
				long missing = done * 44100 / 1000000 - audioSamples;
				if (missing > 0 && !AppFlags.isVideoDeleteConversionProgress) {
					recorder.recordSamples(44100, channels, ByteBuffer.allocateDirect((int) missing * channels * 2).order(ByteOrder.nativeOrder()).asShortBuffer());
					audioSamples += missing;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		releaseResource();
		// On cancel the partly written output is removed from MediaStore and from disk.
		if (AppFlags.isVideoDeleteConversionProgress) {
			getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{AppFlags.strname});
			new File(AppFlags.strname).delete();
		} else {
			AppFlags.progressVal = 100;
		}
		MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outputVideoFile}, null, null);

		String contentText = AppFlags.isVideoDeleteConversionProgress ? "Exporting video Cancel" : "Export Successful";
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "my_channel_01")
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Video Editor")
				.setContentText(contentText)
				.setAutoCancel(true);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(new Intent(this, ActivityMergeVideoAudioCreations.class));
		builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(51016, builder.build());
		stopForeground(STOP_FOREGROUND_DETACH);
		AppFlags.isVideoConversionProgress = false;
		AppFlags.isVideoDeleteConversionProgress = false;
		AppFlags.vidProcess = 0;
	}

	/**
	 * Opens the recorder at the first part's picture size, frame rate and channel count (at least
	 * one, so later parts keep their sound after a silent first part). The path is kept in
	 * AppFlags.strname so a cancel can delete it.
	 */
	private void prepareRecorder(String firstVideo) throws Exception {
		File dir;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
			dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/CE_VideoEditor/MyMergeVideos");
		else
			dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor/MyMergeVideos");
		dir.mkdirs();
		outputVideoFile = dir.getAbsolutePath() + "/CE_Video_" + System.currentTimeMillis() + ".mp4";
		AppFlags.strname = outputVideoFile;
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(firstVideo);
		grabber.start();
		recorder = new FFmpegFrameRecorder(outputVideoFile, grabber.getImageWidth(), grabber.getImageHeight(), Math.max(1, grabber.getAudioChannels()));
		recorder.setFrameRate(grabber.getFrameRate());
		recorder.setSampleRate(44100);
		grabber.stop();
		grabber.release();
		recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
		recorder.setFormat("mp4");
		recorder.setVideoBitrate(3000000);
		recorder.start();
	}

	/** Stopping the recorder finishes the mp4 file. */
	private void releaseResource() {
		try {
			if (recorder != null) {
				recorder.stop();
				recorder.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (wakeLock.isHeld())
			wakeLock.release();
	}

	public static void serviceClose() {
		serviceObj.stopSelf();
	}
}
