package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Status
 * is persisted in shared preferences so other components can read it through the static getters.
 */
public class Audio303019_PlaylistManager extends IntentService
{

    public Audio303019_PlaylistManager()
    {
        super("Audio303019_PlaylistManager");
        // Starts as UNKNOWN in memory. The stored value is only replaced at the first setStatus
        // call.
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, cancelled or failed. A cancelled
     * load leaves the status unchanged, so it stays LOADING; a failed one gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String s, long l)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                long l1 = System.currentTimeMillis();
                loader.load(this, s);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Age is the current time minus the cached timestamp. For example, saved at
                    // 1000 and read at 5000 gives 4000 ms. A max age of 0 or less skips the age
                    // check.
                    long l2 = l1 - loader.lastModified;
                    // a positive max age rejects cached playlists older than it or dated in the future
                    if (l > 0L && (l2 < 0L || l2 > l))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException filenotfoundexception)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status another component last stored. If no status has been stored yet, this
     * returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager", MODE_PRIVATE);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String s)
    {
        // A null playlist or a null or empty file name fails before anything is written. The error
        // broadcast carries the name only when it is not null.
        if (playlist == null || s == null || "".equals(s)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(s, null);
            return;
        }
        // SAVING is stored before writing so that isSaving reports it and onDestroy leaves the
        // loader running.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, s);
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(s, null);
            return;
        }
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", s);
        sendBroadcast(intent);
        return;
    }

    private void setStatus(PlaylistStatus playliststatus)
    {
        // The in-memory field supplies the STATUS extra in broadcasts. Set the status before
        // broadcasting.
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager", MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                // commit writes synchronously, so a getStatus call right after this sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.STATUS", status.name());
        if (s != null)
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", s);
        if (s1 != null)
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.PLAYLIST_ID", s1);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        // EXPANDING counts as both loading and saving, because an expand can end in a save.
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is never cancelled here. A pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            boolean flag;
            if (loader == null)
                flag = false;
            else
                flag = loader.isPending() || loader.isRunning();
            if (flag)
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
            String s;
            long l;
            // LOADING is stored before the file name is checked. A missing name goes from LOADING
            // straight to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            s = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME");
            // default maximum age of a cached playlist: one day
            l = intent.getLongExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (s == null || "".equals(s))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(s, null);
                return;
            }
            Playlist playlist = loadPlaylist(s, l);
            // Cancellation wins over a successful load. In that case the loaded playlist is
            // discarded and currentPlaylist is left untouched.
            if (cancelRequested || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(s, null);
                return;
            }
            if (playlist != null)
            {
                Intent intent2 = new Intent();
                intent2.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intent2.addCategory("android.intent.category.DEFAULT");
                // currentPlaylist is set before broadcasting so receivers of PLAYLIST_LOADED can
                // fetch it through getCurrentPlaylist.
                currentPlaylist = playlist;
                intent2.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", s);
                sendBroadcast(intent2);
            } else
            {
                Intent intent3 = new Intent();
                intent3.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent3.addCategory("android.intent.category.DEFAULT");
                // The STATUS extra tells STALE, NOT_FOUND and ERROR_LOADING apart.
                intent3.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.STATUS", status.name());
                intent3.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", s);
                sendBroadcast(intent3);
            }
        } else
        if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.action.EXPAND".equals(action))
        {
            String s3;
            Playlist playlist1;
            int i;
            int j;
            int k;
            int i1;
            setStatus(PlaylistStatus.EXPANDING);
            // Expands the shared current playlist, so a LOAD or setCurrentPlaylist must come
            // first.
            Playlist playlist2 = currentPlaylist;
            if (playlist2 == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(((String) (null)), ((String) (null)));
                return;
            }
            boolean flag = false;
            String s2 = playlist2.id;
            // A missing resource id extra becomes 0, which getStringArray cannot resolve and
            // throws for.
            i = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILES_RES_ID", 0);
            j = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TITLES_RES_ID", 0);
            k = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            i1 = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            s3 = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME");
            // A null file name passes this check. Saving is then attempted and ends in
            // ERROR_SAVING.
            if (!"".equals(s3))
            {
                boolean flag1 = intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                flag = false;
                if (flag1)
                    flag = true;
            }
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(((String) (null)), playlist2.id);
                playlist1 = null;
                return;
            } else
            if (playlist2 != null)
            {
                Resources resources = getResources();
                String as[];
                String as1[];
                String as2[];
                String as3[];
                Playlist.PlaylistExpander activeexpander;
                if (resources != null)
                {
                    // The expander is kept in the field so that CANCEL and onDestroy can reach it
                    // while it builds.
                    expander = new Playlist.PlaylistExpander(playlist2.id, playlist2.title);
                    if (expander != null)
                    {
                        as = resources.getStringArray(i);
                        as1 = resources.getStringArray(j);
                        as2 = resources.getStringArray(k);
                        as3 = resources.getStringArray(i1);
                        activeexpander = expander;
                        activeexpander.description = playlist2.description;
                        activeexpander.author = playlist2.author;
                        activeexpander.source = playlist2.source;
                        activeexpander.category = playlist2.category;
                        playlist1 = activeexpander.addTracks(as, as1, as2, as3).build();
                    } else
                    {
                        playlist1 = null;
                    }
                } else
                {
                    playlist1 = null;
                }
            } else
            {
                playlist1 = null;
            }
            // A cancel during the build overrides any result.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(((String) (null)), s2);
            } else
            if (playlist1 != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                if (playlist1 != null)
                {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    // currentPlaylist is replaced before broadcasting, as in LOAD.
                    currentPlaylist = playlist1;
                    intent1.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.PLAYLIST_ID", playlist1.id);
                    sendBroadcast(intent1);
                }
                // The save runs after the EXPANDED broadcast, so receivers see EXPANDED followed
                // by SAVING and then SAVED or ERROR_SAVING.
                if (flag)
                    savePlaylist(playlist1, s3);
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(((String) (null)), s2);
            }
        } else
        if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            String s1 = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME");
            // With no current playlist this ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, s1);
        } else
        if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.action.CANCEL".equals(action))
            return;
    }

    /**
     * onStartCommand runs on the main thread while the worker may still be handling an earlier
     * intent. This is why the shared fields are volatile.
     */
    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        if (intent != null)
        {
            String s = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.action.CANCEL".equals(s))
            {
                // cancelRequested is never reset in this instance. Any LOAD or EXPAND intent
                // handled afterwards ends as cancelled.
                cancelRequested = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, i, j);
    }

    /**
     * Shared by every service instance and caller. It is written from the worker thread without
     * locking.
     */
    private static Playlist currentPlaylist;
    private volatile boolean cancelRequested;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;


}
