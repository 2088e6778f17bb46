package com.MiraLor.Latestsong.SAINtJHN;

final class ResetTrackRunnable implements Runnable {

	final Audioplayer_1588777750_fd6a93c228 outer;
	final AudioItem item;
	
	ResetTrackRunnable(Audioplayer_1588777750_fd6a93c228 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	/**
	 * Shows the track with only its title and file name. Unlike TrackInfoCallbackImpl, it
	 * refreshes the view before the fields are filled.
	 */
	@Override
	public final void run() {
			outer.removeDialog(3);
			Audioplayer_1588777750_fd6a93c228.clearTrackFields(outer);
			Audioplayer_1588777750_fd6a93c228.refreshPlaylistView(outer);			
			outer.infoTitle = item.title;
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
			outer.infoComment = "";
			outer.infoFilename = item.filename;
			Audioplayer_1588777750_fd6a93c228.updateTrackFields(outer);
			outer.infoReady = true;
			outer.showDialog(2);
	} /* run */
} /* ResetTrackRunnable */
