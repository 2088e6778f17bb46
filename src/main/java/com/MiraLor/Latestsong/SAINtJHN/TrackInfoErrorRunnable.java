/*
 * When a track info lookup fails, it removes dialog 3 and shows a long toast from the
 * unable_to_get_track_info string resource.
 */
package com.MiraLor.Latestsong.SAINtJHN;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audioplayer_1588777750_fd6a93c228 activity;
	
	TrackInfoErrorRunnable(Audioplayer_1588777750_fd6a93c228 activity) {
		this.activity = activity;
	} 
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
} /* TrackInfoErrorRunnable */
