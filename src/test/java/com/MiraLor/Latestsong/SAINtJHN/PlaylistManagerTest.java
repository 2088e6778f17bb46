/*
 * Runs the LOAD, EXPAND, SAVE and CANCEL actions of both classes in MANAGERS by starting their
 * intents through Host and reading back the local broadcasts. each() repeats a check for each
 * class with a fresh Host and sets type and prefix. intent(), run() and call() all read those two
 * fields, so they only work inside each(). call() reaches the managers' static methods by
 * reflection. run() turns the broadcasts from one settle into a "NAME:STATUS" string that the
 * tests compare.
 */
package com.MiraLor.Latestsong.SAINtJHN;

import static com.MiraLor.Latestsong.SAINtJHN.PlaylistStatus.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

/** Runs each action on both playlist managers through their intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys use this one prefix for both classes; only the action and broadcast names differ
	 * per class.
	 */
	static final String EXTRA = "com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.";
	static final Class<?>[] MANAGERS = {Audioplayer_1588775360_e3fe02a84d_PlaylistManager.class,
			Audioplayer_1588777750_fd6a93c228_PlaylistManager.class};

	interface Check { void run() throws Exception; }

	Class<?> type;
	String prefix;
	Host host;

	void each(Check check) throws Exception {
		for (Class<?> t : MANAGERS) {
			type = t;
			// Turns the class name's "_PlaylistManager" ending into ".PlaylistManager.", so
			// actions become prefix + "action.LOAD" and broadcasts become prefix +
			// "broadcast.ERROR".
			prefix = t.getName().replace("_PlaylistManager", ".PlaylistManager.");
			// A new Host clears both managers' current playlists, the AudioCacheService caches and
			// the broadcast manager, so the second class starts clean.
			host = new Host();
			check.run();
		}
	}

	Object call(String name, Object... args) throws Exception {
		// Three-letter names get the per-class suffix, for example "get" becomes
		// "getLastLoadedPlaylist" for the second class; other names are used as given.
		if (name.length() == 3) {
			name += type == MANAGERS[0] ? "CurrentPlaylist" : "LastLoadedPlaylist";
		}
		for (Method m : type.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				// The first declared method with the name is invoked statically, so overloads are
				// not told apart.
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	Intent intent(String action, String filename) {
		// An explicit intent for the manager class; the FILENAME extra may be null.
		return new Intent(prefix + "action." + action, null, host.application, type)
				.putExtra(EXTRA + "FILENAME", filename);
	}

	Intent expand(String filename) {
		// Adds the four array resources that the expanded tracks are read from.
		return intent("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
	}

	/** Starts the intents together and returns the broadcasts as "NAME:STATUS ...". */
	String run(Intent... intents) {
		String[] names = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR"};
		for (int i = 0; i < names.length; i++) {
			names[i] = prefix + "broadcast." + names[i];
		}
		// A new listener per run means the returned list holds only broadcasts from this run.
		List<Intent> got = host.listen(names);
		for (Intent intent : intents) {
			host.application.startService(intent);
		}
		// All intents are started before a single settle, so in cancel() the CANCEL intent is
		// delivered before the action it cancels.
		host.settle();
		String result = "";
		for (Intent b : got) {
			String status = b.getStringExtra(EXTRA + "STATUS");
			// Removes the prefix plus the ten characters of "broadcast.", for example leaving
			// "PLAYLIST_NOT_LOADED", and adds ":STATUS" when a status extra is present.
			result += " " + b.getAction().substring(prefix.length() + 10)
					+ (status == null ? "" : ":" + status);
		}
		return result.trim();
	}

	/**
	 * Builds a playlist with one track, "u" titled "t", and no track descriptions or types.
	 */
	static Playlist sample() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Title");
		builder.description = "D";
		builder.author = "A";
		builder.image = "I";
		return builder.addTracks(new String[] {"u"}, new String[] {"t"}, null, null).build();
	}

	void write(String name) throws Exception {
		new Playlist.PlaylistFile(sample()).write(host.application, name);
	}

	@Test
	public void load() throws Exception {
		each(() -> {
			write("a");
			assertEquals("PLAYLIST_LOADED", run(intent("LOAD", "a")));
			assertEquals("t", ((Playlist) call("get")).tracks.get(0).title);
			assertEquals(FRESH, call("readStatus", host.application));
			assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", run(intent("LOAD", "none")));
			// Waiting 20 ms makes file "a" older than the 10 ms MAX_AGE given below, so loading it
			// reports STALE.
			Thread.sleep(20);
			assertEquals("PLAYLIST_NOT_LOADED:STALE",
					run(intent("LOAD", "a").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
			// An empty filename gives an ERROR broadcast instead of PLAYLIST_NOT_LOADED.
			assertEquals("ERROR:ERROR_LOADING", run(intent("LOAD", "")));
			// Four bytes that are not a playlist file, so loading them fails with ERROR_LOADING
			// and the stored status stays the same.
			Files.write(host.application.getFileStreamPath("junk").toPath(), new byte[4]);
			assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", run(intent("LOAD", "junk")));
			assertEquals(ERROR_LOADING, call("readStatus", host.application));
		});
	}

	@Test
	public void expand() throws Exception {
		each(() -> {
			// With no current playlist, expanding fails.
			assertEquals("ERROR:ERROR_EXPANDING", run(expand(null)));
			call("set", sample());
			assertEquals("PLAYLIST_EXPANDED", run(expand(null)));
			assertEquals("Slow River", ((Playlist) call("get")).tracks.get(2).title);
			Field told = AudioService.class.getDeclaredField("playlist");
			told.setAccessible(true);
			// After expanding, AudioService's static playlist is the same object as the manager's
			// current playlist.
			assertSame(call("get"), told.get(null));
			call("set", sample());
			assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED",
					run(expand("e").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
			// The cast passes one null argument instead of a null varargs array.
			call("set", (Object) null);
			assertEquals("PLAYLIST_LOADED", run(intent("LOAD", "e")));
			Playlist read = (Playlist) call("get");
			// A playlist saved after expanding reloads with the sample's title, author and image
			// and three tracks.
			assertEquals("Title A I 3", read.title + " " + read.author + " " + read.image
					+ " " + read.tracks.size());
		});
	}

	@Test
	public void save() throws Exception {
		each(() -> {
			// Saving with no current playlist fails.
			assertEquals("ERROR:ERROR_SAVING", run(intent("SAVE", "s")));
			call("set", sample());
			assertEquals("PLAYLIST_SAVED", run(intent("SAVE", "s")));
			call("set", (Object) null);
			assertEquals("PLAYLIST_LOADED", run(intent("LOAD", "s")));
			assertEquals("D", ((Playlist) call("get")).description);
		});
	}

	@Test
	public void cancel() throws Exception {
		each(() -> {
			write("c");
			// A CANCEL delivered first makes LOAD report only CANCELLED_LOADING and leaves no
			// playlist.
			assertEquals("ERROR:CANCELLED_LOADING", run(intent("CANCEL", null), intent("LOAD", "c")));
			assertNull(call("get"));
			call("set", sample());
			assertTrue(run(intent("CANCEL", null), expand(null)).startsWith("ERROR:CANCELLED_EXPANDING"));
			// The cancelled expansion leaves the sample's single track unchanged; startsWith
			// allows more broadcasts after the error.
			assertEquals(1, ((Playlist) call("get")).tracks.size());
		});
	}

	@Test
	public void status() throws Exception {
		each(() -> {
			assertEquals(UNKNOWN, call("readStatus", host.application));
			for (PlaylistStatus s : PlaylistStatus.values()) {
				// The status lives in the shared preferences named by prefix without its trailing
				// dot, under "STATUS", as the enum name.
				host.application.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
						.edit().putString("STATUS", s.name()).commit();
				assertEquals(s, call("readStatus", host.application));
				// LOADING and EXPANDING count as loading, and SAVING and EXPANDING count as
				// saving.
				assertEquals(s == LOADING || s == EXPANDING, call("isLoadingOrExpanding", host.application));
				assertEquals(s == EXPANDING, call("isExpanding", host.application));
				assertEquals(s == SAVING || s == EXPANDING, call("isSavingOrExpanding", host.application));
			}
		});
	}
}
