package com.fenrevel.videoeditingkit.mycreations.audioimage;

/**
 * One row of the image query, built from its _ID, DATA and DISPLAY_NAME (the name is not kept).
 * Two entries are equal when their bucketId, the row's _ID, is.
 */
public class ImageOutPutBucketEntry {
	public int bucketId;
	public String bucketName;

	public ImageOutPutBucketEntry(int bucketId, String bucketName, String displayName) {
		this.bucketId = bucketId;
		this.bucketName = bucketName;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ImageOutPutBucketEntry && ((ImageOutPutBucketEntry) o).bucketId == bucketId;
	}

	@Override
	public int hashCode() {
		return bucketId;
	}
}
