/*
 * Robolectric tests of AudioCacheMap. They cover least-recently-used eviction with its removal
 * callback, merging one map into another, and writing a map to a stream and reading it back,
 * including rejection of a malformed stream.
 */
package com.MiraLor.Latestsong.SAINtJHN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
	@Test
	public void leastRecentlyUsedCachedItemIsDroppedWithItsFile() throws IOException
	{
		final List<String> removed = new ArrayList<>();
		// The capacity is 2. getItem("a") makes "b" the oldest, so adding "c" drops "b" with no
		// callback, since "b" was never cached. Adding "d" then drops "a", which deletes its file
		// and reports "a true".
		AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.RemovalListener()
		{
			@Override
			public void onRemoved(String fromUri, String toPath, boolean success)
			{
				removed.add(fromUri + " " + success);
			}
		});
		File file = File.createTempFile("song", ".mp3");
		map.setPath("a", file.getPath());
		map.setCached("a", true);
		map.setStatus("b", CacheItem.Status.READY);
		map.getItem("a");
		map.setStatus("c", CacheItem.Status.QUEUED);
		assertFalse(map.contains("b"));
		assertEquals(0, removed.size());
		map.setStatus("d", CacheItem.Status.QUEUED);
		assertFalse(map.contains("a"));
		assertFalse(file.exists());
		assertEquals("[a true]", removed.toString());
	}

	@Test
	public void mergeReplacesItemsWithTheSameKey()
	{
		// A null removal listener is accepted. After merge, "b" takes the other map's value 3 and
		// its status, while "a" keeps its value 1.
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.updateItem("a", 1);
		map.updateItem("b", 2);
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.updateItem("b", 3, CacheItem.Status.DOWNLOADED);
		map.merge(other);
		assertEquals(1, map.getItem("a").value);
		assertEquals(3, map.getItem("b").value);
		assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("b"));
	}

	@Test
	public void streamRoundTripAndBadLines() throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.updateItem("http://host/a.mp3", 4, CacheItem.Status.DOWNLOADED);
		// createPath names the file after the URI's last segment inside the map's directory, so
		// the copy must give that directory plus "a.mp3".
		map.setPath("http://host/a.mp3", map.createPath("http://host/a.mp3"));
		map.setCached("http://host/a.mp3", true);
		map.setStatus("http://host/b.mp3", CacheItem.Status.ERROR);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		map.write(out);
		AudioCacheMap copy = new AudioCacheMap(10, null);
		copy.read(new ByteArrayInputStream(out.toByteArray()));
		assertTrue(copy.isCached("http://host/a.mp3"));
		assertEquals(new File(map.getDirectory(), "a.mp3").getPath(), copy.getPath("http://host/a.mp3"));
		assertEquals(4, copy.getItem("http://host/a.mp3").value);
		// The status survives the round trip even for an item that was never cached.
		assertEquals(CacheItem.Status.ERROR, copy.getStatus("http://host/b.mp3"));
		assertFalse(copy.isCached("http://host/b.mp3"));
		try
		{
			// A stream not in the cache format must throw IOException rather than load as an empty
			// map.
			copy.read(new ByteArrayInputStream("not a cache\n".getBytes()));
			fail();
		}
		catch (IOException expected)
		{
		}
	}
}
