package com.fenrevel.videoeditingkit.mycreations.audioimage;

// TEMP-STUB
public class ImageOutputMediaModel {
	public String url;

	public ImageOutputMediaModel(String url, String id, boolean selected) {
		this.url = url;
	}
}
