/*
 * Tests Playlist.PlaylistFile and Playlist.PlaylistBuilder directly in the application's private
 * files. A written playlist must read back field for field, and a file that is not a playlist must
 * fail on open. Setting a cancel reason makes read() return null, and calling cancel() makes
 * build() return null.
 */
package com.MiraLor.Latestsong.SAINtJHN;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	final Context context = RuntimeEnvironment.getApplication();

	Playlist.PlaylistFile open(String name) throws Exception {
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.open(context, name);
		return file;
	}

	/**
	 * Joins fields with "|" and each track as filename,title,description,type; a null field prints
	 * as "null", so missing values show in the expected string.
	 */
	static String text(Playlist p) {
		String text = p.id + "|" + p.title + "|" + p.description + "|" + p.copyright + "|"
				+ p.author + "|" + p.image;
		for (AudioItem item : p.tracks) {
			text += "|" + item.filename + "," + item.title + "," + item.description + "," + item.type;
		}
		return text;
	}

	@Test
	public void fileRoundTrip() throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "T");
		builder.copyright = "C";
		builder.image = "I";
		Playlist playlist = builder.addTracks(new String[] {"u1", "u2"}, new String[] {"t1", "t2"},
				new String[] {"d1", null}, new String[] {"y1", "y2"}).build();
		long before = System.currentTimeMillis();
		new Playlist.PlaylistFile(playlist).write(context, "p");
		Playlist.PlaylistFile file = open("p");
		assertFalse(file.hasFailed());
		// The stored timestamp must fall between the moment before writing and now.
		assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
		Playlist read = file.read(context);
		// The missing description and author and the second track's null description must come
		// back as null.
		assertEquals("id|T|null|C|null|I|u1,t1,d1,y1|u2,t2,null,y2", text(read));
		assertNull(read.author);
		assertNull(read.tracks.get(1).description);
	}

	@Test
	public void otherFilesFail() throws Exception {
		for (String content : new String[] {"", "not a playlist"}) {
			// MODE_PRIVATE replaces "x" on each pass, so each content is tested on its own; the
			// message names the content that did not fail.
			OutputStream out = context.openFileOutput("x", Context.MODE_PRIVATE);
			out.write(content.getBytes("UTF-8"));
			out.close();
			assertTrue(content, open("x").hasFailed());
		}
	}

	@Test
	public void cancelledReadStops() throws Exception {
		new Playlist.PlaylistFile(PlaylistManagerTest.sample()).write(context, "c");
		Playlist.PlaylistFile file = open("c");
		// The reason is set after open and before read, so read() stops, returns null and is no
		// longer reading.
		file.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
		assertNull(file.read(context));
		assertTrue(file.isCancelled());
		assertFalse(file.isReading());
	}

	@Test
	public void cancelledBuilderStops() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "T");
		builder.cancel();
		// After cancel(), build() returns null even though tracks were added.
		assertNull(builder.addTracks(new String[] {"u"}, null, null, null).build());
		assertTrue(builder.isCancelled());
	}
}
