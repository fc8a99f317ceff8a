package com.fenrevel.videoeditingkit.mycreations.audioimage;

// TEMP-STUB
public class ImageOutPutBucketEntry {
	public int bucketId;
	public String bucketName;

	public ImageOutPutBucketEntry(int bucketId, String bucketName, String displayName) {
		this.bucketId = bucketId;
		this.bucketName = bucketName;
	}
}
