// Host stand-in (Robolectric shadow) for the device media scanner, MediaScannerConnection.scanFile.
package com.fenrevel.videoeditingkit.devicemedia;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Stands in for the device's media scanner: MediaScannerConnection.scanFile puts each file into
 * the media store (Robolectric's fake media provider) as a video, audio or image row by its file
 * name's extension, with what the scanner reads from the file (length and picture size with
 * JavaCV), drops the row of a file that is gone, and calls the listener back with the path and
 * the row's content Uri (null when the file is gone or no media), on the caller's thread.
 */
@Implements(MediaScannerConnection.class)
public class DeviceMediaScanner extends ShadowMediaScannerConnection {

	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
			MediaScannerConnection.OnScanCompletedListener callback) {
		ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
		for (String path : paths) {
			Uri uri = index(context.getContentResolver(), new File(path));
			if (callback != null) {
				callback.onScanCompleted(path, uri);
			}
		}
	}

	private static Uri index(ContentResolver resolver, File file) {
		String path = file.getAbsolutePath();
		Uri files = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
		if (!file.isFile()) {
			resolver.delete(files, MediaStore.MediaColumns.DATA + " = ?", new String[]{path});
			return null;
		}
		String name = file.getName();
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
		Uri table;
		int mediaType;
		if (mime != null && mime.startsWith("video/")) {
			table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		} else if (mime != null && mime.startsWith("audio/")) {
			table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
		} else if (mime != null && mime.startsWith("image/")) {
			table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
		} else {
			return null;
		}

		// The fake provider makes up the DATA of a new row, so the row is added first and then
		// given the file's own path and what the scanner reads.
		Uri row = null;
		try (Cursor cursor = resolver.query(files, new String[]{MediaStore.MediaColumns._ID},
				MediaStore.MediaColumns.DATA + " = ?", new String[]{path}, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				row = ContentUris.withAppendedId(table, cursor.getLong(0));
			}
		}
		if (row == null) {
			ContentValues added = new ContentValues();
			added.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			added.put(MediaStore.MediaColumns.MIME_TYPE, mime);
			row = resolver.insert(table, added);
		}

		File parent = file.getParentFile();
		// The shared storage's root, where the public folders (Movies, Music, Pictures...) are.
		String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getParent() + "/";
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
		values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
		values.put(MediaStore.MediaColumns.DATE_TAKEN, file.lastModified());
		values.put(MediaStore.MediaColumns.BUCKET_ID, parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
		values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, parent.getName());
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, path.startsWith(root)
				? parent.getAbsolutePath().substring(root.length()) + "/" : null);
		try {
			MediaFile media = new MediaFile(path);
			if (mediaType != MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
				values.put(MediaStore.MediaColumns.DURATION, media.durationMs);
			}
			if (media.hasVideo) {
				values.put(MediaStore.MediaColumns.WIDTH, media.width);
				values.put(MediaStore.MediaColumns.HEIGHT, media.height);
			}
		} catch (IOException unreadable) {
			// Listed all the same, as the device's scanner lists a file it cannot read.
		}
		resolver.update(row, values, null, null);
		return row;
	}
}
