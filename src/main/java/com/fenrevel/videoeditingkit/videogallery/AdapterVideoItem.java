/*
 * Binds one bucket's video paths to grid cells, each labelled with its file name and a scaled
 * first frame. The tapped path goes back through the static ActivityVideoGallery.videoUri rather
 * than a result Intent, so the caller reads that field after RESULT_OK.
 */
package com.fenrevel.videoeditingkit.videogallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrevel.videoeditingkit.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The videos (file paths) of one bucket, each with its thumbnail and file name. A tap returns
 * the video: ActivityVideoGallery.videoUri, RESULT_OK, finish.
 */
public class AdapterVideoItem extends ArrayAdapter<String> {
	ActivityVideoGallery gallery;

	public AdapterVideoItem(Context context, int resource, ArrayList<String> videos) {
		super(context, resource, videos);
		// The cast needs the ActivityVideoGallery as context; the click handler finishes that
		// activity.
		gallery = (ActivityVideoGallery) context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.adapter_video_gallery_item, parent, false);
		final String path = getItem(position);
		((TextView) view.findViewById(R.id.txtName)).setText(new File(path).getName());
		showThumbnail((ImageView) view.findViewById(R.id.imgThumb), path);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setResult carries no data, so this static field is the only way the picked path
				// reaches the caller.
				ActivityVideoGallery.videoUri = path;
				gallery.setResult(Activity.RESULT_OK);
				gallery.finish();
			}
		});
		return view;
	}

	/** A frame from the start of the video, or the default picture when it cannot be read. */
	static void showThumbnail(ImageView view, String path) {
		Bitmap frame = null;
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(path);
			// Asks for the frame at time 0 µs; with the default option the nearest sync frame is
			// returned, or null when none decodes.
			frame = retriever.getFrameAtTime(0);
			retriever.release();
		} catch (Exception ignored) {
		}
		// A source that cannot be opened and a frame that cannot be decoded both end here and show
		// the placeholder.
		if (frame == null) {
			view.setImageResource(R.drawable.video_default);
		} else {
			// Converts 100dp to pixels for the screen's density; extractThumbnail scales and
			// centre-crops to that square, e.g. a 1920x1080 frame on a 3x screen becomes 300x300
			// from its middle.
			int size = ActivityVideoGallery.convertDpToPx(100);
			view.setImageBitmap(ThumbnailUtils.extractThumbnail(frame, size, size));
		}
	}
}
