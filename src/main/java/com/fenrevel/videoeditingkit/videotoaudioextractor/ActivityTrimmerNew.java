package com.fenrevel.videoeditingkit.videotoaudioextractor;

// TEMP-STUB: replaced by the real screen.
public class ActivityTrimmerNew extends android.app.Activity {
}
