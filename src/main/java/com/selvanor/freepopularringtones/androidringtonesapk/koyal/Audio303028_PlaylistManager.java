/*
 * Runs playlist load, expand and save requests as an IntentService: callers send ACTION_ intents,
 * onHandleIntent handles them one at a time on the worker thread, and results go out as broadcasts
 * carrying the filename, playlist id or status name. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which expand and save then read, so they act on whatever the last load
 * or expand left there. Each step records its PlaylistStatus in a field and in shared preferences,
 * where other components read it through readStatus. Cancel intents take effect in onStartCommand,
 * on the main thread, by flagging the service and the running loader or expander.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio303028_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and caller: set on a successful load or expand and through
	 * setCurrentPlaylist, read by expand as the prototype and by save as the playlist to write.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these from the main thread while
	 * onHandleIntent uses them on the worker thread; savePlaylist also reuses playlistLoader for
	 * writing.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * In-memory copy of the last status given to setStatus; broadcasts read their EXTRA_STATUS
	 * from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a cancel intent and never reset here, so on this instance every later load or expand
	 * ends as cancelled; saves do not check it.
	 */
	private volatile boolean cancelled;
	
	
	public Audio303028_PlaylistManager() {
		super("Audio303028_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Cancel any loading/expanding tasks that are still in progress
		if ( this.status != PlaylistStatus.SAVING ) {
			// Should never cancel a playlist save in progress
			if ( playlistLoader != null  &&  (playlistLoader.isPending()  ||  playlistLoader.isRunning()) ) {
				// playlistLoader may hold the writer that savePlaylist is using, which is why the
				// SAVING check above guards this step; the expander below is cancelled in any
				// status.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ( playlistExpander != null  &&  (playlistExpander.isPending()  ||  playlistExpander.isRunning()) ) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Handles each intent sent to this service, one at a time, on the
	 * service's worker thread.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// A null intent is ignored without changing the status.
		if ( intent != null ) {
			final String action = intent.getAction();
			
			if ( Audio303028_PlaylistManager.ACTION_LOAD.equals(action) ) {
				// load the playlist; first, set the manager status to LOADING
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is 86400000 ms; a value of 0 or less turns off the
				// staleness check in loadPlaylist.
				final long maxAgeMilliSecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);   //default is 24 hours
				
				Playlist playlist = null;
				// Neither a missing nor an empty filename reaches loadPlaylist; the error
				// broadcast carries ERROR_LOADING, plus the filename when it is empty rather than
				// null.
				if ( filename == null  ||  "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					
					// Checked after loading because a cancel can arrive during the load; the
					// service flag, a cancelled loader, or a cancelled expander left from an
					// earlier expand all turn the result into CANCELLED_LOADING, even when a
					// playlist was read.
					if ( !cancelled  &&
						 (playlistLoader == null  ||  !playlistLoader.isCancelled()) &&
						 (playlistExpander == null  ||  !playlistExpander.isCancelled()) ) {
						
						if ( playlist != null ) {
							// Broadcast a PLAYLIST_LOADED intent with the
							// filename specified
							if ( playlist != null ) {
								final Intent playlistIntent = new Intent();
								
								playlistIntent.setAction(
									Audio303028_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The loaded playlist becomes current only here, after the cancel
								// checks; the status stays FRESH as set by loadPlaylist.
								Audio303028_PlaylistManager.currentPlaylist = playlist;
								
								playlistIntent.putExtra(
									Audio303028_PlaylistManager.EXTRA_FILENAME, filename);
								
								sendBroadcast(playlistIntent);
							}
							
						} else {
							// EXTRA_STATUS tells receivers why nothing was loaded: STALE,
							// NOT_FOUND or ERROR_LOADING.
							final Intent playlistIntent = new Intent();
							
							playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							playlistIntent.putExtra(EXTRA_STATUS, status.name());
							
							playlistIntent.putExtra(
								Audio303028_PlaylistManager.EXTRA_FILENAME, filename);
							
							sendBroadcast(playlistIntent);
						}
							
					} else {
						// Whatever status loadPlaylist set is replaced, so the error broadcast
						// reports CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				
			} else if ( ACTION_EXPAND.equals(action) ) {
				// set the manager status to EXPANDING
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion builds a new playlist from the current one; with no current playlist
				// the request fails at once with ERROR_EXPANDING and no id.
				final Playlist prototype = Audio303028_PlaylistManager.currentPlaylist;
				Playlist playlist = null;
				final String prototypeId;
				
				if ( prototype != null ) {
					prototypeId = prototype.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					final Resources resources = getResources();
					boolean saveAfterExpanding =
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// An empty filename turns off the save; a missing one does not, and
					// savePlaylist then reports ERROR_SAVING.
					if ( "".equals(filename) ) {
						saveAfterExpanding = false;
					}
					
					// Checked before any resources are read, so a service already cancelled does
					// no expansion work.
					if ( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, prototype.id);
						return;
						
					} else if ( prototype != null  &&  resources != null ) {
						// Expand the prototype playlist's track arrays
						playlistExpander = new Playlist.PlaylistExpander(
							prototype.id, prototype.title);
						if ( playlistExpander != null ) {
							// Each resource ID extra defaults to 0 when absent; the four arrays
							// are read by those IDs and passed together to addTracks.
							final String[] files =
								resources.getStringArray(filesResId);
							final String[] titles =
								resources.getStringArray(titlesResId);
							final String[] descriptions =
								resources.getStringArray(descriptionsResId);
							final String[] trackTypes =
								resources.getStringArray(trackTypesResId);
							
							// Besides the id and title given to the constructor, the prototype's
							// creator, info, annotation and image are copied onto the expander.
							playlistExpander.creator = prototype.creator;
							playlistExpander.info = prototype.info;
							playlistExpander.annotation = prototype.annotation;
							playlistExpander.image = prototype.image;
							
							playlist = playlistExpander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
					}
					
					
					// A cancel from onStartCommand may land during addTracks, so it is checked
					// after build.
					if ( playlistExpander != null  &&  playlistExpander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, prototypeId);
						
					} else {
						// A null result without cancellation means the expander produced nothing,
						// reported as ERROR_EXPANDING with the prototype's id.
						if ( playlist != null ) {
							// the prototype playlist was expanded successfully.
							// Broadcast a PLAYLIST_EXPANDED intent and set manager
							// status to EXPANDED
							
							setStatus(PlaylistStatus.EXPANDED);
							
							if ( playlist != null ) {
								final Intent playlistIntent = new Intent();
								
								playlistIntent.setAction(
									BROADCAST_PLAYLIST_EXPANDED);
								playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The expanded playlist replaces the prototype as current, so a
								// later expand starts from it and a later ACTION_SAVE writes it.
								Audio303028_PlaylistManager.currentPlaylist = playlist;
								
								playlistIntent.putExtra(
									Audio303028_PlaylistManager.EXTRA_PLAYLIST_ID,
									playlist.id);
								
								sendBroadcast(playlistIntent);
							}
							
							// Save the playlist if requested
							if ( saveAfterExpanding && playlist != null ) {
								// savePlaylist moves the status on to SAVING and then SAVED or
								// ERROR_SAVING, so after a saved expansion readStatus no longer
								// shows EXPANDED.
								savePlaylist(playlist, filename);
							}
								
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, prototypeId);
							
						}
						
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ( ACTION_SAVE.equals(action) ) {
				// set the manager's status to SAVING
				setStatus(PlaylistStatus.SAVING);
				
				// save the current playlist
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing or empty filename ends in ERROR_SAVING and
				// an error broadcast.
				savePlaylist(Audio303028_PlaylistManager.currentPlaylist,
					filename);
					
			} else if ( ACTION_CANCEL.equals(action) ) {
				// cancelling is handled in onStartCommand
			}
			
		} // end if intent != null
		
	} // end onHandleIntent(Intent)
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread while onHandleIntent may be busy on the worker thread, so a
		// cancel reaches a load or expand in progress instead of waiting in the queue.
		if ( intent != null  &&  ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;
			
			// Cancel any loading/expanding tasks that are still in progress
			if ( playlistLoader != null ) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if ( playlistExpander != null ) {
				playlistExpander.cancel();
			}
			
			// The intent is still passed to super below, where it is queued and later reaches the
			// empty ACTION_CANCEL branch.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * Returns the playlist only when the file loads, is neither cancelled nor failed, and is not
	 * stale; any other outcome returns null with the status saying why, except a plain cancel,
	 * which leaves LOADING for onHandleIntent to turn into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long staleByMilliSecs) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if ( playlistLoader != null ) {
			// Taken before loading, so the age is measured from the start of the request rather
			// than after a slow read.
			final long now = System.currentTimeMillis();
			
			try {
				playlistLoader.load(this, filename);
				if ( playlistLoader.isCancelled()  ||  playlistLoader.hasFailed() ) {
					// cancelled or failed
					playlist = null;
					if ( playlistLoader.hasFailed() ) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				
				} else {
					final long age = now - playlistLoader.lastModified;
					// Example: a limit of 86400000 and a file last modified 30 hours ago give age
					// 108000000, which is larger, so STALE; a negative age, from a modification
					// time after now, also counts as stale.
					if ( staleByMilliSecs > 0L  &&  (age < 0L  ||  age > staleByMilliSecs) ) {
						// playlist file is stale
						playlist = null;
						setStatus(PlaylistStatus.STALE);
						
					} else {
						// playlist is not stale
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				
			} catch (FileNotFoundException fileNotFound) {
				// FileNotFoundException is a subclass of IOException, so it is caught first to
				// report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException ioException) {
				ioException.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Writes the playlist through a new loader built from it, reporting SAVED with a
	 * PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error broadcast; the new loader replaces
	 * playlistLoader, so onDestroy's SAVING check covers this writer.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ( playlist != null ) {
			if ( filename == null  ||  "".equals(filename) ) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
			
			// Set here as well because the expand path calls this method without going through
			// ACTION_SAVE.
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if ( playlistLoader == null ) {
				return;
			}
			
			try {
				playlistLoader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				final Intent saveFinishedIntent = new Intent();
				saveFinishedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				saveFinishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveFinishedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(saveFinishedIntent);
				
			} catch (IOException ioException) {
				ioException.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
			
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * These helpers read the persisted status, so they work from any component of the app, not
	 * only from the service instance.
	 */
	static boolean isExpanding(final ContextWrapper callingContext) {
		return readStatus(callingContext) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper callingContext) {
		final PlaylistStatus status = readStatus(callingContext);
		return status == PlaylistStatus.LOADING  ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper callingContext) {
		final PlaylistStatus status = readStatus(callingContext);
		return status == PlaylistStatus.SAVING  ||
			status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the stored enum name is turned
	 * back into its constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper callingContext) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences settings =
			callingContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if ( settings != null  &&  settings.contains(KEY_STATUS) ) {
			final String playlistStatusName = settings.getString(KEY_STATUS,
				PlaylistStatus.UNKNOWN.name());
			
			playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
		}
		
		return playlistStatus;
	}
	
	
	/**
	 * EXTRA_STATUS comes from the status field, so callers set the error status first; the
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(
			Audio303028_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		errorIntent.putExtra(
			Audio303028_PlaylistManager.EXTRA_STATUS, status.name());
		
		if ( filename != null ) {
			errorIntent.putExtra(
				Audio303028_PlaylistManager.EXTRA_FILENAME, filename);
		}
		
		if ( playlistId != null ) {
			errorIntent.putExtra(
				Audio303028_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(errorIntent);
	}
	
	
	/**
	 * commit writes the preference synchronously, so a readStatus after this returns sees the new
	 * value; the field serves the broadcasts on this thread.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences settings =
			this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if ( settings != null ) {
			final SharedPreferences.Editor prefEditor = settings.edit();
			
			if ( prefEditor != null ) {		
				prefEditor.putString(KEY_STATUS, status.name());
				prefEditor.commit();
			}
		}
	}

	
	/**
	 * Name of the shared preferences that hold the manager's status.
	 */
	static final String PREFS_NAME =
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303028.PlaylistManager";
	/**
	 * Preference key of the manager's status.
	 */
	static final String KEY_STATUS = "STATUS";

	/**
	 * Action: load a playlist from its file.
	 */
	static final String ACTION_LOAD =
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303028.PlaylistManager.action.LOAD";
	/**
	 * Action: expand the current playlist.
	 * @see BROADCAST_PLAYLIST_EXPANDED
	 */
	static final String ACTION_EXPAND =
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303028.PlaylistManager.action.EXPAND";
	/**
	 * Action: save the current playlist.
	 */
	static final String ACTION_SAVE =
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303028.PlaylistManager.action.SAVE";
	/**
	 * Action: cancel playlist loading or expanding.
	 */
	static final String ACTION_CANCEL =
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303028.PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcast action: a playlist was successfully loaded.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = 
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303028.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast action: a playlist was not loaded, e.g. because its on-disk
	 * file was not found or is stale.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast action: a playlist was successfully expanded from a prototype.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303028.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast action: a playlist was successfully saved to its on-disk file.
	 */
	static final String BROADCAST_PLAYLIST_SAVED = 
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303028.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast action: loading, expanding or saving failed or was cancelled.
	 */
	static final String BROADCAST_ERROR = 
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303028.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Name of the PlaylistStatus in NOT_LOADED and ERROR broadcasts.
	 */
	static final String EXTRA_STATUS =
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.STATUS";
	
	/**
	 * Playlist file name in load, expand and save requests and in LOADED, NOT_LOADED, SAVED and
	 * some ERROR broadcasts.
	 */
	static final String EXTRA_FILENAME =
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME";
	
	/**
	 * Id of the expanded playlist in EXPANDED broadcasts, or of the prototype in expand errors.
	 */
	static final String EXTRA_PLAYLIST_ID =
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Resource IDs of the string arrays that ACTION_EXPAND reads.
	 */
	static final String EXTRA_FILES_RES_ID =
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Boolean, default false, asking ACTION_EXPAND to save its result under EXTRA_FILENAME.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		
	/**
	 * 'Extra' key for the number of milliseconds (as a Long) after which 
	 * a playlist load is considered stale.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS =
		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.MAX_AGE_MILLISECS";

}
