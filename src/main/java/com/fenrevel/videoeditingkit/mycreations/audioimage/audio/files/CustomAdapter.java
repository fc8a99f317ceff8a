package com.fenrevel.videoeditingkit.mycreations.audioimage.audio.files;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

// TEMP-STUB
public class CustomAdapter extends ArrayAdapter<String> {
	public CustomAdapter(Context context, int resource, ArrayList<String> items) {
		super(context, resource, items);
	}
}
