/*
 * Builds the gallery's bucket cells and, on a tap, swaps ActivityVideoGallery's one shared grid
 * over to that bucket's videos. Both adapters use the same item layout and the static
 * showThumbnail of AdapterVideoItem. State shared with the activity is its grid, its video-adapter
 * field, its title view and the static isBucketload: 1 while buckets show, 2 once a bucket's
 * videos replace them.
 */
package com.fenrevel.videoeditingkit.videogallery;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrevel.videoeditingkit.R;

import java.util.ArrayList;

/**
 * The gallery's buckets: each shows its name and its newest video's thumbnail; a tap shows the
 * videos of that bucket, newest first. Made whenever the bucket grid is (re)built, so it marks the
 * buckets as showing (ActivityVideoGallery.isBucketload = 1): Back then leaves the screen.
 */
public class AdapterBucket extends ArrayAdapter<CustomList_Bucket> {
	ActivityVideoGallery gallery;

	public AdapterBucket(Context context, int resource, ArrayList<CustomList_Bucket> items) {
		super(context, resource, items);
		// The context must be the ActivityVideoGallery itself, because showVideos reaches into its
		// fields; any other context makes this cast throw ClassCastException.
		gallery = (ActivityVideoGallery) context;
		ActivityVideoGallery.isBucketload = 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled cell when the grid passes one, so only the first cells on screen
		// inflate the layout.
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.adapter_video_gallery_item, parent, false);
		final CustomList_Bucket bucket = getItem(position);
		((TextView) view.findViewById(R.id.txtName)).setText(bucket.bucketName);
		// Decodes a frame synchronously inside getView, each time a cell is bound or rebound;
		// bucket.path is the video that stands for the bucket.
		AdapterVideoItem.showThumbnail((ImageView) view.findViewById(R.id.imgThumb), bucket.path);
		// A new listener is set on every bind and captures this position's bucket, so a recycled
		// cell never opens its previous bucket.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showVideos(bucket);
			}
		});
		return view;
	}

	/**
	 * Reads the DATA column (file path) of each video whose BUCKET_ID equals this bucket's id,
	 * newest DATE_TAKEN first, then shows those paths in the same grid.
	 */
	private void showVideos(CustomList_Bucket bucket) {
		ArrayList<String> videos = new ArrayList<>();
		Cursor cursor = gallery.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Video.Media.DATA}, MediaStore.Video.Media.BUCKET_ID + " = ?",
				new String[]{String.valueOf(bucket.bucketId)}, MediaStore.Video.Media.DATE_TAKEN + " DESC");
		// query may return null; the grid then shows an empty video list, still titled with the
		// bucket's name.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				videos.add(cursor.getString(0));
			}
			cursor.close();
		}
		gallery.mGridAdapterVideo = new AdapterVideoItem(gallery, 0, videos);
		gallery.imagegrid.setAdapter(gallery.mGridAdapterVideo);
		gallery.currentPath.setText(bucket.bucketName);
		// Set last, after the grid has switched, so the flag only says 2 once the videos are
		// actually showing.
		ActivityVideoGallery.isBucketload = 2;
	}
}
