package com.fenrevel.videoeditingkit.mycreations.audioimage.audio.files;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

public class UtilFunctions {
	public static ArrayList<AudioModel> SONGS_LIST;

	/**
	 * The audio files the media store has under CE_VideoEditor/MyAudio, newest first (by the time
	 * they were added, then by _ID for files added in the same second).
	 */
	public static ArrayList<AudioModel> listOfSongs(Context context) {
		ArrayList<AudioModel> songs = new ArrayList<AudioModel>();
		String[] projection = new String[]{MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.DATA};
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
				MediaStore.Audio.Media.DATA + " like ?", new String[]{"%CE_VideoEditor/MyAudio%"},
				MediaStore.Audio.Media.DATE_ADDED + " DESC, " + MediaStore.Audio.Media._ID + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				songs.add(new AudioModel(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
			}
			cursor.close();
		}
		return songs;
	}
}
