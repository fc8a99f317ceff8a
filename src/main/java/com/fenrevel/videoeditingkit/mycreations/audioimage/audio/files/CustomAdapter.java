/*
 * Binds AudioModel rows for the audio list. getView reuses or inflates the row layout, writes the
 * song name and rebinds all five button listeners to that row's song, since a recycled row must
 * act on its new position. Play and share use the content URI built from the song's _ID, while
 * delete and both ringtone actions use its file path. The ringtone actions and the refresh after a
 * delete go through ActivityImageOutput's static instance and handler, so that screen must be
 * alive while rows are tapped.
 */
package com.fenrevel.videoeditingkit.mycreations.audioimage.audio.files;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.fenrevel.videoeditingkit.R;
import com.fenrevel.videoeditingkit.mycreations.audioimage.ActivityImageOutput;

import java.io.File;
import java.util.ArrayList;

/**
 * Rows of the audio list. Each row shows the file's name and has its own buttons: play, share,
 * delete, set as ringtone and set as a contact's ringtone. The ringtone buttons go through
 * ActivityImageOutput, which holds the permission handling.
 */
public class CustomAdapter extends ArrayAdapter<AudioModel> {
	Context context;
	int resource;
	/**
	 * The list also handed to the superclass, so getView reads the same entries the adapter
	 * counts.
	 */
	ArrayList<AudioModel> listOfSongs;

	public CustomAdapter(Context context, int resource, ArrayList<AudioModel> listOfSongs) {
		super(context, resource, listOfSongs);
		this.context = context;
		this.resource = resource;
		this.listOfSongs = listOfSongs;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// buttonEffect is applied only on first inflation, since a recycled row already carries
		// it.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(resource, parent, false);
			ActivityImageOutput.buttonEffect(convertView.findViewById(R.id.btnPlay));
			ActivityImageOutput.buttonEffect(convertView.findViewById(R.id.btnShare));
			ActivityImageOutput.buttonEffect(convertView.findViewById(R.id.btnDelete));
			ActivityImageOutput.buttonEffect(convertView.findViewById(R.id.btnRingtone));
			ActivityImageOutput.buttonEffect(convertView.findViewById(R.id.btnContactRingtone));
		}
		final AudioModel song = listOfSongs.get(position);
		final Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.id);
		((TextView) convertView.findViewById(R.id.audioName)).setText(song.name);

		// Set on every bind, replacing the listener a recycled row held for its previous song.
		convertView.findViewById(R.id.btnPlay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(songUri, "audio/*");
				// Lets the player read the content URI without storage permission of its own.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// With no app able to play audio, the tap does nothing.
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
			}
		});
		convertView.findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("audio/*");
				intent.putExtra(Intent.EXTRA_STREAM, songUri);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				try {
					context.startActivity(Intent.createChooser(intent, "Share audio via:"));
				} catch (ActivityNotFoundException e) {
				}
			}
		});
		convertView.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertForDelete(song.path);
			}
		});
		convertView.findViewById(R.id.btnRingtone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any permission step for the system ringtone is left to
				// setRingtoneWithPermission.
				ActivityImageOutput.instance.setRingtoneWithPermission(song.path);
			}
		});
		convertView.findViewById(R.id.btnContactRingtone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With permission the contact ringtone is set at once; otherwise the path goes
				// along with the permission request.
				if (ActivityImageOutput.instance.CheckingPermissionIsEnabledOrNot()) {
					ActivityImageOutput.instance.setContactRingtone(song.path);
				} else {
					ActivityImageOutput.instance.requestContactsPermission(song.path);
				}
			}
		});
		return convertView;
	}

	/**
	 * On OK, removes the media store row whose DATA is the path and the file itself, then has the
	 * screen rebuild the list.
	 */
	void alertForDelete(final String path) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("Delete");
		alert.setMessage("Do you want to delete this Audio");
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Matches DATA to the path, the same column the list query read it from.
				context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Audio.Media.DATA + "=?", new String[]{path});
				File file = new File(path);
				// The check lets the dialog finish quietly when the file is already gone and only
				// the media store row remained.
				if (file.exists()) {
					file.delete();
				}
				// Sent after both removals, so the rebuilt list no longer holds the row.
				ActivityImageOutput.handler.sendEmptyMessage(0);
			}
		});
		// A null listener makes Cancel only close the dialog.
		alert.setNegativeButton("Cancel", null);
		alert.create().show();
	}
}
