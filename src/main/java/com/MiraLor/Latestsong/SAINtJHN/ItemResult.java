package com.MiraLor.Latestsong.SAINtJHN;

final class ItemResult {

	/* Outcomes: the file was read, it could not be read, the track has no cached file. */
	static final int READ = 0;
	static final int UNREADABLE = -1;
	static final int NOT_CACHED = -3;

	final int outcome;
	final TrackInfo trackInfo;

	ItemResult(int outcome, TrackInfo trackInfo) {
		this.outcome = outcome;
		this.trackInfo = trackInfo;
	}
} /* ItemResult */
