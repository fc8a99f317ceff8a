package com.fenrevel.videoeditingkit;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/** Makes and reads the test videos and sounds with JavaCV. */
public final class TestMedia {
	static {
		avutil.av_log_set_level(avutil.AV_LOG_ERROR);
	}

	/** The colour (0xRRGGBB) of pixel x, y in frame number frame. */
	public interface Painter {
		int color(int frame, int x, int y);
	}

	/** An mp4 (mpeg4, and aac of a tone at toneHz when toneHz > 0) of the given size and length. */
	public static File video(File file, int width, int height, double seconds, int fps, int toneHz,
			Painter painter) throws Exception {
		file.getParentFile().mkdirs();
		FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, width, height, toneHz > 0 ? 1 : 0);
		recorder.setFormat("mp4");
		recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
		recorder.setVideoQuality(2);
		recorder.setFrameRate(fps);
		if (toneHz > 0) {
			recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
			recorder.setSampleRate(44100);
		}
		recorder.start();
		int frames = (int) Math.round(seconds * fps);
		for (int i = 0; i < frames; i++) {
			Frame frame = new Frame(width, height, Frame.DEPTH_UBYTE, 3);
			ByteBuffer buffer = (ByteBuffer) frame.image[0];
			int stride = frame.imageStride;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int c = painter.color(i, x, y);
					buffer.put(y * stride + x * 3, (byte) (c & 0xff));
					buffer.put(y * stride + x * 3 + 1, (byte) ((c >> 8) & 0xff));
					buffer.put(y * stride + x * 3 + 2, (byte) ((c >> 16) & 0xff));
				}
			}
			recorder.record(frame, avutil.AV_PIX_FMT_BGR24);
			if (toneHz > 0) {
				recorder.recordSamples(44100, 1, tone(44100 * i / fps, 44100 * (i + 1) / fps, toneHz));
			}
		}
		recorder.stop();
		recorder.release();
		return file;
	}

	/**
	 * An audio-only file (aac in mp4, or mp3 when the name ends in .mp3) of a tone; given several
	 * tones, each lasts seconds, one after the other.
	 */
	public static File sound(File file, double seconds, int... toneHz) throws Exception {
		file.getParentFile().mkdirs();
		FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 1);
		boolean mp3 = file.getName().endsWith(".mp3");
		recorder.setFormat(mp3 ? "mp3" : "mp4");
		recorder.setAudioCodec(mp3 ? avcodec.AV_CODEC_ID_MP3 : avcodec.AV_CODEC_ID_AAC);
		recorder.setSampleRate(44100);
		recorder.start();
		int each = (int) (seconds * 44100);
		for (int start = 0, end; start < each * toneHz.length; start = end) {
			end = Math.min(each * (start / each + 1), start + 4410);
			recorder.recordSamples(44100, 1, tone(start, end, toneHz[start / each]));
		}
		recorder.stop();
		recorder.release();
		return file;
	}

	private static ShortBuffer tone(int from, int to, int hz) {
		short[] samples = new short[to - from];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * (from + i) / 44100.0));
		}
		return ShortBuffer.wrap(samples);
	}

	/** Length of the video stream in ms (of the audio stream when there is no video). */
	public static long durationMs(File file) throws Exception {
		FFmpegFrameGrabber grabber = open(file);
		long last = 0;
		Frame frame;
		boolean video = grabber.hasVideo();
		while ((frame = video ? grabber.grabImage() : grabber.grabSamples()) != null) {
			last = grabber.getTimestamp();
		}
		double step = video ? 1000.0 / grabber.getFrameRate() : 0;
		grabber.stop();
		grabber.release();
		return Math.round(last / 1000.0 + step);
	}

	/** Seconds of sound in the file, counted from its samples; 0 when it has no audio stream. */
	public static double audioSeconds(File file) throws Exception {
		FFmpegFrameGrabber grabber = open(file);
		if (!grabber.hasAudio()) {
			grabber.release();
			return 0;
		}
		long samples = 0;
		Frame frame;
		while ((frame = grabber.grabSamples()) != null) {
			samples += frame.samples[0].limit() / (frame.samples.length > 1 ? 1 : frame.audioChannels);
		}
		double seconds = samples / (double) grabber.getSampleRate();
		grabber.stop();
		grabber.release();
		return seconds;
	}

	/** The tone's frequency in Hz, from the zero crossings of the first channel. */
	public static double toneHz(File file) throws Exception {
		FFmpegFrameGrabber grabber = open(file);
		grabber.setSampleFormat(avutil.AV_SAMPLE_FMT_S16);
		long count = 0, crossings = 0;
		short previous = 0;
		Frame frame;
		while ((frame = grabber.grabSamples()) != null) {
			ShortBuffer buffer = (ShortBuffer) frame.samples[0];
			for (int i = 0; i < buffer.limit(); i += frame.audioChannels) {
				short s = buffer.get(i);
				if ((previous < 0) != (s < 0)) {
					crossings++;
				}
				previous = s;
				count++;
			}
		}
		double hz = crossings / 2.0 / (count / (double) grabber.getSampleRate());
		grabber.stop();
		grabber.release();
		return hz;
	}

	/** The container's format name and the audio codec's name, as "mp3 mp3". */
	public static String format(File file) throws Exception {
		FFmpegFrameGrabber grabber = open(file);
		String format = grabber.getFormat() + " " + avcodec.avcodec_get_name(grabber.getAudioCodec()).getString();
		grabber.stop();
		grabber.release();
		return format;
	}

	/** Width and height of the video stream. */
	public static int[] size(File file) throws Exception {
		FFmpegFrameGrabber grabber = open(file);
		int[] size = { grabber.getImageWidth(), grabber.getImageHeight() };
		grabber.stop();
		grabber.release();
		return size;
	}

	/** The colour (0xRRGGBB) of pixel x, y in the first frame at or after timeMs. */
	public static int pixel(File file, long timeMs, int x, int y) throws Exception {
		FFmpegFrameGrabber grabber = open(file);
		grabber.setTimestamp(timeMs * 1000);
		Frame frame = grabber.grabImage();
		ByteBuffer buffer = (ByteBuffer) frame.image[0];
		int at = y * frame.imageStride + x * 3;
		int color = ((buffer.get(at + 2) & 0xff) << 16) | ((buffer.get(at + 1) & 0xff) << 8)
				| (buffer.get(at) & 0xff);
		grabber.stop();
		grabber.release();
		return color;
	}

	/** True when each channel of two colours differs by at most 40. */
	public static boolean near(int a, int b) {
		for (int shift = 0; shift <= 16; shift += 8) {
			if (Math.abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff)) > 40) {
				return false;
			}
		}
		return true;
	}

	private static FFmpegFrameGrabber open(File file) throws Exception {
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file);
		grabber.setPixelFormat(avutil.AV_PIX_FMT_BGR24);
		grabber.start();
		return grabber;
	}
}
