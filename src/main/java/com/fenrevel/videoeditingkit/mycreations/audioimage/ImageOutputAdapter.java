package com.fenrevel.videoeditingkit.mycreations.audioimage;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

// TEMP-STUB
public class ImageOutputAdapter extends ArrayAdapter<ImageOutputMediaModel> {
	public ImageOutputAdapter(Context context, int resource, ArrayList<ImageOutputMediaModel> items,
			boolean flag, String bucketName, int bucketId) {
		super(context, resource, items);
	}
}
