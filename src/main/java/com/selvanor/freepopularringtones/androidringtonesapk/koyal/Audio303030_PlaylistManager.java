package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles queued intents one at a time on a worker thread. The status is persisted to
 * SharedPreferences so that other components can query it through readStatus without holding this
 * instance.
 */
public class Audio303030_PlaylistManager extends IntentService {
  
  // Shared Preferences
  static final String SHARED_PREF_NAME = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303030.PlaylistManager";
  static final String SHARED_PREF_STATUS = "STATUS";

  // Broadcast Filters
  private static final String PLAYLIST_BROADCAST_PKG = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303030.PlaylistManager.broadcast";
  static final String BCAST_PLAYLIST_LOADED = PLAYLIST_BROADCAST_PKG + ".PLAYLIST_LOADED";
  static final String BCAST_PLAYLIST_NOT_LOADED = PLAYLIST_BROADCAST_PKG + ".PLAYLIST_NOT_LOADED";
  static final String BCAST_PLAYLIST_EXPANDED = PLAYLIST_BROADCAST_PKG + ".PLAYLIST_EXPANDED";
  static final String BCAST_PLAYLIST_SAVED = PLAYLIST_BROADCAST_PKG + ".PLAYLIST_SAVED";
  static final String BCAST_PLAYLIST_ERROR = PLAYLIST_BROADCAST_PKG + ".ERROR";

  // Action Filters
  private static final String PLAYLIST_ACTION_PKG = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303030.PlaylistManager.action";
  static final String ACT_PLAYLIST_LOAD = PLAYLIST_ACTION_PKG + ".LOAD";
  static final String ACT_PLAYLIST_EXPAND = PLAYLIST_ACTION_PKG + ".EXPAND";
  static final String ACT_PLAYLIST_SAVE = PLAYLIST_ACTION_PKG + ".SAVE";
  static final String ACT_PLAYLIST_CANCEL = PLAYLIST_ACTION_PKG + ".CANCEL";

  // Extras
  private static final String PLAYLIST_EXTRA_PKG = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra";
  static final String EXTRA_STATUS = PLAYLIST_EXTRA_PKG + ".STATUS";
  static final String EXTRA_PLAYLIST_ID = PLAYLIST_EXTRA_PKG + ".PLAYLIST_ID";
  static final String EXTRA_FILENAME = PLAYLIST_EXTRA_PKG + ".FILENAME";
  static final String EXTRA_MAX_AGE_MSECS = PLAYLIST_EXTRA_PKG + ".MAX_AGE_MILLISECS";
  static final String EXTRA_SAVE_AFTER_EXPAND = PLAYLIST_EXTRA_PKG + ".SAVE_AFTER_EXPANDING";
  
  // Arrays of source file, their associated audio file titles, descriptions, and track types
  static final String EXTRA_FILES_RES_ID = PLAYLIST_EXTRA_PKG + ".FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = PLAYLIST_EXTRA_PKG + ".TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_EXTRA_PKG + ".DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_EXTRA_PKG + ".TRACK_TYPES_RES_ID";

  // Currently Active Playlist
  private static Playlist currentPlaylist;
  
  // Other variables
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread and
   * change or cancel them while onHandleIntent is still working.
   */
  private volatile Playlist.PlaylistLoader store;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  
  // Constructor for class PlaylistManager
  public Audio303030_PlaylistManager() {
    // The worker thread takes this name.
    super("Audio303030_PlaylistManager");
  }

  // Method to emit an error broadcast to listeners
  private void broadcastError(String filename, String playlistID) {
    Intent intent = new Intent();
    intent.setAction(BCAST_PLAYLIST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistID != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    }
    sendBroadcast(intent);
  }

  // Method to return the currently active playlist
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  // Method to check if a playlist is currently being expanded
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  // Method to check if a playlist is either loading, or is being expanded
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  // Method to check if a playlist is either being saved, or is being expanded
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  // Method to load an encoded playlist file
  private Playlist loadPlaylist(String filename, long maximumAge) {
    // Returns null when the load is cancelled, fails, is stale, is missing or cannot be read.
    // FileNotFoundException is a subclass of IOException and is caught first, so a missing file
    // reports NOT_FOUND rather than ERROR_LOADING. On cancel the status is left as the caller set
    // it, and a failure without cancel reports ERROR_LOADING.
    Playlist playlist = null;
    
    // The loader is assigned to the field before load() so that a cancel from onStartCommand or
    // onDestroy can reach it mid-load.
    store = new Playlist.PlaylistLoader();
    if (store != null) {
        // Retrieve the encoded playlist
      try {
          // Grab the system time
        long now = System.currentTimeMillis();
          // Attempt to read the file
        store.load(this, filename);
          // If the loading has been cancelled or has failed...
        if (store.isCancelled() || store.hasFailed()) {
          if (!store.isCancelled()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          // Otherwise...
        } else {
            // Grab the age of the playlist in milliseconds
          long age = now - store.lastModified;
            // Check if the cached playlist is stale or invalid
          if ((maximumAge > 0) && ((age < 0) || (age > maximumAge))) {
            // Reached only when maximumAge is positive and the timestamp is in the future (age <
            // 0) or too old. With maxAge 86400000, a timestamp 25 hours old gives an age of
            // 90000000, which is STALE. A maximumAge of 0 or less skips the age check.
            setStatus(PlaylistStatus.STALE);
            // Else the cached playlist appears to be okay...
          } else {
              // Decode the playlist
            playlist = store.toPlaylist(this);
              // Flag the status appropriately
            setStatus(PlaylistStatus.FRESH);
          }
        }
          // If the cached file does not exist...
      } catch (FileNotFoundException e) {
          // Flag the status appropriately
        setStatus(PlaylistStatus.NOT_FOUND);
          // If an I/O error occurred...
      } catch (IOException e) {
        e.printStackTrace();
          // Flag the status appropriately
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return playlist;
  }
  
  // Method to retrieve the status of the PlaylistManager, so that interested clients know what the current load or save status is
  static PlaylistStatus readStatus(ContextWrapper context) {
    // With no stored entry the status is UNKNOWN.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
      // Retrieve the SharedPreferences object for this app, so that we can interrogate the contents
    SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
      // If the SharedPreferences file exists; if the status entry exists...
    if ((prefs != null) && (prefs.contains(SHARED_PREF_STATUS))) {
        // Retrieve the status string
      String statusStr = prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
      // The status is stored by enum name. A name that PlaylistStatus does not define makes
      // valueOf throw IllegalArgumentException, so renaming a constant affects values that are
      // already stored.
      status = PlaylistStatus.valueOf(statusStr);
    }
    
    return status;
  }

  // Method to set the currently active playlist
  static void setCurrentPlaylist(Playlist pl) {
    // This is static, so the value is shared by every instance and by callers of
    // getCurrentPlaylist. It is written from the worker thread.
    currentPlaylist = pl;
  }

  // Method to save an encoded playlist file
  private void savePlaylist(Playlist pl, String filename) {
    // If the specified playlist is null, or the filename is null or empty...
    if ((pl == null) || (filename == null) || ("".equals(filename))) {
        // Remind the world that we are in definite error
      setStatus(PlaylistStatus.ERROR_SAVING);
        // Broadcast an error
      broadcastError(filename, null);
      // Invalid input never reaches the loader. The error broadcast carries the filename, which
      // may be null or empty.
      return;
    } else {
      setStatus(PlaylistStatus.SAVING);
    }
    
    store = new Playlist.PlaylistLoader(pl);
    if (store == null) {
      return;
    } else {
      try {
        store.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

          // Prepare to send the "Playlist Saved" broadcast
        Intent intent = new Intent();
          // Set the action
        intent.setAction(BCAST_PLAYLIST_SAVED);
          // Add the default category
        intent.addCategory(Intent.CATEGORY_DEFAULT);
          // Add the extra containing the src file filename
        intent.putExtra(EXTRA_FILENAME, filename);
          // Send out the broadcast
        sendBroadcast(intent);
        // Returning here leaves the ERROR_SAVING status and the broadcast below for the
        // IOException path.
        return;
          // In the case of an I/O error...
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

      // Remind the world that we are in definite error
    setStatus(PlaylistStatus.ERROR_SAVING);
      // Broadcast an error
    broadcastError(filename, null);
  }
  
  // Method to set and persist the status of the PlaylistManager, so that interested clients know what the current load or save status is
  private void setStatus(PlaylistStatus ps) {
    // The in-memory field is set first so that broadcasts built afterwards carry the new status.
    status = ps;
    
      // Retrieve the SharedPreferences object for this app, so that we can persist the contents
    SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
      // If the SharedPreferences object could be retrieved...
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(SHARED_PREF_STATUS, ps.name());
        // commit() writes synchronously, so readStatus sees the new value as soon as setStatus
        // returns. Blocking is acceptable because this runs on the worker thread.
        editor.commit();
      }
    }
  }

  // Lifecycle method onCreate
  @Override
  public void onCreate() {
    super.onCreate();
  }
  
  // Lifecycle method onDestroy
  @Override
  public void onDestroy() {
    // A loader in the middle of a save is not cancelled, so that save can still complete.
    if (status != PlaylistStatus.SAVING) {
      if (store != null) {
        if (store.isPending() || store.isRunning()) {
          store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    // Expansion is always cancelled if it is pending or running.
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    
    super.onDestroy();
  }

  // Lifecycle method onHandleIntent
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      
        // Load a playlist from file
      if (ACT_PLAYLIST_LOAD.equals(action)) {
        // LOADING is persisted before the extras are validated, so readStatus reports it at once.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default maximum age is 86400000 ms, which is 24 hours.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, 86400000L);
        if ((filename == null) || ("".equals(filename))) {
            // Remind the world that we are in definite error
          setStatus(PlaylistStatus.ERROR_LOADING);
            // Broadcast an error
          broadcastError(filename, null);
        } else {
            // Load the playlist
          Playlist newPlaylist = loadPlaylist(filename, maxAge);
            // If the playlist loading has been cancelled...
          if ((cancelled) || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
            // Cancellation is checked after the load and takes priority over any result, including
            // a playlist that did load.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
              // Broadcast an error
            broadcastError(filename, null);
              // Else if the playlist loading has not been cancelled...
          } else {
            // A null playlist means stale, not found, unreadable or failed. The NOT_LOADED
            // broadcast carries the status so listeners can tell which.
            if (newPlaylist != null) {
                // Prepare to send the "Playlist Loaded" broadcast
              if (newPlaylist != null) {
                // On success the status stays FRESH, as loadPlaylist set it. The current playlist
                // is replaced before the broadcast so receivers that call getCurrentPlaylist see
                // the new one.
                Intent successIntent = new Intent();
                  // Set the action
                successIntent.setAction(BCAST_PLAYLIST_LOADED);
                  // Add the default category
                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Remember the current playlist
                setCurrentPlaylist(newPlaylist);
                  // Add the extra containing the src file filename
                successIntent.putExtra(EXTRA_FILENAME, filename);
                  // Send out the broadcast
                sendBroadcast(successIntent);
              }
              // If the specified playlist file could not be loaded...
            } else {
                // Prepare to send the "Playlist NOT Loaded" broadcast
              Intent errorIntent = new Intent();
                // Set the action
              errorIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                // Add the default category
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Add the extra containing the status value
              errorIntent.putExtra(EXTRA_STATUS, status.name());
                // Add the extra containing the src file filename
              errorIntent.putExtra(EXTRA_FILENAME, filename);
                // Send out the broadcast
              sendBroadcast(errorIntent);
            }
          }
        }
          // Expand the current playlist, using the string-array resources named by the extras
      } else if (ACT_PLAYLIST_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
          // Retrieve the current playlist
        Playlist newPlaylist = currentPlaylist;
        if (newPlaylist != null) {
          String playlistID = newPlaylist.id;
            // Retrieve the src file res IDs
          int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean save = false;
          // A null filename passes this test, but savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false) == true)) {
            save = true;
          }
            // If the playlist expanding has been cancelled...
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              // Broadcast an error
            broadcastError(null, playlistID);
            newPlaylist = null;
            return;
          } else {
              // If the playlist that is to be expanded is not null...
            if (newPlaylist != null) {
              Resources resources = getResources();
              if (resources != null) {
                // The expander is held in a field so that onStartCommand and onDestroy can cancel
                // it during build().
                expander = new Playlist.PlaylistExpander(newPlaylist.id, newPlaylist.title);
                if (expander == null) {
                  newPlaylist = null;
                } else {
                  String[] files = resources.getStringArray(filesResID);
                  String[] titles = resources.getStringArray(titlesResID);
                  String[] descriptions = resources.getStringArray(descriptionsResID);
                  String[] trackTypes = resources.getStringArray(trackTypesResID);
                  // The expanded playlist keeps the original metadata.
                  expander.author = newPlaylist.author;
                  expander.genre = newPlaylist.genre;
                  expander.description = newPlaylist.description;
                  expander.language = newPlaylist.language;
                  newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              } else {
                newPlaylist = null;
              }
            }
          }
          // A cancel that arrived during build() takes priority over the expansion result.
          if (expander != null && expander.isCancelled()) {
              // Remind the world that we are in definite error
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              // Broadcast an error
            broadcastError(null, playlistID);
          } else {
            // The status moves to EXPANDED before any save, then to SAVING and finally SAVED or
            // ERROR_SAVING. Listeners therefore get EXPANDED before SAVED.
            if (newPlaylist != null) {
                // Remind the world that we have met success
              setStatus(PlaylistStatus.EXPANDED);
                // Prepare to send the "Playlist Expanded" broadcast
              if (newPlaylist != null) {
                Intent successIntent = new Intent();
                  // Set the action
                successIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                  // Add the default category
                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Remember the currently active playlist
                setCurrentPlaylist(newPlaylist);
                  // Add the extra containing the playlist ID
                successIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                  // Send out the broadcast
                sendBroadcast(successIntent);
              }
                // If the expanded playlist should be saved...
              if (save) {
                savePlaylist(newPlaylist, filename);
              }
                // Else the expanding failed, so just note the error...
            } else {
                // Remind the world that we are in definite error
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              // Broadcast an error
              broadcastError(null, playlistID);
            }
          }
          // If there is no playlist to expand...
        } else {
            // Remind the world that we are in definite error
          setStatus(PlaylistStatus.ERROR_EXPANDING);
            // Broadcast an error
          broadcastError(null, null);
        }
      } else if (ACT_PLAYLIST_SAVE.equals(action)) {
        // This saves whatever playlist is current when the intent is handled, not when it was
        // sent.
        setStatus(PlaylistStatus.SAVING);
        // Retrieve the current playlist
        Playlist oldPlaylist = Audio303030_PlaylistManager.getCurrentPlaylist();
        // Retrieve the name of the target file
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(oldPlaylist, filename);
      } else if (ACT_PLAYLIST_CANCEL.equals(action)) {
        // The intent still reaches this point after onStartCommand has queued it, and nothing more
        // is done here.
        ; // Cancellation is handled in onStartCommand()
      }
    }
  }

  // Method to initialize the service with an intent
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so the cancel takes effect at once
    // instead of waiting behind queued work.
    if ((intent != null) && (ACT_PLAYLIST_CANCEL.equals(intent.getAction()))) {
      cancelled = true;
      if (store != null) {
        store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    
    // This queues the intent, including CANCEL, for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
  
}
