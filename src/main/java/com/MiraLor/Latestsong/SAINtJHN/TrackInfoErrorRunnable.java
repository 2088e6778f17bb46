package com.MiraLor.Latestsong.SAINtJHN;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audioplayer_1588777750_fd6a93c228 outer;
	
	TrackInfoErrorRunnable(Audioplayer_1588777750_fd6a93c228 outer) {
		this.outer = outer;
	} 
	
	/**
	 * Closes dialog 3 and shows a long toast. The info fields are not changed.
	 */
	@Override
	public final void run() {
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
} /* TrackInfoErrorRunnable */
