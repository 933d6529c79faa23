package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This is an IntentService that loads, expands and saves playlists
 * and broadcasts the results.
 * 
 */
public class Audio303037_PlaylistManager extends IntentService {

    /**
     *  action definitions
     * 
     */
    /** The action for loading a saved playlist manifest. */
    private static final String ACTION_LOAD =
        "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303037.PlaylistManager.action.LOAD";

    /** The action for expanding the current playlist from resource string arrays. */
    private static final String ACTION_EXPAND =
    	"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303037.PlaylistManager.action.EXPAND";

    /** The action for saving the current playlist. */
    private static final String ACTION_SAVE =
    	"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303037.PlaylistManager.action.SAVE";

    /** The action to cancel the current IntentService. */
    private static final String ACTION_CANCEL =
    	"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303037.PlaylistManager.action.CANCEL";

    /** The intent filter action for the playlist loaded broadcast. */
	public static final String ACTION_PLAYLIST_LOADED =
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303037.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** The intent filter action for the playlist not loaded broadcast. */
	public static final String ACTION_PLAYLIST_NOT_LOADED =
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** The intent filter action for the playlist saved broadcast. */
	public static final String ACTION_PLAYLIST_SAVED =
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303037.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** The intent filter action for the playlist expanded broadcast. */
	public static final String ACTION_PLAYLIST_EXPANDED =
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303037.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** The intent filter action for the manager error broadcast. */
	public static final String ACTION_MANAGER_ERROR =
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303037.PlaylistManager.broadcast.ERROR";

    /**
     *  IntentService extra definitions
     * 
     */
	/** The extra param for passing the filename of playlist manifest to load or where to save a playlist. */
	public final static String EXTRA_FILENAME =
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME";

	/** The extra param for passing the playlist id. */
	public final static String EXTRA_PLAYLIST_ID =
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.PLAYLIST_ID";

	/** The extra param for passing a flag whether the expanded playlist should be saved. */
	public final static String EXTRA_SAVE_AFTER_EXPANDING =
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The extra param for passing the maximum age of the playlist to return in milliseconds.
     */
	public final static String EXTRA_MAX_AGE_MILLISECS =
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The extra param for passing the name of the manager status in broadcasts.
     */
	public final static String EXTRA_STATUS =
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.STATUS";

	/** The extra param for passing the resource id of the list with full filenames. */
	public static final String EXTRA_FILES_RES_ID =
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILES_RES_ID";

	/** The extra param for passing the resource id of the list with file titles. */
	public static final String EXTRA_TITLES_RES_ID =
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TITLES_RES_ID";

	/** The extra param for passing the resource id of the list with file descriptions. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** The extra param for passing the resource id of the list with file types. */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	
	/** The current status of the manager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Status is stored in this preferences file under the key "STATUS", so the static getters can
	 * read it from any context, even when the service is not running.
	 */
	private static final String SHARED_PREFS_NAME =
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303037.PlaylistManager";

	/** A Handle to the PlaylistFile for loading and writing playlist manifests. */
	private volatile Playlist.PlaylistLoader playlistFile;

	/** A Handle to the PlaylistExpander for expanding playlists
	 *from resource string arrays. */
	private volatile Playlist.PlaylistExpander expander;

	/** The currentPlaylist that is in memory. */
	private static Playlist currentPlaylist;

	/** True when canceled. */
	private volatile boolean cancelled;

    /**
     * Creates a new PlaylistManager IntentService that can be used
     * to load, expand and save playlists.
     */
	public Audio303037_PlaylistManager() {
        // The name labels the worker thread; IntentService handles queued intents one at a time on
        // it.
        super("Audio303037_PlaylistManager");
    }
	
	/**
	 * Static so other components in the same process can read the playlist the service loaded or
	 * expanded; reads and writes are not synchronized.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * Loads a playlist manifest file into a Playlist object.
	 * @param filename The name of the playlist file to load from the app's file's directory
	 * @param maxAge The oldest you want a loaded file to be in milliseconds.
	 * @return The Playlist object with all the playlist data loaded.
	 * Returns null if no manifest file was found, it was too old or there
	 * was an error loading it.
	 */
	 private Playlist loadPlaylist(final String filename, final long maxAge) {
		 // Stays null unless the manifest loads without cancel or error and passes the age check.
		 Playlist loaded = null;

		 playlistFile = new Playlist.PlaylistLoader();
		 if (playlistFile != null) {
			 try {
				 // Age is measured from before the load. With maxAge 86,400,000 and a file written
				 // 25 h ago, age is 90,000,000, so the status is STALE and null is returned. A
				 // file time in the future gives a negative age, which also counts as stale. If
				 // maxAge is 0 or less, age is not checked.
				 final long now = System.currentTimeMillis();
				 playlistFile.load(this, filename);
				 // A failed load sets ERROR_LOADING. On a cancelled load no status is set here, so
				 // it stays at whatever the caller set. Either way null is returned.
				 if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					 final long age = now - playlistFile.lastModified;
					 if (maxAge > 0 && (age < 0 || age > maxAge)) {
						 setStatus(PlaylistStatus.STALE);
					 } else {
						 loaded = playlistFile.toPlaylist(this);
						 setStatus(PlaylistStatus.FRESH);
					 }
				 } else if (playlistFile.hasFailed()) {
					 setStatus(PlaylistStatus.ERROR_LOADING);
				 }
			 } catch (FileNotFoundException ffe) {
				 // This catch must come before the IOException catch, because
				 // FileNotFoundException is a subclass of it.
				 setStatus(PlaylistStatus.NOT_FOUND);
			 } catch (IOException e) {
				 e.printStackTrace();
				 setStatus(PlaylistStatus.ERROR_LOADING);
			 }
		 }
		 return loaded;
	 }

	 /**
	  * Returns the manager status saved in the shared preferences.
	  */
	 static PlaylistStatus getStatus(ContextWrapper context) {
		 // A missing key gives UNKNOWN. The stored value is an enum name, so renaming a
		 // PlaylistStatus constant makes valueOf throw on values written earlier.
		 PlaylistStatus status = PlaylistStatus.UNKNOWN;
		 SharedPreferences settings =
			 context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		 if (settings != null && settings.contains("STATUS")) {
			 status =
				 PlaylistStatus.valueOf(settings.getString("STATUS",
						 PlaylistStatus.UNKNOWN.name()));
		 }
		 return status;
	 }

	 /**
	  * Returns whether the service is currently expanding.
	  */
	 static boolean isExpanding(ContextWrapper context) {
		 // Reads the persisted status, not the instance field, so the result is the last status
		 // set, even by a service that has since stopped.
		 final PlaylistStatus status = getStatus(context);
		 return status == PlaylistStatus.EXPANDING;
	 }

	 /**
	  * Returns whether the service is currently loading or expanding.
	  */
	 static boolean isLoadingOrExpanding(ContextWrapper context) {
		 final PlaylistStatus status = getStatus(context);
		 return status == PlaylistStatus.LOADING ||
		 status == PlaylistStatus.EXPANDING;
	 }

	 /**
	  * Returns whether the service is currently saving or expanding.
	  */
	 static boolean isSavingOrExpanding(ContextWrapper context) {
		 final PlaylistStatus status = getStatus(context);
		 return status == PlaylistStatus.SAVING ||
		 status == PlaylistStatus.EXPANDING;		
	 }

	 /**
	  * Saves a playlist file with the given file name.
	  * @param playlist The Playlist to save to flash.
	  * @param filename The name of the file to save the playlist to.
	  */
	 private void savePlaylist(Playlist playlist, String filename) {
		 // A null playlist or a null or empty filename gives ERROR_SAVING without touching a file.
		 if (playlist == null || filename == null || "".equals(filename)) {
			 setStatus(PlaylistStatus.ERROR_SAVING);
			 broadcastError(filename, null);
			 return;
		 }
		 setStatus(PlaylistStatus.SAVING);
		 playlistFile = new Playlist.PlaylistLoader(playlist);

		 if (playlistFile != null) {
			 try {
					 // SAVED is set and broadcast only if save returns without an exception.
					 playlistFile.save(this, filename);
					 setStatus(PlaylistStatus.SAVED);
					 final Intent intent = new Intent();
					 intent.setAction(ACTION_PLAYLIST_SAVED);
					 intent.addCategory(Intent.CATEGORY_DEFAULT);
					 intent.putExtra(EXTRA_FILENAME, filename);
					 sendBroadcast(intent);
					 return;
			 } catch (IOException e) {
				 e.printStackTrace();
			 }
		 }
		 // Reached only when save threw an IOException.
		 setStatus(PlaylistStatus.ERROR_SAVING);
		 broadcastError(filename, null);
	 }

	 /**
	  * Sets and saves shared pref the current playlist manager status.
	  * @param newStatus
	  */
	 private void setStatus(PlaylistStatus newStatus) {
		 // The field is set first because broadcastError sends it. commit writes synchronously, so
		 // getStatus sees the new value right away.
		 this.status = newStatus;
		 SharedPreferences settings =
			 getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		 if (settings != null) {
			 final SharedPreferences.Editor ed = settings.edit();
			 if (ed != null) {
				 ed.putString("STATUS", newStatus.name());
				 ed.commit();
			 }
		 }
	 }

	 /**
	  * Broadcast an error when something's gone wrong.
	  * @param filename
	  * @param playlistId
	  */
	 private void broadcastError(String filename, String playlistId) {
		 final Intent intent = new Intent();
		 intent.setAction(ACTION_MANAGER_ERROR);
		 intent.addCategory(Intent.CATEGORY_DEFAULT);
		 // Carries the last status set, so callers must call setStatus before broadcasting.
		 intent.putExtra(EXTRA_STATUS, status.name());
		 if (filename != null) {
			 intent.putExtra(EXTRA_FILENAME, filename);
		 }
		 if (playlistId != null) {
			 intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		 }
		 sendBroadcast(intent);
	 }

	 /* (non-Javadoc)
	  * @see android.app.Service#onCreate()
	  */
	 @Override
	 public void onCreate() {
		 super.onCreate();
	 }

	 /* (non-Javadoc)
	  * @see android.app.Service#onDestroy()
	  */
	 @Override
	 public void onDestroy() {
		 // A save in progress is not cancelled, so the file write can finish. Loads and expansions
		 // are flagged as cancelled.
		 if (status != PlaylistStatus.SAVING && playlistFile != null &&
				 (playlistFile.isPending() || playlistFile.isRunning())) {
			 playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		 }
		 if (expander != null && (expander.isRunning() || expander.isPending())) {
			 expander.cancel();
		 }
		 super.onDestroy();
	 }

	 /* (non-Javadoc)
	  * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	  */
	 @Override
	 protected void onHandleIntent(Intent intent) {
		 // A null intent is ignored.
		 if (intent != null) {
			 final String action = intent.getAction();
			 if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is 24 h = 86,400,000 ms. Passing 0 or a negative value turns
				// off the age check.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				Playlist loadedPlaylist = null;
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel flags, set by onStartCommand during the load, turns
					// the result into CANCELLED_LOADING.
					if (!cancelled && 
							(playlistFile == null || !playlistFile.isCancelled()) &&
							(expander == null || !expander.isCancelled()) ) {
						if (loadedPlaylist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is replaced only on a successful load. A not-loaded
							// result keeps the previous one.
							currentPlaylist = loadedPlaylist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedIntent);
						} else {
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why nothing was loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever an earlier load or expand left in currentPlaylist. If there is
				// none, the result is ERROR_EXPANDING with no ids.
				Playlist playlist = currentPlaylist;
				Playlist expanded = null;
				int files = 0, titles = 0, descriptions = 0, trackTypes = 0;
				String expandedPlaylistFilename = null;
				boolean saveAfterExpanding = false;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// All four array ids must be passed. A missing extra gives 0, and
					// getStringArray then throws Resources.NotFoundException.
					files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving also needs the flag. A null filename still enables it, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !("".equals(expandedPlaylistFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel the
							// expansion while it runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] filesArr = res.getStringArray(files);
								String[] titlesArr = res.getStringArray(titles);
								String[] descriptionsArr = res.getStringArray(descriptions);
								String[] trackTypesArr = res.getStringArray(trackTypes);
								// Copied so the expanded playlist keeps the source playlist's
								// settings.
								expander.source = playlist.source;
								expander.format = playlist.format;
								expander.target = playlist.target;
								expander.tag = playlist.tag;
								expanded = expander.addTracks(filesArr, titlesArr,
										descriptionsArr, trackTypesArr)
										.build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion never
					// replaces currentPlaylist, even if it was built.
					if (cancelled) {
						// Already reported as CANCELLED_EXPANDING above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						sendBroadcast(expandedIntent);
						// The save runs after the EXPANDED broadcast, so receivers get that first,
						// then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expanded, expandedPlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist then sets SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	 /**
	  * Runs on the main thread when the intent arrives, so CANCEL takes effect while another
	  * intent is still being handled. cancelled is never reset for this instance.
	  */
	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
		 if (intent != null) {
			 final String action = intent.getAction();
			 if (ACTION_CANCEL.equals(action)) {
				 cancelled = true;
				 if (playlistFile != null) { playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
				 if (expander != null) { expander.cancel(); }
				 stopSelf();
			 }
		 }
		 // The intent, including CANCEL, is still queued; onHandleIntent does nothing with CANCEL.
		 return super.onStartCommand(intent, flags, startId);
	 }
}
