/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * named playlist and checks its age, EXPAND rebuilds the current playlist with tracks from four
 * string-array resources and may then save it, and SAVE writes the current playlist. Each step
 * records its status both in a field and in private SharedPreferences, so the static is* helpers
 * can report progress from any component. Results go out as broadcasts in the DEFAULT category.
 * The static currentPlaylist holds the result of the latest successful load or expand. A CANCEL is
 * caught in onStartCommand, which flags the running loader or expander.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, saves, expands, stores and retrieves playlists
public class Audio303022_PlaylistManager
    extends IntentService
{
    public Audio303022_PlaylistManager()
    {
      super("Audio303022_PlaylistManager");
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and set this object's
     * state while onHandleIntent may still be using it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND
     * checks it before expanding.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read this field, so callers must call setStatus before they broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives any one service instance; LOAD and EXPAND replace it, and SAVE and
     * EXPAND read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist()
    {
      return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no STATUS key has been stored; Enum.valueOf throws
     * IllegalArgumentException if the stored string is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper c)
    {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // This name must match the one setStatus writes to.
      SharedPreferences prefs = c.getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303022.PlaylistManager", MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS"))
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      return status;
    }

    /**
     * Reads the persisted value rather than the field, so it works when no service instance is
     * running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c)
    {
      PlaylistStatus status = readStatus(c);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper c)
    {
      PlaylistStatus status = readStatus(c);
      return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c)
    {
      PlaylistStatus status = readStatus(c);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist cpl)
    {
      currentPlaylist = cpl;
    }

    /**
     * commit() writes synchronously, so by the time setStatus returns, readStatus in another
     * component sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
      this.status = status;
      SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303022.PlaylistManager", MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putString("STATUS", status.name());
          editor.commit();
        }
      }
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. The
     * status says which, except that a cancel without an exception leaves it at
     * LOADING.
     */
    private Playlist loadPlaylist(String name, long minLoadIntervalMs)
    {
      Playlist pl = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
        try
        {
          // Taken before load(), so the time spent loading does not count toward the playlist's
          // age.
          long now = System.currentTimeMillis();
          loader.load(this, name);
          if (!loader.isCancelled() && !loader.hasFailed())
          {
            // Example with the default limit of 86400000 ms: a file modified 172800000 ms ago is
            // older than the limit, so status is STALE and null is returned. A negative age,
            // meaning a modification time in the future, also counts as stale, and a limit of 0 or
            // less turns the check off.
            long sincePlaylistLastLoaded = now - loader.lastModified;
            if (minLoadIntervalMs > 0L && (sincePlaylistLastLoaded < 0L || sincePlaylistLastLoaded > minLoadIntervalMs))
              setStatus(PlaylistStatus.STALE);
            else
            {
              pl = loader.toPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
            }
          }
          else if (loader.hasFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        catch (FileNotFoundException e)
        {
          // FileNotFoundException is a subclass of IOException, so this handler must come first,
          // or a missing file would be reported as ERROR_LOADING.
          setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      return pl;
    }

    private void savePlaylist(Playlist pl, String filenameTemplate)
    {
      // A null or empty template sends an ERROR broadcast with status ERROR_SAVING; the FILENAME
      // extra is present only when the template is not null.
      if (pl == null || filenameTemplate == null || "".equals(filenameTemplate))
      {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filenameTemplate, null);
      }
      else
      {
        setStatus(PlaylistStatus.SAVING);
        // Reusing the loader field means onDestroy sees this save; because status is SAVING there,
        // onDestroy does not mark it cancelled.
        loader = new Playlist.PlaylistLoader(pl);
        if (loader == null)
          return;
        try
        {
          loader.save(this, filenameTemplate);
          setStatus(PlaylistStatus.SAVED);
          Intent bcast = new Intent();
          bcast.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303022.PlaylistManager.broadcast.PLAYLIST_SAVED");
          bcast.addCategory("android.intent.category.DEFAULT");
          bcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", filenameTemplate);
          sendBroadcast(bcast);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);

          broadcastError(filenameTemplate, null);
        }
      }
    }

    /**
     * The STATUS extra is whatever the status field holds now; the FILENAME and PLAYLIST_ID extras
     * are added only when not null.
     */
    private void broadcastError(String filenameTemplate, String playlistId)
    {
      Intent bcast = new Intent();
      bcast.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303022.PlaylistManager.broadcast.ERROR");
      bcast.addCategory("android.intent.category.DEFAULT");
      bcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.STATUS", status.name());
      if (filenameTemplate != null)
        bcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", filenameTemplate);
      if (playlistId != null)
        bcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      sendBroadcast(bcast);
    }

    @Override
    public void onCreate()
    {
      super.onCreate();
    }

    @Override
    public void onDestroy()
    {
      // A pending or running load is cancelled by setting its state directly, but not while a save
      // is in progress; a pending or running expansion is cancelled through cancel().
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null && (expander.isPending() || expander.isRunning()))
        expander.cancel();
      super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
      if (intent == null)
        return;
      String action = intent.getAction();
      if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303022.PlaylistManager.action.LOAD".equals(action))
      {
        // Set before validating the name, so isLoadingOrExpanding is already true while the extras
        // are checked.
        setStatus(PlaylistStatus.LOADING);
        String name = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME");
        // The default of 86400000 ms is 24 hours; the caller can pass 0 or less to accept a
        // playlist of any age.
        long minLoadIntervalMs = intent.getLongExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (name == null || "".equals(name))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(name, null);
        }
        else
        {
          Playlist pl = loadPlaylist(name, minLoadIntervalMs);
          // Cancellation is checked before the result, so a cancelled load is reported as
          // CANCELLED_LOADING even when loadPlaylist returned a playlist.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(name, null);
          }
          else if (pl != null)
          {
            if (pl != null)
            {
              Intent bcast = new Intent();
              bcast.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303022.PlaylistManager.broadcast.PLAYLIST_LOADED");
              bcast.addCategory("android.intent.category.DEFAULT");
              // Assigned before the broadcast, so a receiver that calls getCurrentPlaylist gets
              // the new playlist.
              currentPlaylist = pl;
              bcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", name);
              sendBroadcast(bcast);
            }
          }
          else
          {
            // Here STATUS is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
            // was cancelled without an exception.
            Intent bcast = new Intent();
            bcast.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            bcast.addCategory("android.intent.category.DEFAULT");
            bcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.STATUS", status.name());
            bcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", name);
            sendBroadcast(bcast);
          }
        }
      }
      else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303022.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist pl = null;
        // A local copy, so a later reassignment of currentPlaylist does not change which playlist
        // this expansion reads.
        Playlist cpl = currentPlaylist;
        if (cpl != null)
        {
          String currentPlId = cpl.id;
          // Each id defaults to 0, and getStringArray throws Resources.NotFoundException for an id
          // that does not exist, so callers must supply all four.
          int playlistFilesResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILES_RES_ID", 0);
          int playlistTitlesResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TITLES_RES_ID", 0);
          int playlistDescriptionsResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int playlistTrackTypesResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filenameTemplate = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME");
          // Saves only when the flag is true and the filename is not empty; a null filename passes
          // this test, and savePlaylist then reports ERROR_SAVING.
          boolean save = !"".equals(filenameTemplate) && intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          // A CANCEL that arrived before expansion started ends this intent without building
          // anything.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, cpl.id);
            return;
          }
          else if (cpl != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              // The expander starts with the current playlist's id and title, copies its other
              // metadata, adds the tracks from the four arrays and builds a new Playlist.
              expander = new Playlist.PlaylistExpander(cpl.id, cpl.title);
              if (expander != null)
              {
                String[] playlistFiles = res.getStringArray(playlistFilesResId);
                String[] playlistTitles = res.getStringArray(playlistTitlesResId);
                String[] playlistDescriptions = res.getStringArray(playlistDescriptionsResId);
                String[] playlistTrackTypes = res.getStringArray(playlistTrackTypesResId);
                expander.description = cpl.description;
                expander.iconName = cpl.iconName;
                expander.category = cpl.category;
                expander.language = cpl.language;
                pl = expander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
              }
            }
          }

          // An expander cancelled during addTracks or build is reported as cancelled, even if
          // build returned a playlist.
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlId);
          }
          else if (pl != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (pl != null)
            {
              Intent bcast = new Intent();
              bcast.setAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              bcast.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist replaces the current one before the broadcast, so the
              // optional save below writes the expanded version.
              currentPlaylist = pl;
              bcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.PLAYLIST_ID", pl.id);
              sendBroadcast(bcast);
            }
            if (save)
              savePlaylist(pl, filenameTemplate);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, currentPlId);
          }
        }
        else
        {
          // Reached when there is no current playlist; the ERROR broadcast carries only the
          // status.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303022.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist or the filename is
        // missing.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303022.PlaylistManager.action.CANCEL".equals(action)) ;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
      // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
      // while the worker is busy. The intent is still passed to super, and onHandleIntent ignores
      // it.
      if (intent != null && "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303022.PlaylistManager.action.CANCEL".equals(intent.getAction()))
      {
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
    }
}
