/*
 * Shows the playlist in a two-column grid and lets each track be downloaded or inspected. The
 * playlist manager is asked to load the saved playlist; its broadcasts fill the track list, and if
 * nothing is saved, the playlist is built from resource arrays and saved under the same filename.
 * The bound AudioCacheService receives downloads, but only after the connection completes. A long
 * tap shows the progress dialog and starts an ItemLoader whose result reaches showItemResult,
 * which fills the info fields that dialog 2 displays.
 */
package com.MiraLor.Latestsong.SAINtJHN;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The song player screen: the playlist in a grid, a tap downloads a track into the audio cache and
 * a long tap shows its info.
 */
public class Audioplayer_1588777750_fd6a93c228 extends Activity {

	/**
	 * The name used both to load the playlist and to save it after expansion, so the next run's
	 * load finds the expanded playlist.
	 */
	static final String PLAYLIST_FILENAME = "playlist";
	static final String CACHE_FILENAME = "audio_cache";
	/**
	 * Columns passed to ColumnGridLayoutManager; DisplayHelper treats a span count as meant for
	 * the display's portrait width.
	 */
	static final int SPAN_COUNT = 2;

	String failedFilename;
	/**
	 * Text shown by dialog 2; clearTrackFields resets all of these and infoReady together.
	 */
	String infoTitle = "";
	String infoArtist = "";
	String infoAlbum = "";
	String infoYear = "";
	String infoComment = "";
	String infoFilename = "";
	boolean infoReady;

	/**
	 * Filled in place, so the adapter, which reads this list directly, needs only a notify after
	 * each change.
	 */
	final List<AudioItem> tracks = new ArrayList<AudioItem>();
	RecyclerView playlistView;
	TextView infoView;
	/**
	 * Null until onServiceConnected runs and again after a disconnect; download and loadInfo check
	 * for it.
	 */
	AudioCacheService cacheService;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Actions carry the manager's prefix, so only the suffix is compared; both
			// PLAYLIST_LOADED and PLAYLIST_EXPANDED take the else branch.
			if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
				// First run: expand an empty playlist from the arrays and save it for the next
				// runs.
				Audioplayer_1588777750_fd6a93c228_PlaylistManager.setLastLoadedPlaylist(
						new Playlist.PlaylistBuilder(getString(R.string.playlist_id),
								getString(R.string.playlist_title)).build());
				Intent expand = new Intent(Audioplayer_1588777750_fd6a93c228_PlaylistManager.getActionPrefix() + "action.EXPAND",
						null, context, Audioplayer_1588777750_fd6a93c228_PlaylistManager.class);
				// The four arrays are read together from resources to build the tracks.
				expand.putExtra(Audioplayer_1588775360_e3fe02a84d_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
				expand.putExtra(Audioplayer_1588775360_e3fe02a84d_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
				expand.putExtra(Audioplayer_1588775360_e3fe02a84d_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
				expand.putExtra(Audioplayer_1588775360_e3fe02a84d_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
				expand.putExtra(Audioplayer_1588775360_e3fe02a84d_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
				expand.putExtra(Audioplayer_1588775360_e3fe02a84d_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
				startService(expand);
			}
			else {
				tracks.clear();
				// Copies from the manager's last loaded playlist, which is where both a load and
				// an expansion are read from.
				tracks.addAll(Audioplayer_1588777750_fd6a93c228_PlaylistManager.getLastLoadedPlaylist().tracks);
				refreshPlaylistView(Audioplayer_1588777750_fd6a93c228.this);
			}
		} /* onReceive */
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Unchecked cast: a binder of any other type would throw ClassCastException here.
			cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
			// With a current file the service saves what it downloads.
			cacheService.setCurrentFile(CACHE_FILENAME);
		} /* onServiceConnected */

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		} /* onServiceDisconnected */
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made in code, so RecyclerView reads none of its own XML attributes.
		playlistView = new RecyclerView(this);
		playlistView.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
		playlistView.setAdapter(new TrackAdapter());
		setContentView(playlistView);

		String prefix = Audioplayer_1588777750_fd6a93c228_PlaylistManager.getActionPrefix() + "broadcast.";
		IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
		filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load starts, so the load's result broadcast cannot arrive before a
		// receiver is listening.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1588777750_fd6a93c228_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));

		// Binding is asynchronous: taps made before onServiceConnected are ignored by download.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// The songs go to shared storage.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Not awaited: onCreate carries on while the request is pending.
			requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
		}
	} /* onCreate */

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		// Pairs with bindService in onCreate; the receiver is removed first so no broadcast
		// reaches a destroyed activity.
		unbindService(cacheConnection);
		super.onDestroy();
	} /* onDestroy */

	/**
	 * Dialog 2 shows the track's info fields, dialog 3 waits while they load.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.loading_track_info));
			return progress;
		}
		if (id == 2) {
			// Kept in a field so that updateTrackFields can rewrite the open dialog after the info
			// arrives.
			infoView = new TextView(this);
			infoView.setPadding(32, 32, 32, 32);
			updateTrackFields(this);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info)
					.setView(infoView).setPositiveButton(android.R.string.ok, null).create();
		}
		return super.onCreateDialog(id);
	} /* onCreateDialog */

	/**
	 * Shows the loaded info: the file's tag, the title and file alone for a track with no cached
	 * file, or an error for a file that can't be read.
	 */
	static void showItemResult(Audioplayer_1588777750_fd6a93c228 activity, AudioItem item, ItemResult result) {
		// A READ result calls the callback on the current thread; the other two outcomes are
		// posted to the UI thread.
		if (result.outcome == ItemResult.READ) {
			TrackInfoCallback callback = new TrackInfoCallbackImpl(activity, item);
			callback.onTrackInfo(result.trackInfo);
		}
		else if (result.outcome == ItemResult.NOT_CACHED) {
			activity.runOnUiThread(new ResetTrackRunnable(activity, item));
		}
		else {
			activity.runOnUiThread(new TrackInfoErrorRunnable(activity));
		}
	} /* showItemResult */

	static void clearTrackFields(Audioplayer_1588777750_fd6a93c228 activity) {
		activity.infoTitle = "";
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoFilename = "";
		activity.infoReady = false;
		updateTrackFields(activity);
	} /* clearTrackFields */

	static void updateTrackFields(Audioplayer_1588777750_fd6a93c228 activity) {
		// Null until dialog 2 is first created, so field changes made before then only update the
		// strings.
		if (activity.infoView != null) {
			activity.infoView.setText(activity.getString(R.string.info_title, activity.infoTitle) + "\n"
					+ activity.getString(R.string.info_artist, activity.infoArtist) + "\n"
					+ activity.getString(R.string.info_album, activity.infoAlbum) + "\n"
					+ activity.getString(R.string.info_year, activity.infoYear) + "\n"
					+ activity.getString(R.string.info_comment, activity.infoComment) + "\n"
					+ activity.getString(R.string.info_filename, activity.infoFilename));
		}
	} /* updateTrackFields */

	static void refreshPlaylistView(Audioplayer_1588777750_fd6a93c228 activity) {
		// Redraws every cell, since the track list is replaced as a whole.
		activity.playlistView.getAdapter().notifyDataSetChanged();
	} /* refreshPlaylistView */

	/**
	 * A tap downloads the track into the audio cache.
	 */
	void download(AudioItem item) {
		if (cacheService != null) {
			cacheService.download(item.filename);
		}
	} /* download */

	/**
	 * A long tap loads the track's info from its cached file, if it has one.
	 */
	void loadInfo(AudioItem item) {
		// Shown before the load starts so it is already visible while the info loads.
		showDialog(3);
		// "" is passed when the service is unbound or the track has no cached file.
		String path = cacheService != null && cacheService.isCached(item.filename) ?
				cacheService.getCachedFilePath(item.filename) : "";
		new ItemLoader(item.filename, path, new ItemResultListener(this, item)).execute();
	} /* loadInfo */

	/**
	 * A cell a track, showing its title.
	 */
	final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			TextView cell = new TextView(parent.getContext());
			// Fixed cell height of 160 pixels, with the width filling the grid column.
			RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 160);
			params.setMargins(4, 4, 4, 4);
			cell.setLayoutParams(params);
			cell.setPadding(16, 16, 16, 16);
			cell.setTextSize(18);
			cell.setTextColor(Color.WHITE);
			cell.setBackgroundColor(Color.rgb(0x1e, 0x5a, 0x8c));
			// An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
			return new RecyclerView.ViewHolder(cell) { };
		} /* onCreateViewHolder */

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final AudioItem item = tracks.get(position);
			((TextView) holder.itemView).setText(item.title);
			// Listeners are reset on every bind because recycled cells are given new items; the
			// final local captures this position's track.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					download(item);
				}
			});
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					loadInfo(item);
					// Consumes the long tap so that no click, and therefore no download, follows
					// it.
					return true;
				}
			});
		} /* onBindViewHolder */

		@Override
		public int getItemCount() {
			return tracks.size();
		} /* getItemCount */
	} /* TrackAdapter */
} /* Audioplayer_1588777750_fd6a93c228 */
