package com.fenrevel.videoeditingkit.videotrimmer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;

import com.fenrevel.videoeditingkit.R;
import com.fenrevel.videoeditornew.AppFlags;

import org.bytedeco.javacv.FFmpegFrameGrabber;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The editor every tool shares (layout activity_trimmer). It plays the video of the extra
 * "videouripath" (a file path), lets the user choose a start and an end in milliseconds, and
 * exports that span. A subclass gives its controls with showOptions in onCreate and its service
 * with serviceIntent.
 *
 * Export with a start before the end calls onExport(start, end). By default it sets what the
 * services read and never set themselves (AppFlags.isVideoConversionProgress, AppFlags.frameValue
 * = the source's frame rate), starts serviceIntent with "videoUri" added, and returns RESULT_OK so
 * that MainActivity opens the progress screen. An editor that starts no service overrides
 * onExport instead.
 */
public abstract class ActivityTrimmerBase extends Activity implements MediaPlayer.OnPreparedListener,
		SeekBar.OnSeekBarChangeListener {

	/** The picked video's file path (extra "videouripath"). */
	protected String videoPath;
	/** The chosen music's file path, null for none. */
	protected String musicPath;

	VideoView videoView;
	Button btnPlay, btnMusic;
	SeekBar startSeekBar, endSeekBar, musicSeekBar;
	TextView txtStart, txtEnd, txtMusicPosition;
	RadioGroup optionGroup;
	CheckBox chkOriginalSound;

	/**
	 * The service's intent with this editor's extras (the span as min/max or the service's own
	 * keys, in ms), or null to start nothing, after saying why.
	 */
	protected abstract Intent serviceIntent(long start, long end);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trimmer);
		videoPath = getIntent().getStringExtra("videouripath");

		videoView = findViewById(R.id.trimmerVideoView);
		btnPlay = findViewById(R.id.btnPlay);
		btnMusic = findViewById(R.id.btnMusic);
		startSeekBar = findViewById(R.id.startSeekBar);
		endSeekBar = findViewById(R.id.endSeekBar);
		musicSeekBar = findViewById(R.id.musicSeekBar);
		txtStart = findViewById(R.id.txtStart);
		txtEnd = findViewById(R.id.txtEnd);
		txtMusicPosition = findViewById(R.id.txtMusicPosition);
		optionGroup = findViewById(R.id.optionGroup);
		chkOriginalSound = findViewById(R.id.chkOriginalSound);

		startSeekBar.setOnSeekBarChangeListener(this);
		endSeekBar.setOnSeekBarChangeListener(this);
		musicSeekBar.setOnSeekBarChangeListener(this);
		musicSeekBar.setMax(0);
		showTimes();

		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				btnPlay.setText("Play");
			}
		});
		videoView.setVideoURI(Uri.parse(videoPath));

		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (videoView.isPlaying()) {
					videoView.pause();
					btnPlay.setText("Play");
				} else {
					videoView.start();
					btnPlay.setText("Pause");
				}
			}
		});
		btnMusic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseMusic();
			}
		});
		findViewById(R.id.btnExport).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long start = startSeekBar.getProgress();
				long end = endSeekBar.getProgress();
				if (start >= end) {
					Toast.makeText(ActivityTrimmerBase.this, "The start must be before the end.",
							Toast.LENGTH_LONG).show();
				} else {
					onExport(start, end);
				}
			}
		});
	}

	/**
	 * Shows this editor's controls: "keep original sound" (read with isOriginalSound), the music
	 * choice (put into the intent with putMusic), and one choice among the labels (read with
	 * getChoice; the first is chosen at the start).
	 */
	protected void showOptions(boolean originalSound, boolean music, String... choices) {
		chkOriginalSound.setVisibility(originalSound ? View.VISIBLE : View.GONE);
		findViewById(R.id.musicLayout).setVisibility(music ? View.VISIBLE : View.GONE);
		for (String label : choices) {
			RadioButton button = new RadioButton(this);
			button.setId(View.generateViewId());
			button.setText(label);
			optionGroup.addView(button);
		}
		if (choices.length > 0) {
			optionGroup.setVisibility(View.VISIBLE);
			optionGroup.check(optionGroup.getChildAt(0).getId());
		}
	}

	/** The index of the chosen label of showOptions. */
	protected int getChoice() {
		return optionGroup.indexOfChild(findViewById(optionGroup.getCheckedRadioButtonId()));
	}

	protected boolean isOriginalSound() {
		return chkOriginalSound.isChecked();
	}

	/** Adds the chosen music (audioUri, file path) and its start (musicPosition, ms), if any. */
	protected Intent putMusic(Intent intent) {
		if (musicPath != null) {
			intent.putExtra("audioUri", musicPath);
			intent.putExtra("musicPosition", musicSeekBar.getProgress());
		}
		return intent;
	}

	/** Called on export with start before end (ms). By default starts serviceIntent; see above. */
	protected void onExport(long start, long end) {
		Intent service = serviceIntent(start, end);
		if (service == null) {
			return;
		}
		service.putExtra("videoUri", videoPath);
		AppFlags.isVideoConversionProgress = true;
		// The services record at this rate; some write frames without timestamps.
		try {
			FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(videoPath);
			grabber.start();
			if (grabber.getFrameRate() > 0) {
				AppFlags.frameValue = grabber.getFrameRate();
			}
			grabber.stop();
			grabber.release();
		} catch (Exception e) {
		}
		ContextCompat.startForegroundService(this, service);
		setResult(RESULT_OK);
		finish();
	}

	/** Lists the device's music (MediaStore.Audio) by title, after a "No music" entry. */
	private void chooseMusic() {
		final ArrayList<String> titles = new ArrayList<>();
		final ArrayList<String> paths = new ArrayList<>();
		titles.add("No music");
		paths.add(null);
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA}, null, null,
				MediaStore.Audio.Media.TITLE);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				titles.add(cursor.getString(0));
				paths.add(cursor.getString(1));
			}
			cursor.close();
		}
		new AlertDialog.Builder(this).setTitle("Music")
				.setItems(titles.toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setMusic(paths.get(which), titles.get(which));
					}
				}).show();
	}

	private void setMusic(String path, String title) {
		int duration = 0;
		if (path != null) {
			try {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(path);
				duration = Integer.parseInt(retriever
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
				retriever.release();
			} catch (Exception e) {
				Toast.makeText(this, "This music can not be read.", Toast.LENGTH_LONG).show();
				path = null;
			}
		}
		musicPath = path;
		btnMusic.setText(path == null ? "Music: none" : "Music: " + title);
		musicSeekBar.setProgress(0);
		musicSeekBar.setMax(duration);
		showTimes();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		int duration = mp.getDuration();
		startSeekBar.setMax(duration);
		endSeekBar.setMax(duration);
		startSeekBar.setProgress(0);
		endSeekBar.setProgress(duration);
		showTimes();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// While paused the picture follows the start or end being moved.
		if (seekBar != musicSeekBar && !videoView.isPlaying()) {
			videoView.seekTo(progress);
		}
		showTimes();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	private void showTimes() {
		txtStart.setText("Start " + time(startSeekBar.getProgress()));
		txtEnd.setText("End " + time(endSeekBar.getProgress()));
		txtMusicPosition.setText("Music from " + time(musicSeekBar.getProgress()));
	}

	/** ms as m:ss.mmm, e.g. 61500 gives 1:01.500. */
	private static String time(int ms) {
		return String.format(Locale.US, "%d:%02d.%03d", ms / 60000, ms / 1000 % 60, ms % 1000);
	}

	public void actFinish(View v) {
		finish();
	}
}
