/*
 * Runs as an Android service that keeps an in-memory map of downloaded audio items, keyed by
 * source URI, and hands the slow work to other services: a loader and a saver for cache files, a
 * file downloader, and an updater that records downloads for a cache file that is not current.
 * Requests arrive either as start intents or through the controller methods of a bound client. The
 * helpers report back through local broadcasts, which four inner receivers turn into status
 * changes on the current map and into this service's own BROADCAST_ actions. State is shared
 * through plain fields: the filenames being loaded, saved, current and pending, the set of URIs
 * this service started, and a count of active downloads that keeps the service in the foreground
 * until it reaches zero, when changed data is saved. Maps for each filename are kept in a static
 * map so they outlive one service instance.
 */
package com.MiraLor.Latestsong.SAINtJHN;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public item methods delegate to cacheMap and do nothing, or return an empty value, once
 * onDestroy has set it to null.
 */
public class AudioCacheService extends Service implements CacheController
{
	/**
	 * Needs no handling in onStartCommand: creating the service runs onCreate, which registers the
	 * receivers.
	 */
	public static final String ACTION_START = "com.MiraLor.Latestsong.SAINtJHN.AudioCache.action.START";

	/**
	 * Takes an optional EXTRA_FILENAME, which falls back to the current file, and
	 * EXTRA_ONLY_IF_CHANGED, which skips the save unless hasUnsavedChanges is true.
	 */
	public static final String ACTION_SAVE_CACHE = "com.MiraLor.Latestsong.SAINtJHN.AudioCache.action.SAVE_CACHE";
	public static final String EXTRA_FILENAME = "com.MiraLor.Latestsong.SAINtJHN.extra.FILENAME";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.MiraLor.Latestsong.SAINtJHN.extra.ONLY_IF_CHANGED";

	/**
	 * Loads the named file, or the current one when the extra is empty, through loadFile.
	 */
	public static final String ACTION_LOAD_CACHE = "com.MiraLor.Latestsong.SAINtJHN.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.MiraLor.Latestsong.SAINtJHN.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.MiraLor.Latestsong.SAINtJHN.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.MiraLor.Latestsong.SAINtJHN.AudioCache.action.DELETE";
	/**
	 * These extras are shared with the intents sent to FileDownloader and with the broadcasts it
	 * sends back.
	 */
	public static final String EXTRA_FROM_URI = "com.MiraLor.Latestsong.SAINtJHN.extra.FROM_URI";
	public static final String EXTRA_OVERWRITE = "com.MiraLor.Latestsong.SAINtJHN.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.MiraLor.Latestsong.SAINtJHN.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.MiraLor.Latestsong.SAINtJHN.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_TO_PATH = "com.MiraLor.Latestsong.SAINtJHN.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.MiraLor.Latestsong.SAINtJHN.extra.ACCEPT_HEADER";

	/**
	 * All of these go out through LocalBroadcastManager, so only receivers registered in this
	 * process see them.
	 */
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.MiraLor.Latestsong.SAINtJHN.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_LOADED = "com.MiraLor.Latestsong.SAINtJHN.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED = "com.MiraLor.Latestsong.SAINtJHN.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_DOWNLOADING = "com.MiraLor.Latestsong.SAINtJHN.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.MiraLor.Latestsong.SAINtJHN.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.MiraLor.Latestsong.SAINtJHN.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_DELETED = "com.MiraLor.Latestsong.SAINtJHN.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_ERROR = "com.MiraLor.Latestsong.SAINtJHN.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_STATUS_CHANGE = "com.MiraLor.Latestsong.SAINtJHN.AudioCache.broadcast.STATUS_CHANGE";
	/**
	 * Carries the source URI for most broadcasts, but an error message for some error broadcasts.
	 */
	public static final String EXTRA_FILE = "com.MiraLor.Latestsong.SAINtJHN.extra.FILE";
	public static final String EXTRA_STATUS = "com.MiraLor.Latestsong.SAINtJHN.extra.STATUS";
	public static final String EXTRA_ERROR_MESSAGE = "com.MiraLor.Latestsong.SAINtJHN.extra.ERROR_MESSAGE";

	/**
	 * Created lazily by putCache and keyed by cache filename; static, so every instance of the
	 * service in the process sees the same maps.
	 */
	private static Map<String, AudioCacheMap> caches;

    /**
     * A result tagged MERGE_AND_DELETE belongs to mergeAndDelete and is handled apart from the
     * normal load that loadingFilename tracks.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// A missing file in a merge is only recorded in preferences; a missing file in the
			// tracked load becomes an error broadcast.
			if ("com.MiraLor.Latestsong.SAINtJHN.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				// file is not valid
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The same extra that mergeAndDelete put on its loader intent comes back here.
				boolean mergeAndDelete = intent.getBooleanExtra("com.MiraLor.Latestsong.SAINtJHN.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete)
				{
					// store this file as not found in shared preferences
					markFileNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFilename))
				{
					// broadcast error
					broadcastError();

					// clean up
					loadingFilename = "";
				}
			}
			else if ("com.MiraLor.Latestsong.SAINtJHN.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A result without a filename cannot be matched to any request, so it is dropped.
				if (filename == null || filename.length() == 0)
				{
					return;
				}

				boolean mergeAndDelete = intent.getBooleanExtra("com.MiraLor.Latestsong.SAINtJHN.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete)
				{
					// merge new downloads in cacheMap with new data, then delete old file

					boolean deleteNow = false;
                    // Skipping the current filename makes sure the file deleted below is never the
                    // current cache file.
                    if (filename.length() > 0 && !filename.equals(currentFilename))
                    {
                        // check cache map for the new filename
                        AudioCacheMap newCache = getCache(filename);
                        if (newCache != null)
                        {
                        	// set listeners
							newCache.removalListener = removalListener;
							// The loaded map is about to become cacheMap, so it needs this
							// service's listeners for status broadcasts and removal reports.
							newCache.statusListener = statusListener;

							// The current items are merged into the loaded map, and the loaded map
							// then replaces cacheMap; the identity check avoids merging a map into
							// itself.
							if (newCache != cacheMap)
							{
								// add the current items
								if (cacheMap != null)
								{
									newCache.merge(cacheMap);
								}
							}

							// use the new cache object
							cacheMap = newCache;

							// update cache map collection
							putCache(currentFilename, cacheMap);

                            deleteNow = true;
                        }
                    }

                    if (deleteNow)
                    {
                        // delete the old file
                        File oldFile = getFileStreamPath(filename);
                        final String oldPath = oldFile.getAbsolutePath();
                        if (oldFile.exists())
                        {
                            // The deletion runs in FileDeleteTask, and its callback reports
                            // nothing.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                            {
                                @Override
                                public final void onDeleted(boolean success)
                                {
									// no notifications here, the merge is part of a complex procedure
                                }
                            });
                            task.execute(oldPath);
                        }

                        // mark the old file as not found since it has been deleted
                        markFileNotFound(AudioCacheService.this, filename);

                        // remove it from cache map collection
                        if (caches != null)
                        {
                            // The old map must not stay reachable through getCache once its file
                            // is gone.
                            caches.remove(filename);
                        }

						// update last activity time, the merged data is not saved yet
						AudioCacheService.this.lastActivityTime = System.currentTimeMillis();

						broadcastLoaded(filename);
                    }
				}
				else if (filename.equals(currentFilename))
				{
					// switch files
					switchCurrentFile(filename, true);

					if (filename.equals(pendingFilename))
					{
						/** clean up */
						pendingFilename = "";
					}

					// update last activity time, to see if the file was changed or not
					AudioCacheService.this.lastActivityTime = System.currentTimeMillis();

					broadcastLoaded(filename);

					/** clean up */
					loadingFilename = "";
				}
			}
			else if ("com.MiraLor.Latestsong.SAINtJHN.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				// broadcast the cancellation to receivers who requested the load
				// if this only affects a merge, doesn't matter because it doesn't
				// broadcast anything
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only the load this service is tracking is reported; cancelled merges stay
				// silent.
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);

					/** clean up */
					loadingFilename = "";
				}
			}
			else if ("com.MiraLor.Latestsong.SAINtJHN.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				// just broadcast an error
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra("com.MiraLor.Latestsong.SAINtJHN.extra.MERGE_AND_DELETE", false);
				// Errors in a merge load are dropped without any broadcast.
				if (!mergeAndDelete && filename != null && filename.equals(loadingFilename))
				{
					// broadcast error
					broadcastError();

					// clean up
					loadingFilename = "";
				}
			}
		}
    }

	/**
	 * Each of the three save outcomes clears savingFilename, so startSaving accepts the same
	 * filename again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.MiraLor.Latestsong.SAINtJHN.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				// update the last save time
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A result for any other filename is ignored; once startSaving has moved on to
				// another file, the older save no longer updates lastSaveTime.
				if (filename != null && filename.equals(savingFilename))
				{
					// A save time later than lastActivityTime makes hasUnsavedChanges false.
					lastSaveTime = System.currentTimeMillis();

					// broadcast the save
					broadcastSaved(filename);

					// cleanup
					savingFilename = "";

					// use the pending filename if there is one
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						// load the pending file
						loadFile(pendingFilename);

						// clear pending file
						pendingFilename = "";
					}
				}
			}
			else if ("com.MiraLor.Latestsong.SAINtJHN.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				// broadcast the error
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename))
				{
					// lastSaveTime stays as it was, so the changes still count as unsaved and the
					// next saveCacheIfChanged tries again.
					broadcastError();

					// cleanup
					savingFilename = "";

					// use next file if there is one
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						// load the pending file
						loadFile(pendingFilename);

						// clear pending file
						pendingFilename = "";
					}
				}
			}
			else if ("com.MiraLor.Latestsong.SAINtJHN.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				// broadcast cancellation
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename))
				{
					// broadcast the cancellation
					broadcastCancelled(filename);

					// cleanup
					savingFilename = "";

					// use next file if there is one
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						// load the pending file
						loadFile(pendingFilename);

						// clear pending file
						pendingFilename = "";
					}
				}
			}
		}
	}

    /**
     * download tags each request with the current filename, so currentFile is true when the
     * download was started for the map that is still current.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.MiraLor.Latestsong.SAINtJHN.extra.AUDIO_CACHE_FILENAME");
			boolean currentFile = filename != null &&
				filename.equals(currentFilename);
			if ("com.MiraLor.Latestsong.SAINtJHN.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				// set status
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				// A download counts as ours either by its tag or because its URI is already an
				// item of the current map.
				if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.contains(fromUri)))
				{
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					addPendingDownload(fromUri);
					// addPendingDownload ignores a URI that is already in the set, so a repeated
					// DOWNLOADING broadcast adds nothing.
					broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.MiraLor.Latestsong.SAINtJHN.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() == 0)
				{
					// null fromUri
					return;
				}

				// set status
				if (currentFile || cacheMap.contains(fromUri))
				{
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					// Marked cached before the status change, so listeners that react to
					// DOWNLOADED already see the item as cached.
					cacheMap.setCached(fromUri, true);
					cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

					// autoplay
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay)
					{
						// The pending intent travels through FileDownloader in the broadcast
						// extras; a cancelled one is ignored and the download still counts as
						// done.
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// the autoplay request is no longer valid
							}
						}
					}

					// Must be computed before the URI leaves pendingDownloads below; afterwards
					// isPendingDownload would return false.
					boolean ownDownload = currentFile || isPendingDownload(fromUri);

					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
						{
							// Dropping the empty set is harmless: addPendingDownload creates it
							// again and isPendingDownload treats null as empty.
							pendingDownloads = null;
						}
					}

					// broadcast downloaded
					broadcastDownloaded(fromUri, toPath);

					// Only downloads this service started moved the counter up. Example: two
					// downloads raise it to 2; the first completion leaves 1 and the notification
					// stays; the second gives 0, saves the map and leaves the foreground.
					if (ownDownload)
					{
						// requested by this service
						activeDownloadCount--;
						if (activeDownloadCount <= 0)
						{
							// no more downloads
							activeDownloadCount = 0;

							// save the cache
							saveCacheIfChanged();

							// remove this service from foreground
							stopForeground(true);
						}
					}
				}

				/** send to audio cache updater if it's not the current file */
				if (!currentFile)
				{
					/** request to add it to cache for filename */
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					// A download for another cache file is forwarded to AudioCacheUpdater, which
					// records it under that file's name.
					if (filename != null && !filename.isEmpty() &&
						fromUri != null && !fromUri.isEmpty() &&
						path != null && !path.isEmpty())
					{
						Intent cacheUpdaterIntent = new Intent("com.MiraLor.Latestsong.SAINtJHN.AudioCacheUpdater.action.SET_DOWNLOADED",
							null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null)
						{
							// All of the downloader's extras are copied, including the autoplay
							// ones, and the three keys below then overwrite their entries.
							cacheUpdaterIntent.putExtras(intent.getExtras());
						}
						cacheUpdaterIntent.putExtra("com.MiraLor.Latestsong.SAINtJHN.extra.AUDIO_CACHE_FILENAME", filename);
						cacheUpdaterIntent.putExtra("com.MiraLor.Latestsong.SAINtJHN.extra.KEY", fromUri);
						cacheUpdaterIntent.putExtra("com.MiraLor.Latestsong.SAINtJHN.extra.PATH", path);
						// On API 26 and later this calls startForegroundService, after which the
						// platform requires the started service to call startForeground promptly.
						ContextCompat.startForegroundService(AudioCacheService.this, cacheUpdaterIntent);
					}
				}
			}
			else if ("com.MiraLor.Latestsong.SAINtJHN.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				//get download progress
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				// Progress for downloads this service cannot place is ignored, so the notification
				// only follows its own downloads.
				if (fromUri == null || fromUri.length() == 0 || (!currentFile && !cacheMap.contains(fromUri)))
				{
					return;
				}

				long progressBytes = intent.getLongExtra("com.MiraLor.Latestsong.SAINtJHN.extra.PROGRESS_BYTES", 0L);
				long totalBytes = intent.getLongExtra("com.MiraLor.Latestsong.SAINtJHN.extra.TOTAL_BYTES", 0L);

				//show download progress
				String filePath = intent.getStringExtra(EXTRA_TO_PATH);
				String cleanFileName = "";
				if (filePath != null)
				{
					// Keeps only the last path segment. Example: "music/track.mp3" gives
					// "track.mp3", "a\\b.mp3" with no '/' gives "b.mp3", and "song.mp3" stays
					// whole.
					int lastSlashPos = filePath.lastIndexOf('/');
					if (lastSlashPos < 0)
					{
						lastSlashPos = filePath.lastIndexOf('\\');
					}
					if (lastSlashPos >= 0)
					{
						cleanFileName = filePath.substring(lastSlashPos + 1);
					}
					else
					{
						cleanFileName = filePath;
					}
				}
				// The builder is shared and mutated in place; posting under the foreground
				// notification's id updates that notification instead of adding one.
				Notification note = getNotificationBuilder().setContentText(cleanFileName)
					.setProgress((int)totalBytes, (int)progressBytes, false)
					.build();
				notificationManager.notify(R.id.audio_download_notification, note);
			}
			else if ("com.MiraLor.Latestsong.SAINtJHN.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// set status
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() == 0 || (!currentFile && !cacheMap.contains(fromUri)))
				{
					return;
				}

				// Unlike DOWNLOADED, the URI leaves pendingDownloads only when the download counts
				// as this service's own.
				cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

				boolean ownDownload = currentFile || isPendingDownload(fromUri);

				if (ownDownload)
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}

					// Balances the increment made in startForegroundNotification; the same release
					// appears in each end state of a download.
					activeDownloadCount--;

					if (activeDownloadCount <= 0)
					{
						// no more downloads
						activeDownloadCount = 0;

						// save the cache
						saveCacheIfChanged();

						// remove this service from foreground
						stopForeground(true);
					}
				}
			}
			else if ("com.MiraLor.Latestsong.SAINtJHN.FileDownloader.broadcast.ERROR".equals(action))
			{
				// set status
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() == 0 || (!currentFile && !cacheMap.contains(fromUri)))
				{
					return;
				}
				cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

				// broadcast the error
				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				// A downloader message is sent in EXTRA_FILE; without one, broadcastError sends an
				// empty EXTRA_FILE.
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Intent statusBroadcast = new Intent();
					statusBroadcast.setAction(AudioCacheService.BROADCAST_ERROR);
					statusBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					statusBroadcast.putExtra(AudioCacheService.EXTRA_FILE, errorMessage);
					localBroadcastManager.sendBroadcast(statusBroadcast);
				}
				else
				{
					broadcastError();
				}

				boolean ownDownload = currentFile || isPendingDownload(fromUri);

				if (ownDownload)
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}

					activeDownloadCount--;

					if (activeDownloadCount <= 0)
					{
						// no more downloads
						activeDownloadCount = 0;

						// save the cache
						saveCacheIfChanged();

						// remove this service from foreground
						stopForeground(true);
					}
				}
			}
		}
    }

    /**
     * These results concern items of another cache file, so cacheMap is not touched; whether the
     * download is this service's own is decided only by pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.MiraLor.Latestsong.SAINtJHN.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				// set status
				String key = intent.getStringExtra("com.MiraLor.Latestsong.SAINtJHN.extra.KEY");
				if (key == null || key.length() == 0)
				{
					// null key
					return;
				}

				String path = intent.getStringExtra("com.MiraLor.Latestsong.SAINtJHN.extra.PATH");

				// autoplay
				boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				if (autoplay)
				{
					PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					if (autoplayIntent != null)
					{
						try
						{
							autoplayIntent.send();
						}
						catch (PendingIntent.CanceledException e)
						{
							// the autoplay request is no longer valid
						}
					}
				}

				// True when the downloader's DOWNLOADED broadcast left the key in
				// pendingDownloads, which happens when the URI was neither tagged with the current
				// file nor in the current map; the counter is released here.
				boolean ownDownload = isPendingDownload(key);
				if (ownDownload)
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}

					// broadcast downloaded
					broadcastDownloaded(key, path);

					activeDownloadCount--;
					if (activeDownloadCount <= 0)
					{
						// no more downloads
						activeDownloadCount = 0;

						// save the cache
						saveCacheIfChanged();

						// remove this service from foreground
						stopForeground(true);
					}
				}
				else
				{
					// just broadcast
					broadcastDownloaded(key, path);
				}
			}
			else if ("com.MiraLor.Latestsong.SAINtJHN.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// broadcast cancellation
				String key = intent.getStringExtra("com.MiraLor.Latestsong.SAINtJHN.extra.KEY");
				if (key == null || key.length() == 0)
				{
					// null key
					return;
				}

				// Cancellation only releases the counter; no broadcast is sent.
				boolean ownDownload = isPendingDownload(key);

				if (ownDownload)
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}

					activeDownloadCount--;

					if (activeDownloadCount <= 0)
					{
						// no more downloads
						activeDownloadCount = 0;

						// save the cache
						saveCacheIfChanged();

						// remove this service from foreground
						stopForeground(true);
					}
				}
			}
			else if ("com.MiraLor.Latestsong.SAINtJHN.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.MiraLor.Latestsong.SAINtJHN.extra.KEY");
				if (key == null || key.length() == 0)
				{
					// null key
					return;
				}

				// An updater error releases the counter the same way, also without a broadcast.
				boolean ownDownload = isPendingDownload(key);
				if (ownDownload)
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}

					activeDownloadCount--;
					if (activeDownloadCount <= 0)
					{
						// no more downloads
						activeDownloadCount = 0;

						// save the cache
						saveCacheIfChanged();

						// remove this service from foreground
						stopForeground(true);
					}
				}
			}
		}
	}

    /////////////////////////////////////////////

    private CacheController.StatusListener statusListener = new CacheController.StatusListener()
	{
		@Override
		public final void onStatusChanged(String key, CacheItem.Status status)
		{
			// a status change means the cache has unsaved changes
			lastActivityTime = System.currentTimeMillis();

			Intent statusBroadcast = new Intent();
			statusBroadcast.setAction(BROADCAST_STATUS_CHANGE);
			statusBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			statusBroadcast.putExtra(EXTRA_STATUS, status.name());
			statusBroadcast.putExtra(EXTRA_FILE, key);
			localBroadcastManager.sendBroadcast(statusBroadcast);

			if (listener != null)
			{
				listener.onStatusChanged(key, status);
			}
		}
	};
    /**
     * Given to every AudioCacheMap this service creates or adopts; a removal becomes
     * BROADCAST_DELETED, or an error whose message names the path.
     */
    private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener()
	{
		@Override
		public final void onRemoved(String fromUri, String toPath, boolean success)
		{
			if (success)
			{
				broadcastDeleted(fromUri, toPath);
			}
			else
			{
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	/**
	 * The value passed as the first constructor argument of every AudioCacheMap created here.
	 */
	static int getDefaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Each call raises the counter by one, and each end state of an own download lowers it;
	 * calling startForeground again with the same id only replaces the notification.
	 */
	private void startForegroundNotification(Notification note)
	{
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, note);
	}

	/**
	 * 0 if never been saved.
	 */
	private long lastSaveTime;

	/**
	 * Last activity changed (like status).
	 */
	private long lastActivityTime;

	/**
	 * Set in onCreate; used to create the channel and to post progress updates.
	 */
	private NotificationManager notificationManager;

	/**
	 * These are still downloading files that were requested to be downloaded by this service.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Files in download queue or being downloaded.
	 */
	private int activeDownloadCount;

    /**
     * Built once by getNotificationBuilder and reused, so content text and progress persist
     * between updates until overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Assigned in onCreate; every broadcast method and receiver registration depends on that
     * having run.
     */
    LocalBroadcastManager localBroadcastManager;

    private final static String SHARED_PREFS = "AudioCacheService";
    /**
     * The stored key joins the prefix and filename, e.g. "notfound_" plus "cache2" gives
     * "notfound_cache2".
     */
    private final static String SP_NOTFOUND_KEY_PREFIX = "notfound_";
    private final static String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * An empty string means no save is in flight; startSaving refuses a second save of the same
     * filename while it holds that name.
     */
    private String savingFilename;
    /**
     * An empty string means no load is in flight; loadFile refuses to start the same load twice.
     */
    private String loadingFilename;
    private String currentFilename;
    private String pendingFilename;

    private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * The map all item methods use; null after onDestroy.
	 */
	private AudioCacheMap cacheMap;
	private CacheController.StatusListener listener;
	{
		currentFilename = "";
	    pendingFilename = "";
	    cacheMap = new AudioCacheMap(getDefaultCacheSize(), removalListener);
	}

	/**
	 * Null or empty filenames are ignored, and a null cache removes the entry instead of storing
	 * one.
	 */
	public static void putCache(String filename, AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0)
		{
			if (caches == null)
			{
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (caches != null)
			{
				if (cache != null)
				{
					caches.put(filename, cache);
				}
				else
				{
					caches.remove(filename);
				}
			}
		}
	}
	/**
	 * Returns null for an empty name, before any map exists, or when nothing is stored under the
	 * name.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		return filename == null || filename.length() <= 0 || caches == null ? null : caches.get(filename);

	}

	private static void markFileNotFound(Context context, String filename)
	{
        if (filename != null && filename.length() > 0)
        {
            // apply writes the preference asynchronously, but later reads through the same
            // SharedPreferences object already see the value.
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
            if (sp != null)
            {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null)
                {
                    spe.putBoolean(SP_NOTFOUND_KEY_PREFIX + filename, true);
                    spe.apply();
                }
            }
        }
    }

    /**
     * The saver intent carries only the filename, so the map is first put in caches under that
     * name. Example: while "a" is saving, another request for "a" is dropped, but a request for
     * "b" starts at once and takes over savingFilename.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap)
	{
		if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename))
		{
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			putCache(filename, cacheMap);

			saverIntent.putExtra(EXTRA_FILENAME, filename);

			savingFilename = filename;

			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

    final void loadFile(String filename)
	{
		// Starts the loader with a plain startService; a second request for the same filename
		// while it is loading does nothing.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
		{
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra(EXTRA_FILENAME, filename);

			loadingFilename = filename;

			startService(loaderIntent);

			if (filename.equals(pendingFilename))
			{
				/** clean up */
				pendingFilename = "";
			}
		}
	}
    private void switchCurrentFile(String filename, boolean mergeCurrent)
	{
		// With no map stored, an empty map is installed and filled by loading the file; with a
		// stored map, its listeners are attached, and when mergeCurrent is set the current items
		// are merged into it first.
		AudioCacheMap newCache = getCache(filename);

		if (newCache == null)
		{
		    cacheMap = new AudioCacheMap(getDefaultCacheSize(), removalListener);
		    cacheMap.statusListener = statusListener;
		    putCache(filename, cacheMap);
		    loadFile(filename);
		}
		else
		{
		    newCache.removalListener = removalListener;
		    newCache.statusListener = statusListener;

		    // keep the items of the current map in the new one
		    if (mergeCurrent && cacheMap != null && newCache != cacheMap)
		    {
		        newCache.merge(cacheMap);
		    }

		    // switch to new map
		    cacheMap = newCache;
		}
		currentFilename = filename;
	}
    /**
     * Saves under currentFilename; startSaving ignores the request while that name is empty or
     * already saving.
     */
    private void saveCacheIfChanged()
	{
		if (hasUnsavedChanges())
		{
		    startSaving(currentFilename, cacheMap);
		}
	}
    private boolean hasUnsavedChanges()
	{
		// Example: a status change at 5000 ms with lastSaveTime 0 gives true; a save completing at
		// 6000 ms gives false until the next change.
		return this.lastActivityTime > this.lastSaveTime;
	}
    private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			// The channel id must match the channel created in onCreate for the notification to
			// show on API 26 and later.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}
    private void broadcastSaved(String filename)
	{
		Intent cacheSavedIntent = new Intent();
		cacheSavedIntent.setAction(BROADCAST_SAVED);
		cacheSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cacheSavedIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(cacheSavedIntent);
	}
    /**
     * Always saves the current map, under whatever filename is given.
     */
    private void saveCache(String filename)
	{
	    startSaving(filename, cacheMap);
	}
    private void addPendingDownload(String key)
	{
		if (pendingDownloads == null)
		{
			// ArraySet keeps one entry for each URI, so adding a URI twice leaves a single entry.
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}
    final void broadcastCancelled(String filename)
	{
		// Every broadcast here carries CATEGORY_DEFAULT, as do the filters this service registers.
		Intent status = new Intent();
		status.setAction(BROADCAST_CANCELLED);
		status.addCategory(Intent.CATEGORY_DEFAULT);
		status.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(status);
	}
    private void broadcastDownloading(String key, String path)
	{
		Intent status = new Intent();
		status.setAction(BROADCAST_DOWNLOADING);
		status.addCategory(Intent.CATEGORY_DEFAULT);
		status.putExtra(EXTRA_FROM_URI, key);
		status.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(status);
	}
    final void broadcastDownloaded(String key, String path)
	{
		Intent status = new Intent();
		status.setAction(BROADCAST_DOWNLOADED);
		status.addCategory(Intent.CATEGORY_DEFAULT);
		status.putExtra(EXTRA_FROM_URI, key);
		status.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(status);
	}
    final void broadcastError()
	{
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends an empty EXTRA_FILE and no message.
		error.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(error);
	}
    final void broadcastLoaded(String filename)
	{
		Intent status = new Intent();
		status.setAction(BROADCAST_LOADED);
		status.addCategory(Intent.CATEGORY_DEFAULT);
		status.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(status);
	}
    final boolean isPendingDownload(String fromUri)
	{
		// False for a null URI or when no downloads are pending.
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}
    final void broadcastDeleted(String fromUri, String path)
	{
		Intent status = new Intent();
		status.setAction(BROADCAST_DELETED);
		status.addCategory(Intent.CATEGORY_DEFAULT);
		status.putExtra(EXTRA_FROM_URI, fromUri);
		status.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(status);
	}

	public final void setCached(String key, boolean status)
	{
		if (cacheMap != null)
		{
			// These four methods write into the current map only; items of other cache files are
			// updated through AudioCacheUpdater.
			cacheMap.setCached(key, status);
		}
	}
	public final void setStatus(String key, CacheItem.Status status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(key, status);
		}
	}
	public final void updateItem(String key, int value)
	{
		if (cacheMap != null)
		{
			cacheMap.updateItem(key, value);
		}
	}
	public final void updateItem(String key, int value, CacheItem.Status status)
	{
		if (cacheMap != null)
		{
			cacheMap.updateItem(key, value, status);
		}
	}
    public final String getCacheDirectory()
    {
		// Returns an empty string after onDestroy.
		return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent)
	{
		// A URI already pending counts as success without starting a second download.
		if (isPendingDownload(fromUri))
		{
			return true;
		}

    	if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			if (!overwrite)
			{
				// Without overwrite, an item that is marked cached and whose file still exists is
				// reported as READY and not fetched again; a stale mark falls through to a new
				// download.
				if (cacheMap.isCached(fromUri))
				{
					String path = cacheMap.getPath(fromUri);
					File f = new File(path);
					if (f.exists())
					{
						// consider the operation complete since the file is cached already
						cacheMap.setStatus(fromUri, CacheItem.Status.READY);

						// broadcast already in cache
						broadcastAlreadyInCache(fromUri, path);

						return true;
					}
				}
			}

			// Without a network the method returns false and sets no status.
			if (NetworkChecker.isAvailable())
			{
				// set audio cache item status
				cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

				// start downloading
				new File(cacheMap.getDirectory()).mkdirs();

				// The new path is stored before the intent reads it back, so the map and the
				// downloader agree on the target file.
				String path = cacheMap.createPath(fromUri);
				cacheMap.setPath(fromUri, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
				intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
				// This tag is how the receivers later tell whether the download belongs to the map
				// that is current when it finishes.
				intent.putExtra("com.MiraLor.Latestsong.SAINtJHN.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.MiraLor.Latestsong.SAINtJHN.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
				{
					intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				}
				// the overwrite option has already been checked
				intent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				// Tells the downloader that a text/html response is not an acceptable result.
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.MiraLor.Latestsong.SAINtJHN.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				// The service goes foreground and the count rises only for a download started here.
				Notification note = getNotificationBuilder().setContentText("").build();
				startForegroundNotification(note);
				// The counter rises before the download starts, so its result always finds a count
				// to release.
				startService(intent);

				// save to pending downloads
				addPendingDownload(fromUri);

				return true;
			}
		}
		return false;
	}
	private void broadcastAlreadyInCache(String fromUri, String filePath)
	{
		Intent done = new Intent();
		done.setAction(BROADCAST_ALREADY_IN_CACHE);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(EXTRA_FROM_URI, fromUri);
		done.putExtra(EXTRA_TO_PATH, filePath);
		localBroadcastManager.sendBroadcast(done);
	}

    /**
     * Same name: nothing happens. No current file yet: the current items move into the new file.
     * Otherwise the current map is stored and saved under its own name before switching without
     * merging.
     */
    public final void setCurrentFile(String filename)
    {
        if (filename.length() > 0)
        {
        	if (cacheMap != null)
        	{
	            if (filename.equals(currentFilename))
	            {
	                // no new file
	                return;
	            }

	            if (currentFilename == null || currentFilename.length() <= 0)
	            {
	                // no file yet, keep the current items in the new file
	                switchCurrentFile(filename, true);
	                return;
	            }

	            // save the current file, which will surely change
			    putCache(currentFilename, cacheMap);
			    saveCache(currentFilename);
        	}
            // Also reached when cacheMap is null, switching without saving anything.
            switchCurrentFile(filename, false);
        }
    }
    public final void cancelDownload(String fromUri)
	{
		if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			CacheItem.Status itemStatus = cacheMap.getStatus(fromUri);
			// Only queued or running downloads can be cancelled; the downloader's CANCELLED
			// broadcast then updates the status and releases the counter.
			if (itemStatus == CacheItem.Status.QUEUED || itemStatus == CacheItem.Status.DOWNLOADING)
			{
				// cancel download using the intent service
				Intent intent = new Intent("com.MiraLor.Latestsong.SAINtJHN.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra("com.MiraLor.Latestsong.SAINtJHN.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.MiraLor.Latestsong.SAINtJHN.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}
	public final boolean isCached(String fromUri)
	{
		if (cacheMap != null)
		{
			// Reports the cached mark only; it does not check that the file exists.
			return cacheMap.isCached(fromUri);
		}
		return false;
	}
	public final boolean isInCache(String fromUri)
	{
		if (cacheMap != null)
		{
			return cacheMap.contains(fromUri);
		}
		return false;
	}
	public final String getCachedFilePath(String fromUri)
	{
		// Returns an empty string after onDestroy.
		return cacheMap != null ? cacheMap.getPath(fromUri) : "";
	}
	public final String getPartialFilePath(String fromUri)
	{
		return cacheMap != null ? cacheMap.getPartialPath(fromUri) : "";
	}
	public final boolean download(String fromUri)
	{
		// No overwrite, no autoplay and no pending intent.
		return download(fromUri, false, false, null);
	}
	public final boolean deleteCachedFile(final String fromUri)
	{
		// Only items marked cached are handled, and only while NetworkChecker reports a network;
		// otherwise false is returned and nothing changes.
		if (cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isAvailable()
			&& cacheMap.isCached(fromUri))
		{
			final String filePath = cacheMap.getPath(fromUri);
			if (filePath != null && filePath.length() > 0)
			{
				File deleteFile = new File(filePath);
				if (deleteFile.exists())
				{
					// The callback updates the map that held the file, even after a file switch or
					// onDestroy.
					final AudioCacheMap map = cacheMap;
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
					{
						@Override
						public final void onDeleted(boolean success)
						{
							if (success)
							{
								map.setCached(fromUri, false);
								map.setStatus(fromUri, CacheItem.Status.READY);
								broadcastDeleted(fromUri, filePath);
							}
							else
							{
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
							}
						}
					});
					task.execute(filePath);
				}
				else
				{
					// A file that is already gone is simply unmarked, without a DELETED broadcast.
					cacheMap.setCached(fromUri, false);
					cacheMap.setStatus(fromUri, CacheItem.Status.READY);
				}
			}
			// True means the request was accepted; the outcome of an existing file arrives later
			// through the callback.
			return true;
		}
		return false;
	}
    public final void mergeAndDelete(String filename)
	{
		// The loaded data is merged and the file deleted in the loader receiver when its result
		// arrives with MERGE_AND_DELETE set.
		if (filename.length() > 0)
		{
			boolean markedAsNotFound = false;
			SharedPreferences sp = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
			if (sp != null)
			{
				markedAsNotFound = sp.getBoolean(SP_NOTFOUND_KEY_PREFIX + filename, false);
			}
			// A name marked not found is never loaded again for merging.
			if (markedAsNotFound)
			{
				// don't try to merge and delete the file again
			}
			else if (!filename.equals(currentFilename))
			{
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra(EXTRA_FILENAME, filename);
				loaderIntent.putExtra("com.MiraLor.Latestsong.SAINtJHN.extra.MERGE_AND_DELETE", true);
				startService(loaderIntent);
			}
		}
	}
    final void broadcastErrorMessage(String fromUri, String message)
	{
		Intent status = new Intent();
		status.setAction(BROADCAST_ERROR);
		status.addCategory(Intent.CATEGORY_DEFAULT);
		// Unlike the downloader error path, the message goes in EXTRA_ERROR_MESSAGE and the URI in
		// EXTRA_FILE.
		status.putExtra(EXTRA_ERROR_MESSAGE, message);
		status.putExtra(EXTRA_FILE, fromUri);
		localBroadcastManager.sendBroadcast(status);
	}
	public final CacheItem getCacheItem(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.getItem(key);
		}
		else
		{
			// After onDestroy an empty item is returned instead of null.
			return CacheItem.empty();
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Notification channels exist only from API 26; the channel is low importance, hidden on
		// the lock screen, without badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			int importance = NotificationManager.IMPORTANCE_LOW;
			
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
			        getString(R.string.audio_manager_notification_channel),
					importance);
			channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

	    // Replaces the shared EMPTY map so the service never writes into it.
	    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
	    {
	    	cacheMap = new AudioCacheMap(getDefaultCacheSize(), removalListener);
	    }
		// The instance initializer could not attach this listener, so it is attached here before
		// any status change can happen.
		cacheMap.statusListener = statusListener;

		// Each receiver is registered only once; the null checks guard against registering it
		// twice.
		if (downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.MiraLor.Latestsong.SAINtJHN.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.MiraLor.Latestsong.SAINtJHN.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.MiraLor.Latestsong.SAINtJHN.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.MiraLor.Latestsong.SAINtJHN.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.MiraLor.Latestsong.SAINtJHN.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		// register the cache saver receiver
	    if (saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.MiraLor.Latestsong.SAINtJHN.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.MiraLor.Latestsong.SAINtJHN.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.MiraLor.Latestsong.SAINtJHN.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Starting from no save in flight lets the first startSaving proceed.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.MiraLor.Latestsong.SAINtJHN.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.MiraLor.Latestsong.SAINtJHN.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.MiraLor.Latestsong.SAINtJHN.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.MiraLor.Latestsong.SAINtJHN.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter("com.MiraLor.Latestsong.SAINtJHN.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.MiraLor.Latestsong.SAINtJHN.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.MiraLor.Latestsong.SAINtJHN.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so no helper result reaches this service while it
		// tears down.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// save the cache
		saveCacheIfChanged();

		if (cacheMap != null)
		{
			// The map may stay in the static caches, so it must stop calling back into this
			// destroyed service.
			cacheMap.statusListener = null;
			cacheMap.removalListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        String action = intent.getAction();
        if (action.equals(ACTION_START))
        {
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
        	// get filename
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// When neither the extra nor the current file gives a name, startSaving ignores the
        	// empty name.
        	if (filename == null || filename.length() == 0)
        	{
        		// use current file
        		if (currentFilename != null && currentFilename.length() > 0)
        		{
        			filename = currentFilename;
        		}
        	}

        	boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
        	// Without the flag the map is saved unconditionally.
        	if (!onlyIfChanged || hasUnsavedChanges())
        	{
        	    saveCache(filename);
        	}
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
        	// load cache
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// get filename
        	if (filename == null || filename.length() == 0)
        	{
        		// use current file
        		if (currentFilename != null && currentFilename.length() > 0)
        		{
        			filename = currentFilename;
        		}
        	}

        	// loadFile ignores an empty filename.
        	loadFile(filename);
        }
        else if (action.equals(ACTION_SET_ITEM))
		{
		}
		else if (action.equals(ACTION_DOWNLOAD))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The return value is not used; failure shows only as no status change.
            download(fromUri, overwrite, autoPlay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }

		// The system does not restart the service after killing it; pending work is lost unless
		// started again.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the platform call onRebind when clients bind again.
		return true;
	}
}
