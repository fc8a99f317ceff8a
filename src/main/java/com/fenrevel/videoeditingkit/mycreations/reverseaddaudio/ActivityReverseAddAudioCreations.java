package com.fenrevel.videoeditingkit.mycreations.reverseaddaudio;

// TEMP-STUB: replaced by the real screen.
public class ActivityReverseAddAudioCreations extends android.app.Activity {
}
