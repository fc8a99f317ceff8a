package com.fenrevel.videoeditingkit.mycreations.mergeaudiovideo;

// TEMP-STUB: replaced by the real screen.
public class ActivityMergeVideoAudioCreations extends android.app.Activity {
}
