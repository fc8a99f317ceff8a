package com.fenrevel.videoeditingkit.videotoaudioextractor;

// TEMP-STUB: replaced by the real screen.
public class ActivitySelectedVideoList extends android.app.Activity {
	public static ActivitySelectedVideoList navigation;
	public android.os.Handler handler;
}
