/*
 * Forwards item-loading callbacks to the activity. A loaded result is shown for the stored item
 * through showItemResult. A NOT_CACHED or UNREADABLE outcome stores the filename in the activity's
 * failedFilename, and any other outcome is ignored.
 */
package com.MiraLor.Latestsong.SAINtJHN;

final class ItemResultListener implements 	/* Callback interface for when results are obtained. */
		ItemLoader.ResultListener {
			
	final Audioplayer_1588777750_fd6a93c228 activity;
	final AudioItem item;
	
	ItemResultListener(Audioplayer_1588777750_fd6a93c228 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ItemResult result) {
		Audioplayer_1588777750_fd6a93c228.showItemResult(activity, item, result);
	} /* onInfoLoaded */

	@Override
	public final void onUpdateInfo(String filename, int outcome) {
		if (outcome == ItemResult.NOT_CACHED || outcome == ItemResult.UNREADABLE) {
			activity.failedFilename = filename;
		}
	} /* onUpdateInfo */
	
} /* ItemResultListener */
