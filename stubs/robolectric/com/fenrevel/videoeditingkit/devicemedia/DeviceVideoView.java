// Host stand-in (Robolectric shadow) for the device VideoView playback.
package com.fenrevel.videoeditingkit.devicemedia;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

import java.io.IOException;

/**
 * Stands in for the device's VideoView playback: the file is prepared with its real length (read
 * with JavaCV) and the OnPreparedListener is called from the main looper; the position runs with
 * the clock while playing, stays put while paused, follows seekTo, and the OnCompletionListener is
 * called at the end.
 */
@Implements(VideoView.class)
public class DeviceVideoView extends ShadowVideoView {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean prepared;
	private int length;
	private int position;
	private boolean playing;
	private long startedAt;
	private MediaPlayer player;
	private final Runnable completion = new Runnable() {
		@Override
		public void run() {
			position = length;
			playing = false;
			if (getOnCompletionListener() != null) {
				getOnCompletionListener().onCompletion(player);
			}
		}
	};

	@Implementation
	protected void setVideoPath(String path) {
		setVideoURI(Uri.parse(path));
	}

	@Implementation
	protected void setVideoURI(Uri uri) {
		super.setVideoURI(uri);
		handler.removeCallbacks(completion);
		prepared = false;
		playing = false;
		position = 0;
		try {
			length = (int) new MediaFile(uri.getPath()).durationMs;
		} catch (IOException e) {
			return;
		}
		player = new MediaPlayer() {
			@Override
			public int getDuration() {
				return length;
			}
		};
		handler.post(new Runnable() {
			@Override
			public void run() {
				prepared = true;
				if (getOnPreparedListener() != null) {
					getOnPreparedListener().onPrepared(player);
				}
			}
		});
	}

	@Implementation
	protected void start() {
		if (!prepared || playing) {
			return;
		}
		if (position >= length) {
			position = 0;
		}
		playing = true;
		startedAt = SystemClock.uptimeMillis();
		handler.postDelayed(completion, length - position);
	}

	@Implementation
	protected void pause() {
		position = getCurrentPosition();
		playing = false;
		handler.removeCallbacks(completion);
	}

	@Implementation
	protected void seekTo(int msec) {
		if (!prepared) {
			return;
		}
		position = Math.max(0, Math.min(length, msec));
		if (playing) {
			startedAt = SystemClock.uptimeMillis();
			handler.removeCallbacks(completion);
			handler.postDelayed(completion, length - position);
		}
	}

	@Implementation
	protected boolean isPlaying() {
		return playing;
	}

	@Implementation
	protected int getCurrentPosition() {
		if (!playing) {
			return position;
		}
		return (int) Math.min(length, position + SystemClock.uptimeMillis() - startedAt);
	}

	@Implementation
	protected int getDuration() {
		return prepared ? length : -1;
	}
}
