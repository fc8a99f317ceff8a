package com.fenrevel.videoeditingkit.mycreations.audioimage.audio.files;

/** One audio file of the list: its media store _ID, display name and path. */
public class AudioModel {
	public long id;
	public String name;
	public String path;

	public AudioModel(long id, String name, String path) {
		this.id = id;
		this.name = name;
		this.path = path;
	}
}
