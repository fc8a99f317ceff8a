package com.fenrevel.videoeditingkit.videotrimmer.activities;

// TEMP-STUB: replaced by the real screen.
public class ActivityTrimmerMp3 extends android.app.Activity {
}
