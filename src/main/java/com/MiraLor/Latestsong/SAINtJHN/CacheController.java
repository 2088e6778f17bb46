package com.MiraLor.Latestsong.SAINtJHN;

/**
 * A cache whose items change status as they are queued, downloaded and deleted.
 */
public interface CacheController
{
	/**
	 * Told of each status set on an item.
	 */
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
