package com.fenrevel.videoeditornew;

// TEMP-STUB: replaced by the real screen.
public class ActivityProgressShow extends android.app.Activity {
}
