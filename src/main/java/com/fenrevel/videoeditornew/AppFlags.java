package com.fenrevel.videoeditornew;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenrevel.videoeditingkit.videotoaudioextractor.VideoSegmentsDetails;

import java.util.ArrayList;

/**
 * State shared by the screens and the export services: the running export's progress and cancel
 * flags, the chosen tool, the output path and the interstitial counters.
 */
public class AppFlags {
	public static boolean isVideoConversionProgress = false;
	public static boolean isVideoDeleteConversionProgress = false;
	/** Export progress in percent; vidProcess is 0 for the video pass and 1 for the audio pass. */
	public static int progressVal = 0;
	public static int vidProcess = 0;
	/** The tool chosen on the main screen; it picks the editor after the gallery. */
	public static int activityType = 0;
	/** Frame rate the services record at; the editors set it to the source's rate. */
	public static double frameValue = 24;
	public static String strname;
	public static String strVidPath;
	public static int ActvityVideoGallery_Interstitial = 0;
	public static int ActvityOutput_Interstitial = 0;
	public static ArrayList<VideoSegmentsDetails> VIDEO_DETAILS_LIST_AUDIO = new ArrayList<>();

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
