/*
 * Background service that loads, expands and saves the shared Playlist, one intent at a time on
 * the IntentService worker thread, and reports each outcome by broadcast. LOAD replaces the static
 * currentPlaylist from a file, EXPAND rebuilds it from four string-array resources and may then
 * save it, and SAVE writes it to a file. Every status change goes through setStatus, which also
 * writes it to private SharedPreferences so the static getStatus and the is-helpers can read it
 * from any context. A CANCEL intent is caught in onStartCommand on the main thread, before it is
 * queued, so it can stop work that is already running.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio303019_PlaylistManager extends IntentService
{

    /**
     * The name passed up names the worker thread; the UNKNOWN status set here lives only in the
     * field, and the stored preference keeps its earlier value until setStatus runs.
     */
    public Audio303019_PlaylistManager()
    {
        super("Audio303019_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns the shared reference itself, so callers see the same object that LOAD or EXPAND
     * installed; it is null until one of them succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, cancelled or failed. A cancelled
     * load leaves the status unchanged, so it stays LOADING; a failed one gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy, on the main thread, can mark this
        // load cancelled while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The clock is read before the load, so the age counts from the request and not
                // from when reading ended.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: a file last modified two days before gives age 172800000, above the
                    // default maxAge of 86400000, so the status becomes STALE and null is
                    // returned.
                    long age = now - loader.lastModified;
                    // a positive max age rejects cached playlists older than it or dated in the future
                    if (maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        // Only this branch builds a Playlist; every other outcome returns null.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // Reads the same preferences file that setStatus writes, falling back to UNKNOWN when no
        // status was ever stored. valueOf throws if the stored name matches no constant, so
        // renaming a PlaylistStatus constant breaks reading values saved under the old name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        // Replaces the shared playlist directly, with no status change and no broadcast.
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A missing playlist or an empty filename fails at once; the status must be set before
        // broadcastError, because that method copies the current status into the intent.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field now holds a saving loader; onDestroy leaves it untouched while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // On success the status moves from SAVING to SAVED, and PLAYLIST_SAVED carries only the
        // filename, with no playlist id.
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
        return;
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // The field and the preference are updated together so in-process checks and getStatus
        // agree; commit writes synchronously, so a getStatus call right after sees the new value.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        // Sends whatever status the field holds at call time, so callers set the failure status
        // first; the filename and playlist id extras are added only when non-null.
        Intent intent = new Intent();
        intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so both return true during
        // an expand.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A loader in use while the status is SAVING is not touched; any other pending or running
        // loader is marked cancelled, and a busy expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.action.LOAD".equals(action))
        {
            String filename;
            long maxAge;
            // LOADING is stored before the filename is checked, so even a rejected request passes
            // through it before ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME");
            // default maximum age of a cached playlist: one day
            maxAge = intent.getLongExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation wins over any result: a CANCEL seen by onStartCommand, or a loader or
            // expander marked cancelled, turns even a loaded playlist into CANCELLED_LOADING.
            // cancelRequested is never cleared, so it stays set for the rest of this service
            // instance.
            if (cancelRequested || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null)
            {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // The shared playlist is set before the broadcast, so a receiver calling
                // getCurrentPlaylist gets the new one.
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(loadedIntent);
            } else
            {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                // The STATUS extra tells STALE, NOT_FOUND and ERROR_LOADING apart.
                notLoadedIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(notLoadedIntent);
            }
        } else
        if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.action.EXPAND".equals(action))
        {
            String filename;
            Playlist expanded;
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;
            setStatus(PlaylistStatus.EXPANDING);
            // Expands whatever playlist is shared right now; with none, it fails with
            // ERROR_EXPANDING and a broadcast that has neither filename nor playlist id.
            Playlist source = currentPlaylist;
            if (source == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            boolean saveAfterExpanding = false;
            // The source id is taken now so that the later error broadcasts name the playlist
            // being expanded.
            String playlistId = source.id;
            // Each of the four ids must name a string-array resource; a missing extra leaves 0,
            // which names no resource, so getStringArray throws Resources.NotFoundException.
            filesResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILES_RES_ID", 0);
            titlesResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TITLES_RES_ID", 0);
            descriptionsResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            trackTypesResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME");
            // Saving is considered only when the filename is not empty; a null filename still
            // reads the flag, and savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filename))
            {
                saveAfterExpanding = intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }
            // A CANCEL already received stops the expand before any resource is read.
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else
            if (source != null)
            {
                Resources resources = getResources();
                String files[];
                String titles[];
                String descriptions[];
                String trackTypes[];
                Playlist.PlaylistExpander activeExpander;
                if (resources != null)
                {
                    // Stored in the field so a CANCEL or onDestroy on the main thread can cancel
                    // it during the build; the new playlist carries over the source's id, title,
                    // description, author, source and category, and gets its tracks from the four
                    // arrays.
                    expander = new Playlist.PlaylistExpander(source.id, source.title);
                    if (expander != null)
                    {
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);
                        activeExpander = expander;
                        activeExpander.description = source.description;
                        activeExpander.author = source.author;
                        activeExpander.source = source.source;
                        activeExpander.category = source.category;
                        expanded = activeExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    } else
                    {
                        expanded = null;
                    }
                } else
                {
                    expanded = null;
                }
            } else
            {
                expanded = null;
            }
            // A cancelled expander is reported as CANCELLED_EXPANDING even if build returned a
            // playlist, and nothing is installed or saved.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else
            if (expanded != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                if (expanded != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    // As with LOAD, the new playlist is installed before the broadcast so
                    // receivers find it already in place.
                    currentPlaylist = expanded;
                    expandedIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    sendBroadcast(expandedIntent);
                }
                // Saving comes only after EXPANDED has been stored and broadcast, so the status
                // then moves on to SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(expanded, filename);
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else
        if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME");
            // Saves whatever playlist is shared at this moment; with none, savePlaylist reports
            // ERROR_SAVING along with the filename.
            savePlaylist(currentPlaylist, filename);
        } else
        if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.action.CANCEL".equals(action))
            return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, ahead of the queue, so a CANCEL can
        // reach a load or expand that onHandleIntent is still working on.
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.action.CANCEL".equals(action))
            {
                // The flag covers work that has not yet created its loader or expander, and the
                // direct cancels cover work already in progress; the CANCEL intent still goes to
                // super and is queued, where onHandleIntent just returns.
                cancelRequested = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf() without a start id does not wait for intents still in the queue.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so the playlist is shared with every caller in the process and outlives each service
     * instance.
     */
    private static Playlist currentPlaylist;
    /**
     * These volatile fields are shared between the worker thread running onHandleIntent and the
     * main thread running onStartCommand and onDestroy.
     */
    private volatile boolean cancelRequested;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;


}
