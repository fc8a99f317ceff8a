package com.fenrevel.videoeditornew;

import com.fenrevel.videoeditingkit.services.ServiceVideoSlowFast;

import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

/**
 * Grabber for the original-sound pass of ServiceVideoSlowFast. Audio frames report the source
 * sample rate times the playback speed (ServiceVideoSlowFast.playbackSpeed), so the recorder resamples
 * them to its own rate: at 0.5 a 44100 Hz frame is declared 22050 Hz and lasts twice as long, at
 * 2.0 half as long, which keeps the sound with the retimed picture. A negative speed slows down by
 * its magnitude, as the service times its video.
 */
public class FFmpegFrameGrabber extends org.bytedeco.javacv.FFmpegFrameGrabber {
	public FFmpegFrameGrabber(String filename) {
		super(filename);
	}

	@Override
	public Frame grabFrame() throws FrameGrabber.Exception {
		Frame frame = super.grabFrame();
		if (frame != null && frame.samples != null) {
			double speed = ServiceVideoSlowFast.playbackSpeed < 0 ? -1.0 / ServiceVideoSlowFast.playbackSpeed : ServiceVideoSlowFast.playbackSpeed;
			frame.sampleRate = (int) Math.round(getSampleRate() * speed);
		}
		return frame;
	}
}
