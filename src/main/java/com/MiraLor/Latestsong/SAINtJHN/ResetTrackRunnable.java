/*
 * Resets the activity's track info for one item. It clears the fields and refreshes the playlist
 * view, then fills in only the item's title and filename, leaving every tag field empty. It marks
 * the info ready before dialog 3 is swapped for dialog 2.
 */
package com.MiraLor.Latestsong.SAINtJHN;

final class ResetTrackRunnable implements Runnable {

	final Audioplayer_1588777750_fd6a93c228 activity;
	final AudioItem item;
	
	ResetTrackRunnable(Audioplayer_1588777750_fd6a93c228 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audioplayer_1588777750_fd6a93c228.clearTrackFields(activity);
		Audioplayer_1588777750_fd6a93c228.refreshPlaylistView(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoFilename = item.filename;
		Audioplayer_1588777750_fd6a93c228.updateTrackFields(activity);
		activity.infoReady = true;
		activity.showDialog(2);
	} /* run */
} /* ResetTrackRunnable */
