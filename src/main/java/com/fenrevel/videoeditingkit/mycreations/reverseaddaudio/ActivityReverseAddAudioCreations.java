package com.fenrevel.videoeditingkit.mycreations.reverseaddaudio;

import com.fenrevel.videoeditingkit.mycreations.ActivityCreations;

/** The reversed (ServiceVideoReverse) and the music-added (ServiceVideoAddAudio) videos. */
public class ActivityReverseAddAudioCreations extends ActivityCreations {
	public ActivityReverseAddAudioCreations() {
		super("Reverse", "MyReverseVideo", "Add audio", "AudioVideoMix", false);
	}
}
