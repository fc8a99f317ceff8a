package com.fenrevel.videoeditornew;

// TEMP-STUB
public class FFmpegFrameGrabber extends org.bytedeco.javacv.FFmpegFrameGrabber {
	public FFmpegFrameGrabber(String filename) {
		super(filename);
	}
}
