/*
 * Robolectric tests of AudioCacheService. They cover saving and loading cache files by name,
 * switching the current file, merging another file in, deleting cached files directly or by
 * eviction, item queries, and recording a download against a cache file other than the current
 * one. Requests go through onStartCommand or the public methods, then host.settle() runs. The
 * broadcasts each request produces are compared by the last segment of their action.
 */
package com.MiraLor.Latestsong.SAINtJHN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String SONG = "http://localhost/song.mp3";
	private Host host;
	private AudioCacheService service;
	private List<Intent> got;

	@Before
	public void setUp()
	{
		host = new Host();
		service = host.service(AudioCacheService.class);
		// Every broadcast with one of these six actions is appended to got in arrival order, and
		// actions() drains it.
		got = host.listen(AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
			AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR,
			AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_DOWNLOADED);
	}

	/**
	 * Sends the request straight to onStartCommand with the name and onlyIfChanged extras, then
	 * settles so the caller can check the outcome.
	 */
	private void start(String action, String filename, boolean onlyIfChanged)
	{
		Intent intent = new Intent(action);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		intent.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, onlyIfChanged);
		service.onStartCommand(intent, 0, 1);
		host.settle();
	}

	private String actions()
	{
		StringBuilder result = new StringBuilder();
		for (Intent intent : got)
		{
			// Keeps only the text after the last dot, so "...broadcast.SAVED" becomes "SAVED".
			// Clearing got afterwards means each check sees only new broadcasts.
			result.append(intent.getAction().replaceAll(".*\\.", "")).append(' ');
		}
		got.clear();
		return result.toString().trim();
	}

	/** Writes a cache file holding SONG, cached at path, and makes it the current file. */
	private void current(String name, String path) throws IOException
	{
		FileOutputStream out = service.openFileOutput(name, Context.MODE_PRIVATE);
		// Each line is tab-separated: URI, status, cached flag, value and path. Here SONG is
		// DOWNLOADED and cached, with value 7.
		out.write((SONG + "\tDOWNLOADED\ttrue\t7\t" + path + "\n").getBytes());
		out.close();
		service.setCurrentFile(name);
		host.settle();
		// Broadcasts from switching files are discarded, so the test starts from an empty list.
		got.clear();
	}

	private String cachedSong() throws IOException
	{
		// An empty file inside the cache directory, so its deletion can be observed.
		File song = new File(service.getCacheDirectory(), "song.mp3");
		song.getParentFile().mkdirs();
		new FileOutputStream(song).close();
		current("current", song.getPath());
		return song.getPath();
	}

	@Test
	public void savesAndLoadsTheCurrentFile() throws IOException
	{
		service.setCurrentFile("saved");
		host.settle();
		service.setStatus(SONG, CacheItem.Status.QUEUED);
		// An empty name and then a null name, both with onlyIfChanged, are expected to give ERROR,
		// the STATUS_CHANGE from setStatus and SAVED, in that order.
		start(AudioCacheService.ACTION_SAVE_CACHE, "", true);
		start(AudioCacheService.ACTION_SAVE_CACHE, null, true);
		assertEquals("ERROR STATUS_CHANGE SAVED", actions());
		start(AudioCacheService.ACTION_SAVE_CACHE, "saved", false);
		assertEquals("SAVED", actions());

		FileOutputStream out = service.openFileOutput("saved", Context.MODE_APPEND);
		out.write("http://localhost/other.mp3\tDOWNLOADED\ttrue\t0\t/music/other.mp3\n".getBytes());
		out.close();
		AudioCacheService.putCache("saved", null);
		// The appended other.mp3 line exists only on disk. Finding it cached shows that the load
		// with an empty name read the current file "saved", while SONG keeps the QUEUED status
		// saved earlier.
		start(AudioCacheService.ACTION_LOAD_CACHE, "", false);
		assertEquals("LOADED", actions());
		assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(SONG).status);
		assertTrue(service.isCached("http://localhost/other.mp3"));
	}

	@Test
	public void setCurrentFileSavesTheOldAndLoadsTheNew()
	{
		service.setCurrentFile("old");
		host.settle();
		service.setStatus(SONG, CacheItem.Status.QUEUED);
		// Switching files writes "old" to disk and starts "new" without SONG, and switching back
		// reads "old" again.
		service.setCurrentFile("new");
		host.settle();
		assertTrue(service.getFileStreamPath("old").exists());
		assertFalse(service.isInCache(SONG));
		service.setCurrentFile("old");
		host.settle();
		assertTrue(service.isInCache(SONG));
	}

	@Test
	public void mergeAndDeleteJoinsAnotherFileOnce() throws IOException
	{
		// "other" holds SONG at /music/song.mp3 but "current" does not, so SONG is not cached
		// until the merge. The merge broadcasts LOADED and deletes "other".
		current("other", "/music/song.mp3");
		service.setCurrentFile("current");
		host.settle();
		assertFalse(service.isCached(SONG));
		got.clear();
		service.mergeAndDelete("other");
		host.settle();
		assertEquals("LOADED", actions());
		assertTrue(service.isCached(SONG));
		assertEquals("/music/song.mp3", service.getCachedFilePath(SONG));
		assertFalse(service.getFileStreamPath("other").exists());
		// With "other" already deleted, a second merge broadcasts nothing.
		service.mergeAndDelete("other");
		host.settle();
		assertEquals("", actions());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws IOException
	{
		String path = cachedSong();
		Intent delete = new Intent(AudioCacheService.ACTION_DELETE);
		delete.putExtra(AudioCacheService.EXTRA_FROM_URI, SONG);
		service.onStartCommand(delete, 0, 1);
		host.settle();
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(SONG));
		// Only DELETED is compared, after any STATUS_CHANGE broadcasts are removed.
		assertEquals("DELETED", actions().replace("STATUS_CHANGE ", ""));
	}

	@Test
	public void itemsPastCapacityAreDeleted() throws IOException
	{
		String path = cachedSong();
		// Adding getDefaultCacheSize new items evicts the cached song as the least recently used,
		// which deletes its file. The first broadcast is DELETED and carries that path in
		// EXTRA_TO_PATH.
		for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++)
		{
			service.updateItem("http://localhost/" + i, i);
		}
		host.settle();
		assertFalse(new File(path).exists());
		assertFalse(service.isInCache(SONG));
		assertEquals(path, got.get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertEquals("DELETED", actions());
	}

	@Test
	public void queriesAndUpdates() throws IOException
	{
		// An unknown URI gives an empty path and a READY status.
		assertEquals("", service.getCachedFilePath(SONG));
		assertEquals(CacheItem.Status.READY, service.getCacheItem(SONG).status);
		current("current", "/music/a.mp3");
		assertTrue(service.isCached(SONG));
		// The partial download path is the cached path plus ".part".
		assertEquals("/music/a.mp3.part", service.getPartialFilePath(SONG));
		service.setCached(SONG, false);
		service.updateItem(SONG, 5, CacheItem.Status.QUEUED);
		assertFalse(service.isCached(SONG));
		assertEquals(5, service.getCacheItem(SONG).value);
		assertTrue(service.getCacheDirectory().endsWith("Music/Latestsong"));
		host.settle();
		// updateItem with QUEUED broadcasts a status change whose EXTRA_STATUS is the status name.
		assertEquals("QUEUED", got.get(0).getStringExtra(AudioCacheService.EXTRA_STATUS));
	}

	@Test
	public void downloadForAnotherFileIsRecordedThere() throws IOException
	{
		service.setCurrentFile("current");
		host.settle();
		// This download finished for the cache file "earlier", not the current one. The service
		// rebroadcasts DOWNLOADED and records SONG as cached and DOWNLOADED in "earlier", while
		// the current cache stays without it.
		Intent done = new Intent("com.MiraLor.Latestsong.SAINtJHN.FileDownloader.broadcast.DOWNLOADED");
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(AudioCacheService.EXTRA_FROM_URI, SONG);
		done.putExtra(AudioCacheService.EXTRA_TO_PATH, "/music/song.mp3");
		done.putExtra("com.MiraLor.Latestsong.SAINtJHN.extra.AUDIO_CACHE_FILENAME", "earlier");
		LocalBroadcastManager.getInstance(service).sendBroadcast(done);
		got.clear();
		host.settle();
		assertEquals("DOWNLOADED", actions());
		AudioCacheMap earlier = new AudioCacheMap(10, null);
		earlier.read(service.openFileInput("earlier"));
		assertTrue(earlier.isCached(SONG));
		assertEquals(CacheItem.Status.DOWNLOADED, earlier.getStatus(SONG));
		assertFalse(service.isInCache(SONG));
	}

	@Test
	public void emptyNamesAreIgnoredAndAMissingFileIsAnError()
	{
		// Empty names are ignored and produce no broadcasts, while a current file that does not
		// exist gives one ERROR.
		start(AudioCacheService.ACTION_SAVE_CACHE, "", false);
		start(AudioCacheService.ACTION_LOAD_CACHE, "", false);
		service.setCurrentFile("");
		assertEquals("", actions());
		service.setCurrentFile("absent");
		host.settle();
		assertEquals("ERROR", actions());
	}
}
