package com.MiraLor.Latestsong.SAINtJHN;

interface TrackInfoCallback {

	/**
	 * trackInfo is null when the track's file has no tag.
	 */
	void onTrackInfo(TrackInfo trackInfo);
} /* TrackInfoCallback */
