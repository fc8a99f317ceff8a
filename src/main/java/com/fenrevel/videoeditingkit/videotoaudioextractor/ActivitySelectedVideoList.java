package com.fenrevel.videoeditingkit.videotoaudioextractor;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.fenrevel.videoeditingkit.R;
import com.fenrevel.videoeditingkit.videogallery.ActivityVideoGallery;
import com.fenrevel.videoeditornew.AppFlags;

import java.io.File;

/**
 * The list of video parts (AppFlags.VIDEO_DETAILS_LIST_AUDIO) to export as one file. It starts
 * with the picked video (extra "videouripath") as one whole part; "Add" adds another video from
 * the gallery, and the rows' edit (ActivityTrimmerNew, request 2222) and delete (message 0 to
 * handler) change the list. Export starts exportService() and returns RESULT_OK, so that
 * MainActivity opens the progress screen.
 */
public class ActivitySelectedVideoList extends Activity {
	public static ActivitySelectedVideoList navigation;
	ListView listView;

	/** Message 0 shows the list again after the adapter changed it. */
	public Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				showList();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selected_video_list);
		navigation = this;
		listView = findViewById(R.id.videoListView);
		AppFlags.VIDEO_DETAILS_LIST_AUDIO.clear();
		addPart(getIntent().getStringExtra("videouripath"));

		findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(ActivitySelectedVideoList.this, ActivityVideoGallery.class), 1111);
			}
		});
		findViewById(R.id.btnExport).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppFlags.VIDEO_DETAILS_LIST_AUDIO.isEmpty()) {
					Toast.makeText(ActivitySelectedVideoList.this, "The list is empty: add a video.", Toast.LENGTH_LONG).show();
					return;
				}
				// The services never set this flag themselves.
				AppFlags.isVideoConversionProgress = true;
				Intent service = new Intent(ActivitySelectedVideoList.this, exportService());
				ContextCompat.startForegroundService(ActivitySelectedVideoList.this, service);
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	/** The service that exports the list: here its sound as one audio file. */
	protected Class<?> exportService() {
		return ServiceAudioProcessingMerge.class;
	}

	/** Adds the whole video as the last part and shows the list. */
	void addPart(String videoPath) {
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(videoPath);
			long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			boolean hasAudio = "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
			retriever.release();
			AppFlags.VIDEO_DETAILS_LIST_AUDIO.add(new VideoSegmentsDetails(new File(videoPath).getName(), videoPath, 0, duration, hasAudio));
		} catch (Exception e) {
			Toast.makeText(this, "Selected video not supported.", Toast.LENGTH_LONG).show();
		}
		showList();
	}

	void showList() {
		listView.setAdapter(new CustomAdapter(this, R.layout.adaptor_videolist_item, AppFlags.VIDEO_DETAILS_LIST_AUDIO));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1111 && resultCode == RESULT_OK) {
			addPart(ActivityVideoGallery.videoUri);
		} else if (requestCode == 2222 && resultCode == RESULT_OK) {
			showList();
		}
	}
}
