/*
 * Background service that loads a playlist from a file, expands the current playlist with tracks
 * taken from string-array resources, and saves it back to a file, announcing each outcome by
 * broadcast. onHandleIntent dispatches on the request action and records progress through
 * saveStatus. saveStatus keeps the status both in a field and in private shared preferences, so
 * the static isLoading, isExpanding and isSaving queries work from any component. The resulting
 * playlist sits in a static field that receivers read with getCurrentPlaylist after a LOADED or
 * EXPANDED broadcast. A CANCEL intent is acted on at once in onStartCommand, which flags the
 * loader and expander; the worker thread checks those flags once a load or expansion returns.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
   Load, expand and save requests are queued by the IntentService and
   handled one at a time on its worker thread.
 */

public class Audio303024_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file that holds the last status under PREF_STATUS;
     * saveStatus writes it and the static readStatus reads it.
     */
    private static final String P3_PREFERENCES = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303024.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Request actions matched in onHandleIntent; CANCEL is also matched in onStartCommand, where
     * it does its work.
     */
    private static final String ACTION_LOAD = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303024.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303024.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303024.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303024.PlaylistManager.action.CANCEL";

    /**
     * Result actions, each broadcast with the default category; ERROR and NOT_LOADED also carry
     * the status name in EXTRA_STATUS.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303024.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303024.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303024.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303024.PlaylistManager.broadcast.ERROR";

    /**
     * A missing MAX_AGE extra falls back to DEFAULT_MAX_AGE_MS, and a missing resource-id extra
     * falls back to 0.
     */
    private static final String EXTRA_FILENAME = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DEFAULT_MAX_AGE_MS = 86400000L;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset here, so it holds for every later request this
     * instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives a single service instance and can be reached through
     * getCurrentPlaylist without a reference to the service.
     */
    private static Playlist currentPlaylist;

    public Audio303024_PlaylistManager() {
        super("Audio303024_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file is read and is fresh; every other outcome returns null
     * and leaves the reason in status. FileNotFoundException is caught before IOException because
     * it is a subclass of it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the request started
                // rather than from when the read ended.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader is cancelled, nothing is read and the status stays as the caller
                // set it; if it has failed, the status is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long lastModified = loader.lastModified;
                    long age = now - lastModified;
                    // With the default maxAge of 86,400,000, now = 100,000,000 and lastModified =
                    // 10,000,000 give an age of 90,000,000, which is over the limit, so the result
                    // is STALE. A negative age, from a timestamp in the future, is also STALE. A
                    // maxAge of 0 or less turns the check off.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // saved playlist is out of date
                        saveStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        saveStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // nothing written
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(P3_PREFERENCES, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            String s = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename sets ERROR_SAVING and broadcasts the error
     * without touching any file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        saveStatus(PlaylistStatus.SAVING);
        // The loader field is reused for saving, which is why onDestroy skips cancelling it while
        // the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // SAVED and its broadcast happen only when save returns without an exception.
                saveStatus(PlaylistStatus.SAVED);
                // announce that current playlist has been saved
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the field first, then the preferences; commit is synchronous, so the stored status is
     * already visible when the broadcast that follows arrives.
     */
    private void saveStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(P3_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so every caller sets the failure status through saveStatus first and
     * EXTRA_STATUS then names that failure.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as loading, and isSaving counts it too, because an expansion reads
     * resources and may end in a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is the one writing the file, so it is left
        // running rather than cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time; every branch leaves a final status and
        // sends exactly one broadcast, except a load or expand that ends in a save, which adds the
        // save result.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // load actively
                saveStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // maxAge comes from the request, so a caller can pass 0 to accept a saved playlist
                // of any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MS);
                if (filename == null || "".equals(filename)) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancellation that arrives after the read still wins over a playlist that
                    // loaded; an expander left over from an earlier expand request counts as well.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // we could have been cancelled but still load a playlist
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // tell anymodule using the playlist that it is loaded
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers calling getCurrentPlaylist
                            // already see the new playlist; the status stays FRESH from
                            // loadPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // status here holds STALE, NOT_FOUND or ERROR_LOADING as set by
                        // loadPlaylist.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // expand actively
                saveStatus(PlaylistStatus.EXPANDING);
                Playlist origPlaylist = currentPlaylist; // to make sure it doesn't change while expanding
                if (origPlaylist != null) {
                    Playlist expanded = null;
                    String playlistId = origPlaylist.id;
                    // A missing extra leaves an id of 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    int fileIndexId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleIndexId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descIndexId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typeIndexId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename makes "".equals(null) false, so save can still be true;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean save = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel seen before any resources are read ends the request here, with the
                    // original playlist's id in the error.
                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else if (origPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            if ((expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title)) != null) {
                                String[] files = res.getStringArray(fileIndexId);
                                String[] titles = res.getStringArray(titleIndexId);
                                String[] descriptions = res.getStringArray(descIndexId);
                                String[] types = res.getStringArray(typeIndexId);
                                // Copies the original playlist's metadata so the rebuilt playlist
                                // keeps its timestamp, URLs and cache setting alongside the added
                                // tracks.
                                expander.lastModified = origPlaylist.lastModified;
                                expander.sourceUrl = origPlaylist.sourceUrl;
                                expander.listingUrl = origPlaylist.listingUrl;
                                expander.ignoreCache = origPlaylist.ignoreCache;
                                expanded = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel that lands during expansion discards the
                    // result even when one was built.
                    if (expander != null && expander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        saveStatus(PlaylistStatus.EXPANDED);
                        // tell any module using the playlist that it is expanded
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist only on success; a failed or cancelled
                            // expansion leaves the original in place.
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // save actively
                saveStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent is reached in the queue,
                // not when it was sent.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a running load
        // or expansion without waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, so onDestroy runs once the current request has finished.
            stopSelf();
        }
        // The CANCEL intent is still passed to super, so it is queued like any other and does
        // nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
