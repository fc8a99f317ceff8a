package com.fenrevel.videoeditingkit.mycreations.audioimage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.util.ArrayList;

/**
 * Square thumbnails of the image list, half the screen width wide (the grid has two columns).
 * The views are made in code, so the resource id is not used. Binding a row also records the
 * grid's first visible position in ActivityImageOutput.listFirstPos, so a rebuilt grid comes
 * back to the same place.
 */
public class ImageOutputAdapter extends ArrayAdapter<ImageOutputMediaModel> {
	Context context;
	ArrayList<ImageOutputMediaModel> imageList;

	public ImageOutputAdapter(Context context, int resource, ArrayList<ImageOutputMediaModel> imageList,
			boolean status, String bucketName, int bucketId) {
		super(context, resource, imageList);
		this.context = context;
		this.imageList = imageList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView instanceof ImageView) {
			imageView = (ImageView) convertView;
		} else {
			int size = context.getResources().getDisplayMetrics().widthPixels / 2;
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
			imageView.setPadding(4, 4, 4, 4);
		}
		ActivityImageOutput.listFirstPos = ((AdapterView<?>) parent).getFirstVisiblePosition();

		File file = new File(imageList.get(position).url);
		// The file's time is part of the cache key, so an edited image is not shown from the old
		// thumbnail.
		Glide.with(context)
				.load(file)
				.signature(new ObjectKey(file.lastModified()))
				.into(imageView);
		return imageView;
	}
}
