package com.MiraLor.Latestsong.SAINtJHN;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

/**
 * Reads the track info of a track's cached file off the main thread and reports back on it.
 */
final class ItemLoader extends AsyncTask<Void, Void, ItemResult> {

	interface ResultListener {
		void onInfoLoaded(ItemResult result);
		void onUpdateInfo(String filename, int outcome);
	} /* ResultListener */

	final String filename;
	final String path;
	final ResultListener listener;

	/**
	 * path is the track's cached file, "" when the track has none.
	 */
	ItemLoader(String filename, String path, ResultListener listener) {
		this.filename = filename;
		this.path = path;
		this.listener = listener;
	}

	@Override
	protected ItemResult doInBackground(Void... params) {
		if (path == null || path.length() == 0) {
			return new ItemResult(ItemResult.NOT_CACHED, null);
		}
		try {
			return new ItemResult(ItemResult.READ, TrackInfo.read(new File(path)));
		} catch (IOException e) {
			return new ItemResult(ItemResult.UNREADABLE, null);
		}
	} /* doInBackground */

	@Override
	protected void onPostExecute(ItemResult result) {
		if (result.outcome != ItemResult.READ) {
			listener.onUpdateInfo(filename, result.outcome);
		}
		listener.onInfoLoaded(result);
	} /* onPostExecute */
} /* ItemLoader */
