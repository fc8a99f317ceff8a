package com.fenrevel.videoeditingkit.mycreations.resizesquare;

// TEMP-STUB: replaced by the real screen.
public class ActivityResizeSquareCreations extends android.app.Activity {
}
