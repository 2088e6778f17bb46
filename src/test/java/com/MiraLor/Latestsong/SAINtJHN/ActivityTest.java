/*
 * Robolectric tests of the player screen. They check that the first launch saves the playlist and
 * the next launch loads it, that a tap downloads a track from a local HTTP server and a long tap
 * shows its ID3v1 details, and that landscape shows more grid columns. Each test launches a fresh
 * screen through Host and calls host.settle() after each action before asserting.
 */
package com.MiraLor.Latestsong.SAINtJHN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.widget.GridLayoutManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest
{
	/**
	 * Status broadcast actions are the manager's action prefix plus "broadcast.", so the second
	 * launch listens for PREFIX + "PLAYLIST_LOADED".
	 */
	private static final String PREFIX = Audioplayer_1588777750_fd6a93c228_PlaylistManager.getActionPrefix() + "broadcast.";

	@Test
	public void firstStartSavesThePlaylistAndTheNextLoadsIt()
	{
		// With no playlist file yet, the first launch is expected to show three tracks, write
		// PLAYLIST_FILENAME and ask for the external storage write permission.
		Audioplayer_1588777750_fd6a93c228 screen = new Host().launch().get();
		assertEquals(3, screen.playlistView.getChildCount());
		assertEquals("Morning Tide", ((TextView) screen.playlistView.getChildAt(0)).getText().toString());
		assertTrue(screen.getFileStreamPath(Audioplayer_1588777750_fd6a93c228.PLAYLIST_FILENAME).exists());
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

		Host next = new Host();
		// Listening starts before the second launch so its load broadcast is caught; exactly one
		// must arrive, and it must be the loaded one rather than PLAYLIST_NOT_LOADED.
		List<?> loaded = next.listen(PREFIX + "PLAYLIST_LOADED", PREFIX + "PLAYLIST_NOT_LOADED");
		screen = next.launch().get();
		assertEquals(1, loaded.size());
		assertTrue(loaded.get(0).toString().contains("PLAYLIST_LOADED"));
		assertEquals("Slow River", screen.tracks.get(2).title);
	}

	@Test
	public void tapDownloadsAndLongTapShowsTheTrackInfo() throws IOException
	{
		// The last 128 bytes of this 600-byte file, from 472 on, form an ID3v1 tag. "TAG" is at
		// 472, the title at 475, the artist at 472+33=505, the album at 472+63=535 and the year at
		// 472+93=565, which are the offsets TrackInfo.read uses.
		final byte[] song = new byte[600];
		System.arraycopy("TAGTitle".getBytes(), 0, song, 472, 8);
		System.arraycopy("Artist".getBytes(), 0, song, 505, 6);
		System.arraycopy("Album".getBytes(), 0, song, 535, 5);
		System.arraycopy("2020".getBytes(), 0, song, 565, 4);
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
				// The declared length is the song's 600 bytes, and the cached file's length is
				// checked against it.
				exchange.sendResponseHeaders(200, song.length);
				exchange.getResponseBody().write(song);
				exchange.close();
			}
		});
		server.start();
		try
		{
			Host host = new Host();
			Audioplayer_1588777750_fd6a93c228 screen = host.launch().get();
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
			// Track 0 is pointed at the local server and the view is refreshed, so the tap below
			// downloads from it.
			screen.tracks.set(0, new AudioItem(url, "Song", "", "audio/mpeg"));
			Audioplayer_1588777750_fd6a93c228.refreshPlaylistView(screen);
			host.settle();
			screen.playlistView.getChildAt(0).performClick();
			host.settle();
			String path = screen.cacheService.getCachedFilePath(url);
			assertEquals(song.length, new File(path).length());

			screen.playlistView.getChildAt(0).performLongClick();
			host.settle();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			// The title comes from the playlist entry "Song", not from the tag's "Title", because
			// TrackInfo reads only the artist, album and year.
			assertEquals("Song Artist Album 2020", screen.infoTitle + " " + screen.infoArtist + " " + screen.infoAlbum + " " + screen.infoYear);
			assertTrue(screen.infoView.getText().toString().contains("Artist: Artist"));

			screen.playlistView.getChildAt(1).performLongClick();
			host.settle();
			// Track 1 has no cached file, so no tag is read. Its empty artist gives the double
			// space, and its filename is recorded as failed.
			assertEquals("City Lights  http://localhost:8765/city_lights.mp3", screen.infoTitle + " " + screen.infoArtist + " " + screen.infoFilename);
			assertEquals("http://localhost:8765/city_lights.mp3", screen.failedFilename);

			new File(path).delete();
			// The cache still names the path but the file is gone, so the info read fails. The
			// test expects the unable-to-get-track-info toast and the URL recorded as failed.
			screen.playlistView.getChildAt(0).performLongClick();
			host.settle();
			assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			assertEquals(url, screen.failedFilename);
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void landscapeShowsMoreColumns()
	{
		Audioplayer_1588777750_fd6a93c228 screen = new Host().launch().get();
		assertEquals(Audioplayer_1588777750_fd6a93c228.SPAN_COUNT, ((GridLayoutManager) screen.playlistView.getLayoutManager()).getSpanCount());
		// Adding the landscape qualifier gives the next launch a landscape configuration, where it
		// must use more than SPAN_COUNT columns.
		RuntimeEnvironment.setQualifiers("+land");
		screen = new Host().launch().get();
		GridLayoutManager grid = (GridLayoutManager) screen.playlistView.getLayoutManager();
		int columns = grid.getSpanCount();
		assertTrue(columns > Audioplayer_1588777750_fd6a93c228.SPAN_COUNT);
		// Reattached to the window, the grid keeps its columns.
		ViewGroup parent = (ViewGroup) screen.playlistView.getParent();
		parent.removeView(screen.playlistView);
		parent.addView(screen.playlistView);
		assertEquals(columns, grid.getSpanCount());
	}
}
