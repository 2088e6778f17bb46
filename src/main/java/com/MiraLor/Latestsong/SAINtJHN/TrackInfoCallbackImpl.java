package com.MiraLor.Latestsong.SAINtJHN;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
	
	final Audioplayer_1588777750_fd6a93c228 outer;
	final AudioItem item;
	
	TrackInfoCallbackImpl(Audioplayer_1588777750_fd6a93c228 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * When there is no track info, artist, album and year are blanked rather than left from an
	 * earlier track. infoReady is set only after the fields are filled, then dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audioplayer_1588777750_fd6a93c228.clearTrackFields(outer);
		outer.infoTitle = item.title;
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;
		}
		else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoFilename = item.filename;
		Audioplayer_1588777750_fd6a93c228.updateTrackFields(outer);
		outer.infoReady = true;
		Audioplayer_1588777750_fd6a93c228.refreshPlaylistView(outer);
		outer.showDialog(2);
	} /* onTrackInfo */
}
