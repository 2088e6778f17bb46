package com.MiraLor.Latestsong.SAINtJHN;

/**
 * One entry of an AudioCacheMap: the download status of a URI and the file it is cached in.
 */
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public Status status = Status.READY;
	public boolean cached;
	public String path = "";
	public int value;

	/**
	 * A blank item: READY, not cached, no path.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
