package com.fenrevel.videoeditingkit.videogallery;

/**
 * One video bucket (folder) of the gallery: its id and name, and the path of the video whose row
 * made it (the newest one, as the gallery reads the rows newest first), shown as its thumbnail.
 * Two entries are equal when they are of the same bucket, so the gallery keeps one per bucket.
 */
public class CustomList_Bucket {
	public int bucketId;
	public String bucketName;
	public String path;
	public boolean selected;

	public CustomList_Bucket(int bucketId, String bucketName, String path, boolean selected) {
		this.bucketId = bucketId;
		this.bucketName = bucketName;
		this.path = path;
		this.selected = selected;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CustomList_Bucket && ((CustomList_Bucket) o).bucketId == bucketId;
	}

	@Override
	public int hashCode() {
		return bucketId;
	}
}
