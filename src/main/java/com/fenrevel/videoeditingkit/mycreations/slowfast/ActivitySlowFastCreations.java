package com.fenrevel.videoeditingkit.mycreations.slowfast;

// TEMP-STUB: replaced by the real screen.
public class ActivitySlowFastCreations extends android.app.Activity {
}
