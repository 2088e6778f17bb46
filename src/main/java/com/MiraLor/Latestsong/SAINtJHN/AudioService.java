package com.MiraLor.Latestsong.SAINtJHN;

/**
 * Told by the playlist managers of each playlist they load or expand; it keeps the last one.
 */
final class AudioService {

	private static volatile Playlist playlist = null;

	private AudioService() {
	} /* AudioService */

	static void playlistLoaded(Playlist loaded) {
		playlist = loaded;
	} /* playlistLoaded */

	static void playlistExpanded(Playlist expanded) {
		playlist = expanded;
	} /* playlistExpanded */
} /* AudioService */
