/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, recording each stage as a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through the static getStatus helpers. A load
 * fills the static current playlist. An expand reads that playlist, adds tracks from four
 * string-array resources, replaces it and can chain into a save. A save writes whatever playlist
 * is current. Each outcome is announced by a default-category broadcast carrying the filename, the
 * playlist id or the status name. Cancel requests are caught in onStartCommand, which sets a flag
 * and cancels the loader or expander held in the fields. Expand and save therefore have nothing to
 * work on until a load has succeeded.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// An IntentService that loads, expands and saves a Playlist in a worker thread. The loaded or
// expanded playlist is kept in a static field so it can be read by whoever receives the
// broadcast sent when the work is done.

public class Audio303034_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD_PLAYLIST =   "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303034.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303034.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST =   "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303034.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =          "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303034.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME =           "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID =       "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =      "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID ="com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String ACTION_PLAYLIST_LOADED =   "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303034.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED ="com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED =    "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303034.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303034.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR =             "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303034.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_STATUS =             "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =        "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; a load intent without a max-age extra uses
	 * this.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	private static final String PREFERENCES_FILE = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303034.PlaylistManager";
	/**
	 * Preferences key under which setStatus stores the status name and getStatus reads it back.
	 */
	private static final String STATUS = "STATUS";

    /**
     * Static, so it outlives the service instance between intents; it is the hand-off point
     * between load, expand and save, and receivers read it through getCurrentPlaylist after a
     * broadcast.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio303034_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the latest load or save, so a cancel or onDestroy can reach it while it
     * runs.
     */
    private volatile Playlist.PlaylistLoader storage;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a cancel intent in onStartCommand, then checked by the load and expand branches.
	 */
	private volatile boolean cancelled;

    
	// Loads a saved playlist, rejecting it when it is older than the given maximum age
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		// Returns null for every outcome except an accepted playlist; the stored status says which
		// case happened (STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the loader was
		// cancelled).
		Playlist playlist = null;

		storage = new Playlist.PlaylistLoader();

		if (storage != null) {
			try {
				// The timestamp is taken before the load runs, so the time spent reading is not
				// added to the file's age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);

				// A cancelled load sets no status here; onHandleIntent sees the cancellation and
				// records it.
				if (!storage.isCancelled()) {
				    if (!storage.hasFailed()) {
				    	long age = now - storage.lastModified;
				    	
				    	// if a maxAge was provided then check if timeStamp is in the future (causing
				    	// a negative age) or the file is older than the maxAge. If it was not set,
				    	// then accept any age.
				    	if (maxAgeMilliSeconds > 0 && (age < 0 || age > maxAgeMilliSeconds)) {
				    		// Example: with the one-day default, a file modified 25 hours ago has
				    		// an age of 90,000,000 > 86,400,000 and is STALE; a maxAge of 0 or
				    		// less skips this check.
				    		setStatus(PlaylistStatus.STALE);
				    	}
				    	else {
					    	playlist = storage.toPlaylist(this);
					    	setStatus(PlaylistStatus.FRESH);
				    	}
				    }
				    else {
				    	setStatus(PlaylistStatus.ERROR_LOADING);
				    }
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

    // Saves a playlist under the given filename and broadcasts the result.
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing storage with the saving loader lets onDestroy see it, though onDestroy
			// leaves it alone while status is SAVING.
			storage = new Playlist.PlaylistLoader(playlist);

			if (storage != null) {
				try {
					// Save it
					storage.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					// Publish an Intent that the playlist has been saved
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
					
					// Returning here skips the error path below, which is reached only on bad
					// arguments or an IOException.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads status to fill its extra.
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(STATUS, status.name());
				// commit writes synchronously, so the stored status is on disk before the worker
				// continues.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells the receiver which step failed, e.g. ERROR_SAVING or
		// CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(intent);
	}
	
	/**
	 * Get the status of the PlaylistManager
	 * @param context
	 * @return PlaylistStatus enum
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(STATUS)) {
			String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
					
			// The stored string is always written by setStatus from status.name(), so it
			// round-trips to the same constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	/**
	 * Is the current playlist expanding right now?
	 * @param context
	 * @return true if its expanding, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so any component with a context can ask without holding the
		// service instance.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is the Playlist Manager loading a playlist or expanding one?
	 * @param context
	 * @return true if loading or expanding, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Is the Playlist Manager saving a playlist or expanding one?
	 * @param context
	 * @return true if saving or expanding, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    public Audio303034_PlaylistManager() {
        super(Audio303034_PlaylistManager.class.getSimpleName());
    }

	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish, so the file write is not cut short; a running expander
		// is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isPending() || storage.isRunning()) {
					// Cancellation of the loader is done by setting its state field directly.
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				Intent localIntent;

				// LOADING is stored before the extras are checked, so isLoadingOrExpanding reports
				// true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename != null && !"".equals(filename)) {
					Playlist _playlist = loadPlaylist(filename, maxAge);

					// was loading cancelled? 
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Cancellation wins over any playlist that was loaded; it is dropped and
						// currentPlaylist keeps its old value.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (_playlist != null) {
						localIntent = new Intent();

						// The Intent contains the Broadcast Receiver action
						localIntent.setAction(ACTION_PLAYLIST_LOADED);

						localIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// currentPlaylist is replaced only on a successful, uncancelled load.
						currentPlaylist = _playlist;

						// Put the filename into the Intent
						localIntent.putExtra(EXTRA_FILENAME, filename);

						sendBroadcast(localIntent);
					}
					else {
						// A null result (STALE, NOT_FOUND or ERROR_LOADING) is reported as
						// NOT_LOADED rather than ERROR, with the status extra giving the reason.
						localIntent = new Intent();

						// The Intent contains the Broadcast Receiver action
						localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);

						localIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Put the status into the Intent
						localIntent.putExtra(EXTRA_STATUS, status.name());

						// Put the filename into the Intent
						localIntent.putExtra(EXTRA_FILENAME, filename);

						sendBroadcast(localIntent);
					}
				}
				else {
					// A missing or empty filename is an error without touching storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get the already loaded playlist, which includes the id of the original playlist.
				Playlist originalPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if (originalPlaylist != null) {
					String originalPlaylistId = originalPlaylist.id;
					// Absent extras default to 0, which names no resource, so all four ids must be
					// supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save is chained only when the extra is true and the filename is not empty;
					// a null filename passes this check and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Resources resources;

					// The flag is checked once before building; a cancel that arrives during the
					// build is caught through expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}
					else if (originalPlaylist != null && (resources = getResources()) != null) {
						expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

						if (expander != null) {

							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] fileTypes = resources.getStringArray(trackTypesResId);

							// These fields are copied from the loaded playlist onto the expander
							// before the tracks are added.
							expander.creator = originalPlaylist.creator;
							expander.info = originalPlaylist.info;
							expander.annotation = originalPlaylist.annotation;
							expander.image = originalPlaylist.image;

							expandedPlaylist = expander
									.addTracks(files, titles, descriptions, fileTypes)
									.build();
						}
					}
					
					// This is checked after build because onStartCommand can cancel the expander
					// while build runs on this thread.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							Intent notificationIntent = new Intent();
							notificationIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The original playlist stays current on error or cancel; only a built
							// playlist replaces it.
							currentPlaylist = expandedPlaylist;
							notificationIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(notificationIntent);
						}

						if (saveAfterExpanding) {
							// The save runs on this same worker thread after the EXPANDED
							// broadcast, so receivers get EXPANDED before SAVED or ERROR.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
				else {
					// No playlist has been loaded, so there is nothing to expand and no id to
					// report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; if nothing was loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a cancel reaches the loader or expander that
		// the worker is running; the cancel intent is still queued to onHandleIntent, where it
		// does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			// Stopping the service also leads to onDestroy, which repeats the cancellation for any
			// pending or running work.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
