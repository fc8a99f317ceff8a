// Host stand-in: the device media extractor's reading of a file, done with JavaCV for the shadows beside it.
package com.fenrevel.videoeditingkit.devicemedia;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;

import java.io.IOException;

/**
 * Stands in for the device's media extractor: what the media framework reads from a file's own
 * streams (length, picture size, rotation), read here with JavaCV (FFmpeg).
 */
final class MediaFile {
	static {
		avutil.av_log_set_level(avutil.AV_LOG_ERROR);
	}

	final boolean hasVideo;
	final long durationMs;
	final int width, height;
	/** Clockwise degrees the picture is turned for display (0, 90, 180 or 270). */
	final int rotation;

	MediaFile(String path) throws IOException {
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path);
		try {
			grabber.start();
			hasVideo = grabber.hasVideo();
			durationMs = Math.max(0, grabber.getLengthInTime() / 1000);
			width = grabber.getImageWidth();
			height = grabber.getImageHeight();
			// FFmpeg gives the display matrix's angle counter-clockwise, Android clockwise.
			rotation = (int) ((Math.round(-grabber.getDisplayRotation()) % 360 + 360) % 360);
			grabber.stop();
			grabber.release();
		} catch (Exception e) {
			throw new IOException("Not a media file: " + path, e);
		}
	}
}
