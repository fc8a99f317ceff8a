package com.fenrevel.videoeditingkit.videotrimmer.activities;

// TEMP-STUB: replaced by the real screen.
public class ActivityTrimmerReverse extends android.app.Activity {
}
