package com.fenrevel.videoeditingkit.mycreations.trimmute;

import com.fenrevel.videoeditingkit.mycreations.ActivityCreations;

/** The trimmed and the muted videos (ServiceVideoTrimMute). */
public class ActivityTrimMuteCreations extends ActivityCreations {
	public ActivityTrimMuteCreations() {
		super("Trim", "MyTrimVideo", "Mute", "MyMuteVideo", false);
	}
}
