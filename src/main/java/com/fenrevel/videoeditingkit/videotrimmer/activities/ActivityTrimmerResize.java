package com.fenrevel.videoeditingkit.videotrimmer.activities;

// TEMP-STUB: replaced by the real screen.
public class ActivityTrimmerResize extends android.app.Activity {
}
