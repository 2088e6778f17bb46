package com.MiraLor.Latestsong.SAINtJHN;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by URI, at most maxItems of them: past that the least recently used item is dropped
 * and its cached file deleted. The service changes it on the main thread while the helper services
 * read and write it on their workers, so every access holds the map's lock.
 */
public class AudioCacheMap
{
	public interface RemovalListener
	{
		void onRemoved(String fromUri, String toPath, boolean success);
	}

	/**
	 * Shared placeholder for a service that has no map of its own yet.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public volatile RemovalListener removalListener;
	public volatile CacheController.StatusListener statusListener;

	private final int maxItems;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	public AudioCacheMap(int maxItems, RemovalListener removalListener)
	{
		this.maxItems = maxItems;
		this.removalListener = removalListener;
	}

	/**
	 * Where a download is written until it is complete; FileDownloader uses the same rule.
	 */
	static String toPartialPath(String path)
	{
		return path + ".part";
	}

	public synchronized boolean contains(String key)
	{
		return items.containsKey(key);
	}

	/**
	 * CacheItem.empty() when the key is absent.
	 */
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.Status getStatus(String key)
	{
		return getItem(key).status;
	}

	public synchronized boolean isCached(String key)
	{
		return getItem(key).cached;
	}

	/**
	 * "" when the key is unknown.
	 */
	public synchronized String getPath(String key)
	{
		return getItem(key).path;
	}

	/**
	 * "" when the key has no path.
	 */
	public synchronized String getPartialPath(String key)
	{
		String path = getPath(key);
		return path.length() > 0 ? toPartialPath(path) : "";
	}

	public void setStatus(String key, CacheItem.Status status)
	{
		synchronized (this)
		{
			put(key).status = status;
		}
		CacheController.StatusListener listener = statusListener;
		if (listener != null)
		{
			listener.onStatusChanged(key, status);
		}
	}

	public synchronized void setCached(String key, boolean cached)
	{
		put(key).cached = cached;
	}

	public synchronized void setPath(String key, String path)
	{
		put(key).path = path;
	}

	public synchronized void updateItem(String key, int value)
	{
		put(key).value = value;
	}

	public void updateItem(String key, int value, CacheItem.Status status)
	{
		updateItem(key, value);
		setStatus(key, status);
	}

	/**
	 * A new path in getDirectory(), named after the URI's last path segment.
	 */
	public String createPath(String fromUri)
	{
		String name = Uri.parse(fromUri).getLastPathSegment();
		if (name == null || name.length() == 0)
		{
			name = Integer.toHexString(fromUri.hashCode());
		}
		return new File(getDirectory(), name).getPath();
	}

	/**
	 * No Context reaches a map, so the songs go to a folder under the shared Music directory.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Latestsong").getPath();
	}

	/**
	 * Other's items are put in, replacing those with the same key.
	 */
	public void merge(AudioCacheMap other)
	{
		Map<String, CacheItem> copy;
		synchronized (other)
		{
			copy = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this)
		{
			items.putAll(copy);
			evict();
		}
	}

	/**
	 * A line an item, least recently used first: key, status, cached, value and path, tab separated.
	 */
	public void write(OutputStream out) throws IOException
	{
		Writer writer = new OutputStreamWriter(out, "UTF-8");
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				writer.write(entry.getKey() + "\t" + item.status.name() + "\t" + item.cached + "\t" + item.value + "\t" + item.path + "\n");
			}
		}
		writer.flush();
	}

	/**
	 * Puts in the items that write wrote; a line of another form is an IOException.
	 */
	public void read(InputStream in) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null)
		{
			String[] fields = line.split("\t", -1);
			if (fields.length != 5)
			{
				throw new IOException("Not an audio cache line: " + line);
			}
			CacheItem item = new CacheItem();
			try
			{
				item.status = CacheItem.Status.valueOf(fields[1]);
				item.value = Integer.parseInt(fields[3]);
			}
			catch (IllegalArgumentException e)
			{
				throw new IOException("Not an audio cache line: " + line);
			}
			item.cached = Boolean.parseBoolean(fields[2]);
			item.path = fields[4];
			synchronized (this)
			{
				items.put(fields[0], item);
				evict();
			}
		}
	}

	/**
	 * The key's item, created when absent; called with the lock held.
	 */
	private CacheItem put(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
			evict();
		}
		return item;
	}

	/**
	 * Drops the least recently used items past maxItems, deletes their cached files and tells
	 * removalListener whether each delete worked; called with the lock held.
	 */
	private void evict()
	{
		Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
		while (items.size() > maxItems && iterator.hasNext())
		{
			Map.Entry<String, CacheItem> eldest = iterator.next();
			iterator.remove();
			CacheItem item = eldest.getValue();
			RemovalListener listener = removalListener;
			if (item.cached && item.path.length() > 0)
			{
				boolean success = new File(item.path).delete();
				if (listener != null)
				{
					listener.onRemoved(eldest.getKey(), item.path, success);
				}
			}
		}
	}
}
