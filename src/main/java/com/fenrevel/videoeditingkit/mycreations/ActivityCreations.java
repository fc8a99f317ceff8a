/*
 * Lists one subclass's exports in a grid, and viewFlag (1 or 2) is the state that ties the steps
 * together. showTab sets it and swaps the tab underlines, load queries the table store() picks for
 * it and refills the grid, and options acts on the tapped row. paths and uris are parallel lists
 * in the grid's order, so one grid position indexes both. load clears and refills them together on
 * every tab switch and after each delete. onCreate sets up all views before its closing
 * showTab(1), which runs the first query.
 */
package com.fenrevel.videoeditingkit.mycreations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrevel.videoeditingkit.MainActivity;
import com.fenrevel.videoeditingkit.R;
import com.fenrevel.videoeditornew.AppFlags;
import com.fenrevel.videoeditornew.Settings;

import java.io.File;
import java.util.ArrayList;

/**
 * A creations screen after ActivityImageOutput: two tabs, each listing the exports in one
 * CE_VideoEditor folder from the media store, newest first. A tap offers play, share and delete.
 * The subclasses give the tab labels and folders; a null second label leaves one tab.
 */
public abstract class ActivityCreations extends Activity {
	/**
	 * Tab labels and folder names under CE_VideoEditor; on a one-tab screen tab2Name and folder2
	 * are null and tab 2 is never selected.
	 */
	final String tab1Name, folder1, tab2Name, folder2;
	/** The second tab lists audio (MediaStore.Audio) instead of video. */
	final boolean tab2Audio;
	GridView grid;
	LinearLayout emptyView;
	View vSlow, vFast;
	/**
	 * Active tab, 1 or 2; store(), load() and options() all read it.
	 */
	int viewFlag = 1;
	/**
	 * Same length and order as the grid rows: paths holds each row's DATA, uris the content URI
	 * built from its _ID.
	 */
	ArrayList<String> paths = new ArrayList<String>();
	ArrayList<Uri> uris = new ArrayList<Uri>();

	protected ActivityCreations(String tab1Name, String folder1, String tab2Name, String folder2, boolean tab2Audio) {
		this.tab1Name = tab1Name;
		this.folder1 = folder1;
		this.tab2Name = tab2Name;
		this.folder2 = folder2;
		this.tab2Audio = tab2Audio;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_creations_image_audio);

		// The same interstitial counter as ActivityImageOutput.
		if (!Settings.getSettings(this).getPurchaseFlag()) {
			// Counts openings of output screens; at 2 or more an ad is shown and the count resets.
			// With no ad loaded the count keeps climbing, so the next opening that has one shows
			// it.
			AppFlags.ActvityOutput_Interstitial = AppFlags.ActvityOutput_Interstitial + 1;
			if (AppFlags.ActvityOutput_Interstitial >= 2) {
				if (MainActivity.interstitial != null) {
					MainActivity.interstitial.show(this);
					AppFlags.ActvityOutput_Interstitial = 0;
				}
			}
		}
		grid = findViewById(R.id.simpleListview);
		emptyView = findViewById(R.id.emptyView);
		vSlow = findViewById(R.id.vSlow);
		vFast = findViewById(R.id.vFast);
		((TextView) findViewById(R.id.txtTab1)).setText(tab1Name);
		findViewById(R.id.btnSlowSpeed).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTab(1);
			}
		});
		// Hiding the second tab button leaves showTab(2) unreachable, so viewFlag stays 1.
		if (tab2Name == null) {
			findViewById(R.id.btnFastSpeed).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.txtTab2)).setText(tab2Name);
			findViewById(R.id.btnFastSpeed).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showTab(2);
				}
			});
		}
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				options(position);
			}
		});
		showTab(1);
	}

	void showTab(int tab) {
		viewFlag = tab;
		vSlow.setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
		vFast.setVisibility(tab == 2 ? View.VISIBLE : View.GONE);
		load();
	}

	Uri store() {
		// Only tab 2 of an audio screen uses the audio table; tab 1 of that screen and every other
		// screen query videos.
		return viewFlag == 2 && tab2Audio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	}

	/** Fills the grid with the file names of the active tab's folder, newest first. */
	void load() {
		paths.clear();
		uris.clear();
		ArrayList<String> names = new ArrayList<String>();
		String folder = viewFlag == 1 ? folder1 : folder2;
		// The pattern matches any path containing CE_VideoEditor/<folder>/, e.g. MyTrimVideo
		// matches .../CE_VideoEditor/MyTrimVideo/CE_Video_1.mp4; the trailing slash keeps a folder
		// whose name only starts the same from matching.
		Cursor cursor = getContentResolver().query(store(), new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA},
				MediaStore.MediaColumns.DATA + " like ?", new String[]{"%CE_VideoEditor/" + folder + "/%"},
				MediaStore.MediaColumns.DATE_ADDED + " DESC");
		// A null cursor leaves both lists empty, so the grid is blank and the empty view shows.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// The URI is built from store(), the table the row was read from, so play and
				// share address the same entry.
				uris.add(ContentUris.withAppendedId(store(), cursor.getLong(0)));
				paths.add(cursor.getString(1));
				names.add(new File(cursor.getString(1)).getName());
			}
			cursor.close();
		}
		grid.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		emptyView.setVisibility(paths.isEmpty() ? View.VISIBLE : View.GONE);
	}

	void options(final int position) {
		// The MIME type follows the same test as store(), so audio rows open and share as audio.
		final String type = viewFlag == 2 && tab2Audio ? "audio/*" : "video/*";
		new AlertDialog.Builder(this).setItems(new String[]{"Play", "Share", "Delete"}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					Intent view = new Intent(Intent.ACTION_VIEW);
					view.setDataAndType(uris.get(position), type);
					// Lets the receiving app read the content URI without storage permission of
					// its own.
					view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					try {
						startActivity(view);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(ActivityCreations.this, "No app can play this file.", Toast.LENGTH_SHORT).show();
					}
				} else if (which == 1) {
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType(type);
					share.putExtra(Intent.EXTRA_STREAM, uris.get(position));
					share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(Intent.createChooser(share, "Share via:"));
				} else {
					// Removes the media store row by path, then the file, then reloads so every
					// remaining position is recomputed.
					getContentResolver().delete(store(), MediaStore.MediaColumns.DATA + "=?", new String[]{paths.get(position)});
					new File(paths.get(position)).delete();
					load();
				}
			}
		}).show();
	}

	public void actFinish(View v) {
		finish();
	}
}
