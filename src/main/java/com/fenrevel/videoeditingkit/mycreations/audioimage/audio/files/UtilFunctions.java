package com.fenrevel.videoeditingkit.mycreations.audioimage.audio.files;

import android.content.Context;

import java.util.ArrayList;

// TEMP-STUB
public class UtilFunctions {
	public static ArrayList<String> SONGS_LIST;

	public static ArrayList<String> listOfSongs(Context context) {
		return new ArrayList<>();
	}
}
