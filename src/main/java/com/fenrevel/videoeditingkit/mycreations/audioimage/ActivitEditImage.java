package com.fenrevel.videoeditingkit.mycreations.audioimage;

// TEMP-STUB: replaced by the real screen.
public class ActivitEditImage extends android.app.Activity {
}
