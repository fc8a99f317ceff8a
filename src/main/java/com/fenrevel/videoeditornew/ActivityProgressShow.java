package com.fenrevel.videoeditornew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenrevel.videoeditingkit.R;
import com.fenrevel.videoeditingkit.mycreations.audioimage.ActivityImageOutput;
import com.fenrevel.videoeditingkit.mycreations.mergeaudiovideo.ActivityMergeVideoAudioCreations;
import com.fenrevel.videoeditingkit.mycreations.resizesquare.ActivityResizeSquareCreations;
import com.fenrevel.videoeditingkit.mycreations.reverseaddaudio.ActivityReverseAddAudioCreations;
import com.fenrevel.videoeditingkit.mycreations.rotateflip.ActivityRotateFlipCreations;
import com.fenrevel.videoeditingkit.mycreations.slowfast.ActivitySlowFastCreations;
import com.fenrevel.videoeditingkit.mycreations.trimmute.ActivityTrimMuteCreations;
import com.fenrevel.videoeditingkit.services.ServiceVideoAddAudio;
import com.fenrevel.videoeditingkit.services.ServiceVideoFlip;
import com.fenrevel.videoeditingkit.services.ServiceVideoMerge;
import com.fenrevel.videoeditingkit.services.ServiceVideoReverse;
import com.fenrevel.videoeditingkit.services.ServiceVideoRotate;
import com.fenrevel.videoeditingkit.services.ServiceVideoSlowFast;
import com.fenrevel.videoeditingkit.services.ServiceVideoSquare;
import com.fenrevel.videoeditingkit.services.ServiceVideoTrimMute;

/**
 * Shows the running export's progress, polled from AppFlags. When the export ends it opens the
 * creations screen of the tool (AppFlags.activityType) and finishes. Cancel stops the export and
 * returns to the main screen; Back returns RESULT_OK, which makes MainActivity finish too, while
 * the export goes on under its notification.
 */
public class ActivityProgressShow extends Activity {
	TextView txtProgress;
	Handler handler = new Handler();

	Runnable poll = new Runnable() {
		@Override
		public void run() {
			if (!AppFlags.isVideoConversionProgress) {
				Class<?> creations = creationsScreen();
				if (creations != null)
					startActivity(new Intent(ActivityProgressShow.this, creations));
				finish();
				return;
			}
			txtProgress.setText((AppFlags.vidProcess == 1 ? "Exporting audio... " : "Exporting video... ") + AppFlags.progressVal + "%");
			handler.postDelayed(this, 500);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_progress_show);
		txtProgress = findViewById(R.id.txtProgress);
		Button btnCancel = findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.removeCallbacks(poll);
				AppFlags.isVideoDeleteConversionProgress = true;
				closeService();
				finish();
			}
		});
		poll.run();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(poll);
		super.onDestroy();
	}

	/** The screen that the running service's own notification opens. */
	static Class<?> creationsScreen() {
		switch (AppFlags.activityType) {
			case 1: case 2: return ActivitySlowFastCreations.class;
			case 3: case 4: return ActivityRotateFlipCreations.class;
			case 5: return ActivityImageOutput.class;
			case 7: case 8: return ActivityReverseAddAudioCreations.class;
			case 11: case 12: return ActivityTrimMuteCreations.class;
			case 13: case 14: return ActivityResizeSquareCreations.class;
			case 15: case 16: return ActivityMergeVideoAudioCreations.class;
			default: return null;
		}
	}

	/**
	 * Stops the running service where it has a serviceClose(); the audio services have none and
	 * stop on the flag alone. serviceObj is null when that service never ran in this process.
	 */
	static void closeService() {
		switch (AppFlags.activityType) {
			case 1: case 2: if (ServiceVideoSlowFast.serviceObj != null) ServiceVideoSlowFast.serviceClose(); break;
			case 3: if (ServiceVideoRotate.serviceObj != null) ServiceVideoRotate.serviceClose(); break;
			case 4: if (ServiceVideoFlip.serviceObj != null) ServiceVideoFlip.serviceClose(); break;
			case 7: if (ServiceVideoAddAudio.serviceObj != null) ServiceVideoAddAudio.serviceClose(); break;
			case 8: if (ServiceVideoReverse.serviceObj != null) ServiceVideoReverse.serviceClose(); break;
			case 11: case 12: if (ServiceVideoTrimMute.serviceObj != null) ServiceVideoTrimMute.serviceClose(); break;
			case 13: case 14: if (ServiceVideoSquare.serviceObj != null) ServiceVideoSquare.serviceClose(); break;
			case 15: if (ServiceVideoMerge.serviceObj != null) ServiceVideoMerge.serviceClose(); break;
		}
	}
}
