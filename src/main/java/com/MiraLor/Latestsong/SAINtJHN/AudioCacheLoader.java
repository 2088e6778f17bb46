package com.MiraLor.Latestsong.SAINtJHN;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file into a new map, on a worker thread, registers it with
 * AudioCacheService.putCache and reports the outcome to the service's loader receiver.
 */
public class AudioCacheLoader extends IntentService
{
	public static final String ACTION_CANCEL = "com.MiraLor.Latestsong.SAINtJHN.AudioCacheLoader.action.CANCEL";

	/**
	 * Set by a cancel on the main thread: each load still queued ends in CANCELLED.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	/**
	 * A new map holding the items of the app's private file of that name.
	 */
	static AudioCacheMap readFile(Context context, String filename) throws IOException
	{
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		InputStream in = context.openFileInput(filename);
		try
		{
			cache.read(in);
		}
		finally
		{
			in.close();
		}
		return cache;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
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
		if (filename != null && filename.length() > 0)
		{
			try
			{
				AudioCacheMap cache = cancelled ? null : readFile(this, filename);
				if (cancelled)
				{
					result = "CANCELLED";
				}
				else
				{
					AudioCacheService.putCache(filename, cache);
					result = "LOADED";
				}
			}
			catch (FileNotFoundException e)
			{
				result = "FILE_NOT_FOUND";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.MiraLor.Latestsong.SAINtJHN.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		broadcast.putExtra("com.MiraLor.Latestsong.SAINtJHN.extra.MERGE_AND_DELETE",
			intent.getBooleanExtra("com.MiraLor.Latestsong.SAINtJHN.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
