package com.MiraLor.Latestsong.SAINtJHN;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file at a time on the worker thread, through a partial file next to the target
 * that is renamed when complete. Results go out as local broadcasts with CATEGORY_DEFAULT, each
 * carrying the request's FROM_URI and AUDIO_CACHE_FILENAME. CANCEL is handled in onStartCommand,
 * on the main thread, so it reaches the download in progress.
 */
public class FileDownloader extends IntentService
{
	public static final String ACTION_CANCEL = "com.MiraLor.Latestsong.SAINtJHN.FileDownloader.action.CANCEL";

	public static final String BROADCAST_DOWNLOADING = "com.MiraLor.Latestsong.SAINtJHN.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "com.MiraLor.Latestsong.SAINtJHN.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADED = "com.MiraLor.Latestsong.SAINtJHN.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.MiraLor.Latestsong.SAINtJHN.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.MiraLor.Latestsong.SAINtJHN.FileDownloader.broadcast.ERROR";

	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.MiraLor.Latestsong.SAINtJHN.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_TIMESTAMP = "com.MiraLor.Latestsong.SAINtJHN.extra.TIMESTAMP";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.MiraLor.Latestsong.SAINtJHN.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_PROGRESS_BYTES = "com.MiraLor.Latestsong.SAINtJHN.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.MiraLor.Latestsong.SAINtJHN.extra.TOTAL_BYTES";

	/**
	 * Progress is broadcast after at least this many new bytes, and once more at the end.
	 */
	private static final long PROGRESS_STEP = 64 * 1024;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Latest cancel time by URI. A request of that URI stamped at or before it is cancelled.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	/**
	 * The download on the worker thread, read by onStartCommand on the main thread.
	 */
	private volatile String downloadingUri;
	private volatile long downloadingTimestamp;
	private volatile boolean cancelRequested;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A cancel is recorded before the running download is checked, and the worker sets
	 * downloadingUri before reading the records, so one of the two always sees the other.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (fromUri != null && fromUri.length() > 0)
			{
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				Long previous = cancelTimes.get(fromUri);
				if (previous == null || previous < timestamp)
				{
					cancelTimes.put(fromUri, timestamp);
				}

				// stop the running download
				if (fromUri.equals(downloadingUri) && downloadingTimestamp <= timestamp)
				{
					cancelRequested = true;
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
		{
			// cancels are handled in onStartCommand
			return;
		}

		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);

		// the timestamp first, so a cancel that sees the URI sees its timestamp too
		downloadingTimestamp = timestamp;
		downloadingUri = fromUri;
		cancelRequested = false;
		try
		{
			if (isCancelled(fromUri, timestamp))
			{
				// cancelled while queued
				broadcastCancelled(intent);
				return;
			}

			File toFile = new File(toPath);
			if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && toFile.exists())
			{
				// already downloaded
				broadcastDownloaded(intent);
				return;
			}

			download(intent, fromUri, toFile);
		}
		finally
		{
			downloadingUri = null;
		}
	}

	/**
	 * Reports exactly one of DOWNLOADED, CANCELLED or ERROR, and leaves no partial file behind
	 * unless it was renamed to the target.
	 */
	private void download(Intent intent, String fromUri, File toFile)
	{
		File partFile = new File(AudioCacheMap.toPartialPath(toFile.getPath()));
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		boolean complete = false;
		try
		{
			broadcastDownloading(intent);

			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
			if (accept != null && accept.length() > 0)
			{
				connection.setRequestProperty("Accept", accept);
			}

			int code = connection.getResponseCode();
			if (code < 200 || code >= 300)
			{
				String message = connection.getResponseMessage();
				broadcastError(intent, "HTTP " + code + (message != null ? " " + message : ""));
				return;
			}

			String mimeType = getMimeType(connection.getContentType());
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (mimeType != null && unacceptable != null)
			{
				for (String type : unacceptable)
				{
					if (mimeType.equalsIgnoreCase(type))
					{
						broadcastError(intent, "Unacceptable content type " + mimeType);
						return;
					}
				}
			}

			long totalBytes = connection.getContentLength();
			File parent = partFile.getParentFile();
			if (parent != null)
			{
				parent.mkdirs();
			}

			in = connection.getInputStream();
			out = new FileOutputStream(partFile);
			byte[] buffer = new byte[8192];
			long progressBytes = 0;
			long reportedBytes = 0;
			int count;
			while (!cancelRequested && (count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
				progressBytes += count;
				if (progressBytes - reportedBytes >= PROGRESS_STEP)
				{
					reportedBytes = progressBytes;
					broadcastProgress(intent, progressBytes, totalBytes);
				}
			}
			out.close();
			out = null;

			if (cancelRequested)
			{
				broadcastCancelled(intent);
				return;
			}

			// the end
			broadcastProgress(intent, progressBytes, totalBytes >= 0 ? totalBytes : progressBytes);

			if (!partFile.renameTo(toFile))
			{
				broadcastError(intent, "Unable to rename " + partFile.getPath());
				return;
			}
			complete = true;
			broadcastDownloaded(intent);
		}
		catch (IOException e)
		{
			broadcastError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
		}
		finally
		{
			close(out);
			close(in);
			if (connection != null)
			{
				connection.disconnect();
			}
			if (!complete)
			{
				partFile.delete();
			}
		}
	}

	private boolean isCancelled(String fromUri, long timestamp)
	{
		Long cancelTime = cancelTimes.get(fromUri);
		return cancelTime != null && timestamp <= cancelTime;
	}

	/**
	 * The type without parameters, e.g. "text/html" for "text/html; charset=utf-8".
	 */
	private static String getMimeType(String contentType)
	{
		if (contentType == null)
		{
			return null;
		}
		int semicolon = contentType.indexOf(';');
		return (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
	}

	private static void close(Closeable closeable)
	{
		if (closeable != null)
		{
			try
			{
				closeable.close();
			}
			catch (IOException e)
			{
				// nothing left to do
			}
		}
	}

	private Intent createBroadcast(String action, Intent request)
	{
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		return broadcast;
	}
	private void broadcastDownloading(Intent request)
	{
		localBroadcastManager.sendBroadcast(createBroadcast(BROADCAST_DOWNLOADING, request));
	}
	private void broadcastProgress(Intent request, long progressBytes, long totalBytes)
	{
		Intent broadcast = createBroadcast(BROADCAST_PROGRESS, request);
		broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	/**
	 * Carries all the request's extras, autoplay included, since AudioCacheService reads them and
	 * forwards them to AudioCacheUpdater.
	 */
	private void broadcastDownloaded(Intent request)
	{
		Intent broadcast = new Intent(BROADCAST_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(request);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	private void broadcastCancelled(Intent request)
	{
		localBroadcastManager.sendBroadcast(createBroadcast(BROADCAST_CANCELLED, request));
	}
	private void broadcastError(Intent request, String message)
	{
		Intent broadcast = createBroadcast(BROADCAST_ERROR, request);
		broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		localBroadcastManager.sendBroadcast(broadcast);
	}
}
