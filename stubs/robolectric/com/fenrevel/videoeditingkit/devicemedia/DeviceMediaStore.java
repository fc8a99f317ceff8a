// Host stand-in (Robolectric shadow) for the device media store, where Robolectric's fake provider differs.
package com.fenrevel.videoeditingkit.devicemedia;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the device's media store where Robolectric's fake media provider answers
 * otherwise: that keeps videos, audio and images in one table and answers a query of one kind's
 * table (e.g. MediaStore.Video.Media.EXTERNAL_CONTENT_URI) with the rows of all kinds, refuses an
 * insert that names its file (DATA), and deletes only by a row's own Uri (a delete on a whole
 * table throws). Here such a query gets only the rows of its kind (their media_type), a row
 * inserted into a kind's table is of that kind and keeps the DATA it names, and a delete on a
 * whole table deletes the rows its selection matches and returns their count (0 when none).
 */
@Implements(ContentResolver.class)
public class DeviceMediaStore extends ShadowContentResolver {

	@Implementation
	protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int kind = kind(uri);
		return kind <= 0 ? super.query(uri, projection, selection, selectionArgs, sortOrder)
				: super.query(uri, projection, selection(selection), args(selectionArgs, kind), sortOrder);
	}

	@Implementation
	protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder, CancellationSignal cancellationSignal) {
		int kind = kind(uri);
		return kind <= 0 ? super.query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal)
				: super.query(uri, projection, selection(selection), args(selectionArgs, kind), sortOrder,
						cancellationSignal);
	}

	@Implementation
	protected Uri insert(Uri uri, ContentValues values) {
		int kind = kind(uri);
		if (kind <= 0) {
			return super.insert(uri, values);
		}
		ContentValues added = new ContentValues(values);
		ContentValues set = new ContentValues();
		set.put(MediaStore.Files.FileColumns.MEDIA_TYPE, kind);
		String data = values.getAsString(MediaStore.MediaColumns.DATA);
		if (data != null) {
			added.remove(MediaStore.MediaColumns.DATA);
			if (!added.containsKey(MediaStore.MediaColumns.DISPLAY_NAME)) {
				added.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(data).getName());
			}
			set.put(MediaStore.MediaColumns.DATA, data);
		}
		Uri row = super.insert(uri, added);
		if (row != null) {
			super.update(row, set, null, null);
		}
		return row;
	}

	@Implementation
	protected int delete(Uri uri, String where, String[] selectionArgs) {
		if (kind(uri) < 0) {
			return super.delete(uri, where, selectionArgs);
		}
		int deleted = 0;
		try (Cursor rows = query(uri, new String[]{MediaStore.MediaColumns._ID}, where, selectionArgs, null)) {
			while (rows.moveToNext()) {
				deleted += super.delete(ContentUris.withAppendedId(uri, rows.getLong(0)), null, null);
			}
		}
		return deleted;
	}

	/**
	 * The media_type of a kind's whole table, e.g. content://media/external/video/media; 0 for the
	 * table of all files; -1 for anything else.
	 */
	private static int kind(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (!MediaStore.AUTHORITY.equals(uri.getAuthority())) {
			return -1;
		}
		if (segments.size() == 2 && "file".equals(segments.get(1))) {
			return 0;
		}
		if (segments.size() != 3 || !"media".equals(segments.get(2))) {
			return -1;
		}
		switch (segments.get(1)) {
			case "video":
				return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
			case "audio":
				return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
			case "images":
				return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
			default:
				return -1;
		}
	}

	private static String selection(String selection) {
		String ofKind = MediaStore.Files.FileColumns.MEDIA_TYPE + " = ?";
		return TextUtils.isEmpty(selection) ? ofKind : "(" + selection + ") AND " + ofKind;
	}

	private static String[] args(String[] selectionArgs, int kind) {
		String[] args = selectionArgs == null ? new String[1]
				: Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
		args[args.length - 1] = String.valueOf(kind);
		return args;
	}
}
