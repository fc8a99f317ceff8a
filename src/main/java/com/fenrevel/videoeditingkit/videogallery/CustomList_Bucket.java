package com.fenrevel.videoeditingkit.videogallery;

// TEMP-STUB
public class CustomList_Bucket {
	public CustomList_Bucket(int bucketId, String bucketName, String path, boolean selected) {
	}
}
