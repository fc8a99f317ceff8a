package com.fenrevel.videoeditingkit.mycreations.rotateflip;

import com.fenrevel.videoeditingkit.mycreations.ActivityCreations;

/** The rotated (ServiceVideoRotate) and the flipped (ServiceVideoFlip) videos. */
public class ActivityRotateFlipCreations extends ActivityCreations {
	public ActivityRotateFlipCreations() {
		super("Rotate", "MyRotateVideo", "Flip", "MyFlipVideo", false);
	}
}
