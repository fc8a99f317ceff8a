package com.fenrevel.videoeditingkit.mycreations.rotateflip;

// TEMP-STUB: replaced by the real screen.
public class ActivityRotateFlipCreations extends android.app.Activity {
}
