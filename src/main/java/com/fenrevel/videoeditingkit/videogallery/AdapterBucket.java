package com.fenrevel.videoeditingkit.videogallery;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

// TEMP-STUB
public class AdapterBucket extends ArrayAdapter<CustomList_Bucket> {
	public AdapterBucket(Context context, int resource, ArrayList<CustomList_Bucket> items) {
		super(context, resource, items);
	}
}
