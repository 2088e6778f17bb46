package com.MiraLor.Latestsong.SAINtJHN;

/**
 * One track of a playlist. The filename is the track's URL, which is also its key in the audio
 * cache.
 */
public class AudioItem {

	public String title;
	public String filename;
	public String description;
	public String type;

	public AudioItem(String filename, String title, String description, String type) {
		this.filename = filename;
		this.title = title;
		this.description = description;
		this.type = type;
	} /* AudioItem */
} /* AudioItem */
