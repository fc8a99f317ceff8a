package com.fenrevel.videoeditingkit.mergevideo;

// TEMP-STUB: replaced by the real screen.
public class ActivitySelectedVideoListMerge extends android.app.Activity {
}
