/*
 * Runs playlist loading, saving and expanding on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome by local broadcast. onHandleIntent dispatches on the
 * action: load reads a file through Playlist.PlaylistFile and may reject it by age, save writes
 * the shared current playlist, and expand rebuilds that playlist from four string-array resources
 * through Playlist.PlaylistBuilder, optionally saving it afterwards. Each step writes its
 * PlaylistStatus both to a volatile field and to shared preferences under "STATUS", so the static
 * helpers can answer for other components. Cancellation arrives through onStartCommand on the main
 * thread and is seen by onHandleIntent only after the work returns. The static currentPlaylist is
 * set by the loaded and expanded broadcasts and read by save and expand.
 */
package com.MiraLor.Latestsong.SAINtJHN;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588775360_e3fe02a84d_PlaylistManager extends IntentService {
	
	/**
	 * onHandleIntent matches these exactly; ACTION_CANCEL is acted on in onStartCommand instead.
	 */
	public static final String ACTION_LOAD = "com.MiraLor.Latestsong.SAINtJHN.Audioplayer_1588775360_e3fe02a84d.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.MiraLor.Latestsong.SAINtJHN.Audioplayer_1588775360_e3fe02a84d.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.MiraLor.Latestsong.SAINtJHN.Audioplayer_1588775360_e3fe02a84d.PlaylistManager.action.EXPAND";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them, and each one
	 * carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.MiraLor.Latestsong.SAINtJHN.Audioplayer_1588775360_e3fe02a84d.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.MiraLor.Latestsong.SAINtJHN.Audioplayer_1588775360_e3fe02a84d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.MiraLor.Latestsong.SAINtJHN.Audioplayer_1588775360_e3fe02a84d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.MiraLor.Latestsong.SAINtJHN.Audioplayer_1588775360_e3fe02a84d.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR =
			"com.MiraLor.Latestsong.SAINtJHN.Audioplayer_1588775360_e3fe02a84d.PlaylistManager.broadcast.ERROR";

	/**
	 * Shared by request intents and outgoing broadcasts; EXTRA_STATUS holds a PlaylistStatus
	 * name(). This prefix differs from the one getPackagePrefix returns.
	 */
	public static final String EXTRA_FILENAME = "com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String ACTION_CANCEL = "com.MiraLor.Latestsong.SAINtJHN.Audioplayer_1588775360_e3fe02a84d.PlaylistManager.action.CANCEL";
	
	/**
	 * Name of the private preferences file that holds the persisted status under the key "STATUS".
	 */
	public static final String PREFS_APPLICATION = "com.MiraLor.Latestsong.SAINtJHN.Audioplayer_1588775360_e3fe02a84d.PlaylistManager";

	public Audioplayer_1588775360_e3fe02a84d_PlaylistManager() {
		super("Audioplayer_1588775360_e3fe02a84d_PlaylistManager");
		// Only the in-memory copy starts as UNKNOWN; the preferences keep whatever was last
		// written until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	} /* Audioplayer_1588775360_e3fe02a84d_PlaylistManager */
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
	 * value is above zero. A load intent built without this extra falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1588775360_e3fe02a84d_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	} /* createLoadIntent */

	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Reused for writing as well as reading, so whichever operation ran last is what cancellation
	 * and onDestroy act on.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so it outlives any one service instance and is shared with other classes through the
	 * accessors below.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Nothing here sets it back to false, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled = false;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	} /* getCurrentPlaylist */
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	} /* setCurrentPlaylist */
	
	/**
	 * Returns UNKNOWN when the key is absent. Otherwise it parses the stored name back into the
	 * enum, which matches because putStatus only stores name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_APPLICATION, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	} /* readStatus */
	
	/**
	 * These checks read the last persisted status, not a running service, so they work from any
	 * component that has a ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.LOADING ||
				readStatus == PlaylistStatus.EXPANDING;
	} /* isLoadingOrExpanding */
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.EXPANDING; 
	} /* isExpanding */
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.SAVING || 
				readStatus == PlaylistStatus.EXPANDING;
	} /* isSavingOrExpanding */
	
	/**
	 * Matches the prefix of the action and broadcast constants, including the trailing dot, but
	 * not the EXTRA_ keys.
	 */
	public static String getPackagePrefix() {
		return "com.MiraLor.Latestsong.SAINtJHN.Audioplayer_1588775360_e3fe02a84d.PlaylistManager.";
	} /* getPackagePrefix */

	@Override 
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	} /* onCreate */
	
	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
	 * still busy with an earlier intent. It flags the loader and the builder, then stops the
	 * service. The cancel intent is still queued by super and reaches onHandleIntent, where it
	 * does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	} /* onStartCommand */
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so readers see the attempt
				// even when it fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loading because a cancel can land mid-read. A cancel wins over a
				// result that was read, even though loadPlaylist has already passed that result to
				// AudioService.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result means loadPlaylist stored STALE, NOT_FOUND or ERROR_LOADING, and
				// broadcastPlaylistNotLoaded reports that through EXTRA_STATUS.
				if (playlist != null) {
	        	 	broadcastPlaylistLoaded(playlist, filename);
				}
				else {
					broadcastPlaylistNotLoaded(filename);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The playlist to save comes from the static current playlist, not from the
				// intent; savePlaylist reports ERROR_SAVING when it is null.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);				
				Playlist playlist = currentPlaylist;
				String playlistID = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured here so error broadcasts can still carry it after playlist
				// has been replaced or set to null.
				playlistID = playlist.id;
				// A missing extra gives 0, which getStringArray cannot resolve as a resource, so
				// all four ids must be supplied.
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save happens only when the flag is set and filename is not empty. A null
				// filename passes this test but is then rejected by savePlaylist with
				// ERROR_SAVING.
				final boolean save = !"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (!cancelled) {
					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = 
									new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								String[] filenames = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] tracktypes = resources.getStringArray(trackTypesResID);
								
								expander.description = playlist.description;
								expander.copyright = playlist.copyright;
								expander.author = playlist.author;
								expander.image = playlist.image;
								playlist = expander.addTracks(filenames, titles, descriptions, tracktypes).build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
				}
				// The builder may be cancelled mid-build by onStartCommand or onDestroy; returning
				// here skips the success broadcast and the optional save.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				// On success the status becomes EXPANDED and AudioService is told. The broadcast
				// makes this the current playlist, and an optional save then moves the status on
				// to SAVED or ERROR_SAVING.
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.playlistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);
					if (save) {
						savePlaylist(playlist, filename);
					}
				}
				else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else if (ACTION_CANCEL.equals(action)) {
				/* Handled in onStartCommand. */
			}
		}
	} /* onHandleIntent */
	
	@Override 
	public void onDestroy() {
		// A SAVING status leaves the loader alone so the write can finish; a loader that is still
		// opening or reading is told to stop.
		if (status != PlaylistStatus.SAVING &&	/* Don't cancel an ongoing save. */
			loader != null && (loader.isOpening() || loader.isReading())) {	/* Cancel any reading */
			loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
		}
		if (expander != null && (expander.isAdding() ||		/* Cancel any expanding */
								expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	} /* onDestroy */
	
	/**
	 * The field supplies EXTRA_STATUS for the broadcasts; the preferences copy serves readStatus
	 * in other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	} /* setStatus */
	
	/**
	 * Returns null on cancel, failure, staleness, a missing file or an I/O error, each recorded in
	 * status. For example, with a one-day limit (86,400,000 ms) and a file stamped two days ago,
	 * age is 172,800,000, so the status is STALE. A timestamp in the future gives a negative age
	 * and is also STALE.
	 */
	private Playlist loadPlaylist(String pathname, 
			long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before open, so the time spent opening does not add to the
				// measured age.
				long now = System.currentTimeMillis();
				loader.open(this, pathname);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileMillisecs = loader.timestamp;
					long age = now - fileMillisecs;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					result =
							loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.playlistLoaded(result);
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	} /* loadPlaylist */

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before loader is replaced with a writer, so onDestroy sees SAVING and does
		// not cancel the write.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);
		if (loader != null) {
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	} /* savePlaylist */

////////////////////////////////////////////////////////////////////////////////

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		// currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get the
		// new playlist.
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	} /* broadcastPlaylistLoaded */
	
	private void broadcastPlaylistNotLoaded(String filename) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_STATUS, status.name());
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
	} /* broadcastPlaylistNotLoaded */
	
	/**
	 * The filename and playlist id are added only when they are not null; receivers find the cause
	 * in EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String playlistID) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_ERROR);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) {
				broadcast.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlistID != null) {
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
			}
			broadcastManager.sendBroadcast(broadcast);
	} /* broadcastError */
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	} /* broadcastPlaylistExpanded */
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	} /* broadcastPlaylistSaved */
	
////////////////////////////////////////////////////////////////////////////////

	private void putStatus(String key, PlaylistStatus status) {
		// commit writes synchronously, so the new status is on disk before any broadcast that
		// follows, and readStatus sees it when a receiver reacts.
		SharedPreferences prefs = getSharedPreferences(PREFS_APPLICATION, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
////////////////////////////////////////////////////////////////////////////////
} /* Audioplayer_1588775360_e3fe02a84d_PlaylistManager */
