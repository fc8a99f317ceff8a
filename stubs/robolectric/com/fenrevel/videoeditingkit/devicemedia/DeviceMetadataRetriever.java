// Host stand-in (Robolectric shadow) for the device MediaMetadataRetriever, reading real files with JavaCV.
package com.fenrevel.videoeditingkit.devicemedia;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stands in for the device's MediaMetadataRetriever: reads the metadata and the frames of the real
 * file with JavaCV. Frames come as drawn, without turning them by the rotation.
 */
@Implements(MediaMetadataRetriever.class)
public class DeviceMetadataRetriever {
	private String path;
	private MediaFile file;

	@Implementation
	protected void setDataSource(String path) {
		try {
			file = new MediaFile(path);
			this.path = path;
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Implementation
	protected String extractMetadata(int keyCode) {
		if (file == null) {
			return null;
		}
		switch (keyCode) {
			case MediaMetadataRetriever.METADATA_KEY_DURATION:
				return String.valueOf(file.durationMs);
			case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
				return file.hasVideo ? String.valueOf(file.rotation) : null;
			case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
				return file.hasVideo ? String.valueOf(file.width) : null;
			case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
				return file.hasVideo ? String.valueOf(file.height) : null;
			default:
				return null;
		}
	}

	/**
	 * The frame for timeUs as the option asks: OPTION_CLOSEST any frame nearest to it, the sync
	 * options the key frame before, after or nearest to it. Null when there is no picture.
	 */
	@Implementation
	protected Bitmap getFrameAtTime(long timeUs, int option) {
		if (file == null || !file.hasVideo) {
			return null;
		}
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path);
		grabber.setPixelFormat(avutil.AV_PIX_FMT_BGR24);
		try {
			grabber.start();
			Bitmap before = null, after = null;
			long beforeUs = 0, afterUs = 0;
			Frame frame;
			while (after == null && (frame = grabber.grabImage()) != null) {
				if (option != MediaMetadataRetriever.OPTION_CLOSEST && !frame.keyFrame) {
					continue;
				}
				if (frame.timestamp <= timeUs) {
					before = bitmap(frame);
					beforeUs = frame.timestamp;
				} else {
					after = bitmap(frame);
					afterUs = frame.timestamp;
				}
			}
			grabber.stop();
			grabber.release();
			if (before == null || after == null) {
				return before != null ? before : after;
			}
			switch (option) {
				case MediaMetadataRetriever.OPTION_PREVIOUS_SYNC:
					return before;
				case MediaMetadataRetriever.OPTION_NEXT_SYNC:
					return beforeUs == timeUs ? before : after;
				default:
					return timeUs - beforeUs <= afterUs - timeUs ? before : after;
			}
		} catch (Exception e) {
			return null;
		}
	}

	private static Bitmap bitmap(Frame frame) {
		ByteBuffer buffer = (ByteBuffer) frame.image[0];
		int[] pixels = new int[frame.imageWidth * frame.imageHeight];
		for (int y = 0; y < frame.imageHeight; y++) {
			for (int x = 0; x < frame.imageWidth; x++) {
				int at = y * frame.imageStride + x * 3;
				pixels[y * frame.imageWidth + x] = 0xff000000 | (buffer.get(at + 2) & 0xff) << 16
						| (buffer.get(at + 1) & 0xff) << 8 | (buffer.get(at) & 0xff);
			}
		}
		return Bitmap.createBitmap(pixels, frame.imageWidth, frame.imageHeight, Bitmap.Config.ARGB_8888);
	}
}
