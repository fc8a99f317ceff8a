package com.fenrevel.videoeditingkit.mycreations.slowfast;

import com.fenrevel.videoeditingkit.mycreations.ActivityCreations;

/** The slow and the fast motion videos (ServiceVideoSlowFast). */
public class ActivitySlowFastCreations extends ActivityCreations {
	public ActivitySlowFastCreations() {
		super("Slow motion", "SlowFastMotion/SlowMotion", "Fast motion", "SlowFastMotion/FastMotion", false);
	}
}
