/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the action string on each intent, and reports every outcome as a broadcast. Each
 * status change is written to private SharedPreferences under STATUS, so the static helpers can
 * read progress from any ContextWrapper without a service instance. The loaded or expanded
 * playlist is kept in a static field, so EXPAND and SAVE work on whatever the last LOAD or EXPAND
 * stored there. CANCEL is handled in onStartCommand on the main thread, which flags the running
 * loader or expander and stops the service.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio303016_PlaylistManager extends IntentService {

        //region - members

    private static Playlist currentPlaylist; // lost when service stops or
// another playlist loaded

    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread assigns it during EXPAND, while onStartCommand and
     * onDestroy read it on the main thread to cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name, while outside readers use the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced by each load and each save, so cancellation from onStartCommand or onDestroy
     * reaches only the most recent one.
     */
    private volatile Playlist.PlaylistLoader store;

        //endregion - members

    public Audio303016_PlaylistManager() {
        // IntentService uses this name for its worker thread; the instance status starts as
        // UNKNOWN, but the persisted value stays as it was until the first setStatus.
        super("Audio303016_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

        //region - helpers

    static Playlist getCurrentPlaylist() {
        // Static, so activities can read the playlist after a PLAYLIST_LOADED or PLAYLIST_EXPANDED
        // broadcast without binding to the service; it is null until a load or expand succeeds or
        // setCurrentPlaylist is called.
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file loaded without failure or cancellation and is fresh
     * enough; every other path returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // now is taken before load, so the age is measured against the moment the load
                // started.
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                // A load that was cancelled but did not fail sets no status here, leaving LOADING
                // for the cancellation check in onHandleIntent.
                if (!store.isCancelled() && !store.hasFailed()) {
                    // loaded ok
                    final long age = now - store.lastModified;
                    // A maxAgeMillis of zero or less turns expiry off, and a negative age
                    // (lastModified after now) also counts as stale. With the one-day default of
                    // 86400000, a file modified 90000000 ms before now gives an age of 90000000,
                    // which is greater than 86400000, so STALE is set and null is returned.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // expired
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // loaded ok and not expired
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file gets its own NOT_FOUND status, apart from other IO errors, which
                // become ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted status, so it shows the service's progress even from another
        // component; UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
                SharedPreferences prefs = context.getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303016.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // Enum.valueOf throws IllegalArgumentException if the stored text is not a
            // PlaylistStatus name.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio303016_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves only a non-null playlist under a non-empty filename. On success it broadcasts
     * PLAYLIST_SAVED with the filename and returns early; every other path, including an
     * IOException, ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before store is replaced, so onDestroy sees it and leaves the save
            // running instead of cancelling the store.
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303016.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // A null playlist or a null or empty filename skips straight here, so the error broadcast
        // may carry no filename extra.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, then the same name is committed to preferences; commit writes
     * synchronously, so a getStatus call right after returns the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303016.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Always carries the current status name; the filename and playlist id extras are added only
     * when non-null, so receivers must check for them.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303016.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read only the persisted status, which changes only through setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

        //endregion - helpers

        //region - service lifecycle

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left alone because status is SAVING. A pending or running load is
        // marked CANCELLED directly on its state field, and an active expander is cancelled.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive one at a time on the worker thread, so each LOAD, EXPAND or SAVE runs to
        // completion before the next one starts.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303016.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours; a caller can pass zero or less to accept
                // a playlist of any age.
                final long maxAgeMillis = intent.getLongExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after load returns.
                    if (cancelled || (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // load cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Any of three sources counts as cancelled: the service flag set by
                        // CANCEL, the loader's own state, or an expander still referenced from an
                        // earlier EXPAND. The error broadcast then carries CANCELLED_LOADING and
                        // the filename.
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // loaded ok and NOT expired
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303016.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast is sent, so
                            // receivers can read it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // playlist not loaded or expired
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status comes from loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, which lets receivers tell an expired file from a missing
                        // or unreadable one.
                        broadcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
                else {
                    // failed to load, invalid file name
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // A null or empty filename never reaches loadPlaylist and is reported as
                    // ERROR_LOADING.
                    broadcastError(filename, null);
                }
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303016.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist left by the last LOAD, EXPAND or
                // setCurrentPlaylist; with none, it ends in ERROR_EXPANDING with no extras.
                final Playlist playlist = currentPlaylist;
                Playlist expanded = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // The four array resource ids default to 0, which is not a valid resource id,
                    // so a caller must pass all four for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra(
                                    "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                                    "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                                    "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                                    "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the flag and a filename other than the empty
                    // string; a missing filename still passes this check, and savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // The CANCEL flag is checked before any work; a cancel that arrives during
                    // expansion is seen through expander.isCancelled below instead.
                    if (cancelled) {
                        // expand cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new expander is stored in the volatile field before the tracks
                            // are added, so CANCEL on the main thread can reach it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] fileNames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.url = playlist.url;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.trackType = playlist.trackType;
                                // The expander takes the playlist's id, title, url, author,
                                // description and track type, and the tracks come from the four
                                // parallel arrays in that order.
                                expanded = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                        // else Service context has no Resources
                    }
                    if (expander != null && expander.isCancelled()) {
                        // expand cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        // On success, the expanded playlist replaces the current one before
                        // PLAYLIST_EXPANDED is sent with its id, and only then does the optional
                        // save run. Status therefore moves from EXPANDED to SAVING, then to SAVED
                        // or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303016.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        // failed to expand playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // failed to expand playlist, no current playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303016.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE stores whatever currentPlaylist holds; with no playlist, or with a null or
                // empty filename, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303016.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * CANCEL is handled here on the main thread because onHandleIntent would only see it after the
     * running request finished. It sets the flag, marks the loader and expander as cancelled, and
     * stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303016.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is never cleared in this instance, so any LOAD or EXPAND intent that
                // this instance still handles afterwards reports as cancelled.
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and it reaches the empty CANCEL branch
        // of onHandleIntent, where nothing more is done.
        return super.onStartCommand(intent, flags, startId);
    }

        //endregion - service lifecycle
}
