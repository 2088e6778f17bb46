/*
 * Fills the activity's track info from a lookup result. Title and filename always come from the
 * item and the comment is always blank. A null trackInfo leaves artist, album and year empty. The
 * fields are updated and marked ready, and the playlist view is refreshed before dialog 2 replaces
 * dialog 3.
 */
package com.MiraLor.Latestsong.SAINtJHN;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
	
	final Audioplayer_1588777750_fd6a93c228 activity;
	final AudioItem item;
	
	TrackInfoCallbackImpl(Audioplayer_1588777750_fd6a93c228 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audioplayer_1588777750_fd6a93c228.clearTrackFields(activity);
		activity.infoTitle = item.title;
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoYear = trackInfo.year;
		}
		else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoComment = "";
		activity.infoFilename = item.filename;
		Audioplayer_1588777750_fd6a93c228.updateTrackFields(activity);
		activity.infoReady = true;
		Audioplayer_1588777750_fd6a93c228.refreshPlaylistView(activity);
		activity.showDialog(2);
	} /* onTrackInfo */
}
