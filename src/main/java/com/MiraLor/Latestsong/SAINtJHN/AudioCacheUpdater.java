package com.MiraLor.Latestsong.SAINtJHN;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file other than the service's current one: in that file's
 * registered map, else the map in its file, else a new map, the key is marked cached at its path
 * and the file is saved. Results go to AudioCacheService's updater receiver.
 */
public class AudioCacheUpdater extends IntentService
{
	public static final String ACTION_SET_DOWNLOADED = "com.MiraLor.Latestsong.SAINtJHN.AudioCacheUpdater.action.SET_DOWNLOADED";
	public static final String ACTION_CANCEL = "com.MiraLor.Latestsong.SAINtJHN.AudioCacheUpdater.action.CANCEL";

	/**
	 * Set by a cancel on the main thread: each update still queued ends in CANCELLED.
	 */
	private volatile boolean cancelled;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Started with startForegroundService, so it goes foreground at once.
		startForeground(R.id.audio_download_notification, AudioCacheSaver.createNotification(this));
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
		{
			return;
		}
		String filename = intent.getStringExtra("com.MiraLor.Latestsong.SAINtJHN.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.MiraLor.Latestsong.SAINtJHN.extra.KEY");
		String path = intent.getStringExtra("com.MiraLor.Latestsong.SAINtJHN.extra.PATH");
		Intent broadcast = new Intent("com.MiraLor.Latestsong.SAINtJHN.AudioCacheUpdater.broadcast.ERROR");
		if (cancelled)
		{
			broadcast.setAction("com.MiraLor.Latestsong.SAINtJHN.AudioCacheUpdater.broadcast.CANCELLED");
		}
		else if (filename != null && filename.length() > 0 && key != null && key.length() > 0
			&& path != null && path.length() > 0)
		{
			try
			{
				AudioCacheMap cache = AudioCacheService.getCache(filename);
				if (cache == null)
				{
					try
					{
						cache = AudioCacheLoader.readFile(this, filename);
					}
					catch (FileNotFoundException e)
					{
						// no file yet: a new map starts it
						cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					}
					AudioCacheService.putCache(filename, cache);
				}
				cache.setPath(key, path);
				cache.setCached(key, true);
				cache.setStatus(key, CacheItem.Status.DOWNLOADED);
				AudioCacheSaver.writeFile(this, filename, cache);
				broadcast.setAction("com.MiraLor.Latestsong.SAINtJHN.AudioCacheUpdater.broadcast.SAVED");
				broadcast.putExtra("com.MiraLor.Latestsong.SAINtJHN.extra.PATH", path);
				broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
				PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
				broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.MiraLor.Latestsong.SAINtJHN.extra.KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
