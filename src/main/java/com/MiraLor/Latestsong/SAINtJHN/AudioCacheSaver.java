package com.MiraLor.Latestsong.SAINtJHN;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a registered cache map to the app's private file of the same name, on a worker thread,
 * and reports the outcome to AudioCacheService's saver receiver.
 */
public class AudioCacheSaver extends IntentService
{
	public static final String ACTION_CANCEL = "com.MiraLor.Latestsong.SAINtJHN.AudioCacheSaver.action.CANCEL";

	/**
	 * Set by a cancel on the main thread: each save still queued ends in CANCELLED.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The notification that the saver and the updater show while they run in the foreground, on
	 * the channel that AudioCacheService creates.
	 */
	static Notification createNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.setOngoing(true)
			.setShowWhen(false)
			.build();
	}

	/**
	 * Writes the map to the app's private file of that name.
	 */
	static void writeFile(Context context, String filename, AudioCacheMap cache) throws IOException
	{
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try
		{
			cache.write(out);
		}
		finally
		{
			out.close();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Started with startForegroundService, so it goes foreground at once.
		startForeground(R.id.audio_download_notification, createNotification(this));
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
		{
			return;
		}
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result = "ERROR";
		if (cancelled)
		{
			result = "CANCELLED";
		}
		else
		{
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache != null)
			{
				try
				{
					writeFile(this, filename, cache);
					result = "SAVED";
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		Intent broadcast = new Intent("com.MiraLor.Latestsong.SAINtJHN.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
