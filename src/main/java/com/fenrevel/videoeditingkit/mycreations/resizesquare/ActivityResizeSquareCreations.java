package com.fenrevel.videoeditingkit.mycreations.resizesquare;

import com.fenrevel.videoeditingkit.mycreations.ActivityCreations;

/** The square and resized videos: ServiceVideoSquare writes all of them to one folder, so one tab. */
public class ActivityResizeSquareCreations extends ActivityCreations {
	public ActivityResizeSquareCreations() {
		super("Square / Resize", "MySquareVideo", null, null, false);
	}
}
