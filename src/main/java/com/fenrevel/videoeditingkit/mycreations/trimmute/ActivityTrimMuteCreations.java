package com.fenrevel.videoeditingkit.mycreations.trimmute;

// TEMP-STUB: replaced by the real screen.
public class ActivityTrimMuteCreations extends android.app.Activity {
}
