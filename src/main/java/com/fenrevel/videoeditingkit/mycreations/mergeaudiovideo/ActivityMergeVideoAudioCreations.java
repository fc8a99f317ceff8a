package com.fenrevel.videoeditingkit.mycreations.mergeaudiovideo;

import com.fenrevel.videoeditingkit.mycreations.ActivityCreations;

/** The merged videos (ServiceVideoMerge) and the merged audios (ServiceAudioProcessingMerge, under Music). */
public class ActivityMergeVideoAudioCreations extends ActivityCreations {
	public ActivityMergeVideoAudioCreations() {
		super("Videos", "MyMergeVideos", "Audios", "MyMergeAudios", true);
	}
}
