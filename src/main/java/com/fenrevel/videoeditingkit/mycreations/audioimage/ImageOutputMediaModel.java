package com.fenrevel.videoeditingkit.mycreations.audioimage;

/**
 * One image of the image list. Only the file path (url) is kept: the screen passes the media
 * store _ID and a selection flag too, but reads neither back.
 */
public class ImageOutputMediaModel {
	public String url;

	public ImageOutputMediaModel(String url, String mediaId, boolean status) {
		this.url = url;
	}
}
