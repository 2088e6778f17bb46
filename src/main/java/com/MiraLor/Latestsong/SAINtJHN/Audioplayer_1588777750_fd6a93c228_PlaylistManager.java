/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist file and
 * rejects it when it is older than a maximum age. EXPAND builds a larger playlist from four
 * string-array resources on top of the last loaded one, and SAVE writes the last loaded playlist
 * to a file. CANCEL is caught in onStartCommand on the main thread, before it would wait in the
 * queue, and flags the running PlaylistFile or PlaylistBuilder. Each status change is kept in a
 * field and in private SharedPreferences, so other components can poll it through readStatus and
 * its helpers, while results go out as local broadcasts and a loaded or expanded playlist is kept
 * in a static field that later EXPAND and SAVE requests work from.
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

public class Audioplayer_1588777750_fd6a93c228_PlaylistManager extends IntentService
{
    /**
     * The current file and builder are replaced per operation and read from the main thread by
     * onStartCommand and onDestroy while the worker uses them, which is why these fields are
     * volatile.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only by a CANCEL request; nothing in this class clears it, so later LOAD and EXPAND
     * requests handled by the same instance report a cancelled result.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value given to setStatus; broadcastPlaylistNotLoaded and broadcastError
     * read its name for their STATUS extra.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance; it is set only when a loaded or expanded
     * playlist is broadcast, and EXPAND and SAVE read it.
     */
    private static Playlist lastLoadedPlaylist;
    
    public Audioplayer_1588777750_fd6a93c228_PlaylistManager() {
        super("Audioplayer_1588777750_fd6a93c228_PlaylistManager");
        // This starting value stays in memory only; nothing is written to preferences until the
        // first setStatus call.
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread as the intent arrives, so a cancel takes effect while the
        // worker is still busy with an earlier request instead of waiting behind it.
        if (intent != null && "com.MiraLor.Latestsong.SAINtJHN.Audioplayer_1588777750_fd6a93c228.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
            }
            if (this.playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }
            // stopSelf leads to onDestroy; the intent is still passed to super below, which queues
            // it, and onHandleIntent then does nothing with it.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // A running save is left to finish; loading and expanding are cancelled
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isOpening() || this.playlistFile.isReading())) {
            this.playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
        }
        // The builder is cancelled only while it is adding tracks or building, so a builder that
        // already finished is left as it is.
        if (this.playlistBuilder != null && (this.playlistBuilder.isAdding() || this.playlistBuilder.isBuilding())) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each branch of LOAD sends one broadcast: loaded, not loaded with whatever status
            // loadPlaylist left, or an error with CANCELLED_LOADING or ERROR_LOADING.
            if ("com.MiraLor.Latestsong.SAINtJHN.Audioplayer_1588777750_fd6a93c228.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra("com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // An absent or empty file name skips loading and reports ERROR_LOADING, and
                // broadcastError leaves out the FILENAME extra when the name is null.
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist loadedPlaylist = this.loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation counts from any of three sources: the flag, a cancelled
                    // PlaylistFile, or a cancelled PlaylistBuilder still held from an earlier
                    // EXPAND.
                    if (!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.playlistBuilder == null || !this.playlistBuilder.isCancelled())) {
                        if (loadedPlaylist != null) {
                            this.broadcastPlaylistLoaded(fileName, loadedPlaylist);
                        }
                        else {
                            this.broadcastPlaylistNotLoaded(fileName);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
            }
            else if ("com.MiraLor.Latestsong.SAINtJHN.Audioplayer_1588777750_fd6a93c228.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on top of a playlist already loaded or expanded in this
                // process; without one it reports ERROR_EXPANDING with neither extra.
                final Playlist lastLoadedPlaylist = getLastLoadedPlaylist();
                if (lastLoadedPlaylist != null) {
                    final String playlistId = lastLoadedPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent; 0 is never a valid
                    // Android resource id, so getStringArray in expandPlaylist throws
                    // Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra("com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.FILENAME");
                    // A null file name passes the empty-string test, so the flag alone decides;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, lastLoadedPlaylist.id);
                        expandedPlaylist = null;
                    }
                    else {
                        expandedPlaylist = this.expandPlaylist(lastLoadedPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    // A cancelled builder is checked before the result, so a cancelled build is
                    // reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; broadcastPlaylistExpanded then makes the
                        // expanded playlist the last loaded one, so a later EXPAND or SAVE request
                        // builds on it.
                        AudioService.playlistExpanded(expandedPlaylist);
                        this.broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                    else if (!this.cancelled) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.MiraLor.Latestsong.SAINtJHN.Audioplayer_1588777750_fd6a93c228.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist was last loaded or expanded; if there is none,
                // savePlaylist reports ERROR_SAVING.
                this.savePlaylist(Audioplayer_1588777750_fd6a93c228_PlaylistManager.lastLoadedPlaylist, intent.getStringExtra("com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.MiraLor.Latestsong.SAINtJHN.Audioplayer_1588777750_fd6a93c228.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns the read playlist only when the file opened without cancel or failure and is within
     * the age limit; otherwise it returns null with the reason in status, except that a cancel
     * leaves LOADING for onHandleIntent to turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        // Assigned to the field before opening so a CANCEL arriving during open or read can flag
        // this file.
        this.playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (this.playlistFile == null) {
            return playlist;
        }
        try {
            // The clock is read before open, so the age compared below is measured from when the
            // load began.
            final long currentTimeMillis = System.currentTimeMillis();
            this.playlistFile.open(this, fileName);
            if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
                if (this.playlistFile.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // A non-positive maximum age accepts a file of any age
            if (maxAgeMillis > 0L && (currentTimeMillis - this.playlistFile.timestamp < 0L || currentTimeMillis - this.playlistFile.timestamp > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = this.playlistFile.read(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService receives the playlist here, before onHandleIntent broadcasts it.
            AudioService.playlistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException ex) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    /**
     * Returns null when there is no playlist or no Resources; otherwise it returns the builder's
     * result, which onHandleIntent checks against the builder's cancelled state.
     */
    private Playlist expandPlaylist(final Playlist playlist, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
        Playlist expanded = null;
        if (playlist != null) {
            final Resources resources = this.getResources();
            if (resources != null) {
                // Stored in the field before tracks are added so onStartCommand or onDestroy can
                // cancel it mid-build; the new playlist keeps the id and title of the one it
                // expands.
                this.playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                if (this.playlistBuilder != null) {
                    // All four arrays are read before the builder gets any tracks, so a missing
                    // resource throws before any track is added.
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                    // The expanded playlist carries over the description, copyright, author and
                    // image of the loaded one.
                    this.playlistBuilder.description = playlist.description;
                    this.playlistBuilder.copyright = playlist.copyright;
                    this.playlistBuilder.author = playlist.author;
                    this.playlistBuilder.image = playlist.image;
                    expanded = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        return expanded;
    }
    
    /**
     * A null playlist, a null or empty name, or an IOException from write each end in ERROR_SAVING
     * and an error broadcast, which carries the file name when there is one; success sets SAVED
     * and broadcasts it.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // With this saving file in the field and status SAVING, onDestroy does not mark the
            // write cancelled.
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.write(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(fileName);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }
    
    /**
     * Each status change is written through to preferences at once, so readStatus in any component
     * sees it without going through the service.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.persistStatus("STATUS", status);
    }
    
    /**
     * commit blocks until the value is written; every caller here runs inside onHandleIntent on
     * the worker thread.
     */
    private void persistStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.MiraLor.Latestsong.SAINtJHN.Audioplayer_1588777750_fd6a93c228.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }
    
    private void broadcastPlaylistLoaded(final String fileName, final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction("com.MiraLor.Latestsong.SAINtJHN.Audioplayer_1588777750_fd6a93c228.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static playlist is set before sendBroadcast, which delivers later on the main
        // thread, so receivers that call getLastLoadedPlaylist find the new playlist.
        setLastLoadedPlaylist(playlist);
        intent.putExtra("com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.MiraLor.Latestsong.SAINtJHN.Audioplayer_1588777750_fd6a93c228.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistNotLoaded(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.MiraLor.Latestsong.SAINtJHN.Audioplayer_1588777750_fd6a93c228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra tells receivers why nothing loaded, for example NOT_FOUND or STALE.
        intent.putExtra("com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.STATUS", this.status.name());
        intent.putExtra("com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(final Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.MiraLor.Latestsong.SAINtJHN.Audioplayer_1588777750_fd6a93c228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLastLoadedPlaylist(expandedPlaylist);
            intent.putExtra("com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }
    
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.MiraLor.Latestsong.SAINtJHN.Audioplayer_1588777750_fd6a93c228.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name and playlist id extras are left out when null, so receivers must check
        // whether they are present.
        intent.putExtra("com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static void setLastLoadedPlaylist(final Playlist lastLoadedPlaylist) {
        Audioplayer_1588777750_fd6a93c228_PlaylistManager.lastLoadedPlaylist = lastLoadedPlaylist;
    }
    
    static Playlist getLastLoadedPlaylist() {
        return Audioplayer_1588777750_fd6a93c228_PlaylistManager.lastLoadedPlaylist;
    }
    
    /**
     * Every action and broadcast string in this class begins with this prefix, so callers can
     * match them by it.
     */
    public static String getActionPrefix() {
        return "com.MiraLor.Latestsong.SAINtJHN.Audioplayer_1588777750_fd6a93c228.PlaylistManager.";
    }
    
    /**
     * Returns UNKNOWN until some instance has called setStatus; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.MiraLor.Latestsong.SAINtJHN.Audioplayer_1588777750_fd6a93c228.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            value = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }
    
    /**
     * A maximum age of 0 turns off the staleness check, unlike the one-day default that a LOAD
     * intent without this extra gets.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.MiraLor.Latestsong.SAINtJHN.Audioplayer_1588777750_fd6a93c228.PlaylistManager.action.LOAD", null, context, Audioplayer_1588777750_fd6a93c228_PlaylistManager.class);
        intent.putExtra("com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.MiraLor.Latestsong.SAINtJHN.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * These helpers read the persisted status, so they report the last recorded step rather than
     * whether a worker is running now.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
