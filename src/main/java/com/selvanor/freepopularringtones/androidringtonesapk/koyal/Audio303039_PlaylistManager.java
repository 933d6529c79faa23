/*
 * Runs playlist requests one at a time on the IntentService worker thread: loading a playlist
 * file, expanding the in-memory playlist with tracks from string-array resources, and saving it
 * back, with each outcome reported by broadcast. Cancel requests are caught on the main thread in
 * onStartCommand, which sets a flag and marks the active loader or expander while onHandleIntent
 * may still be busy. The playlist lives in a static field shared by load, expand, save and the
 * static accessors, so a load or setCurrentPlaylist must come before expand or save. Each status
 * change is also written to private shared preferences, which the static helpers read from other
 * components.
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
 * Service that loads, expands and saves the current playlist.
 */
public class Audio303039_PlaylistManager extends IntentService 
{
	/**
	 * Written by a cancel request on the main thread and read by the worker thread, so it is
	 * volatile. A load or expand handled while it is true ends with a cancelled status.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status written by setStatus. Broadcasts carry its name, and
	 * onDestroy reads it to tell a saving loader from a loading one.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the most recent loader, created for either loading or saving, so cancel and destroy
	 * can reach it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so the playlist outlives this service instance and is reachable through
	 * getCurrentPlaylist and setCurrentPlaylist; load and expand replace it, and save reads it.
	 */
	private static Playlist currentPlaylist;

	
	/**
	 * Name of the private preferences file holding the "STATUS" key that setStatus writes and
	 * readStatus reads.
	 */
	static final String PERSISTANCE_FILENAME = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303039.PlaylistManager";

	/////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////
	/** Intent actions */

	static final String ACTION_LOAD 					= "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303039.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE 					= "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303039.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND 					= "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303039.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL 					= "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303039.PlaylistManager.action.CANCEL";
	/**
	 * Each broadcast below is sent with CATEGORY_DEFAULT; ERROR carries EXTRA_STATUS, plus the
	 * filename or playlist id when known.
	 */
	static final String ACTION_PLAYLIST_LOADED 			= "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303039.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED 		= "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_SAVED 			= "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303039.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_EXPANDED 		= "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303039.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_ERROR					= "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303039.PlaylistManager.broadcast.ERROR";

	/////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////
	/** Intent extras */

	static final String EXTRA_STATUS						= "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.STATUS";
	/**
	 * Long extra for ACTION_LOAD; zero or a negative value turns off the age check in
	 * loadPlaylist.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS				= "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Read by load and save, and by expand when it saves afterwards.
	 */
	static final String EXTRA_FILENAME 						= "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID 					= "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Each of these ids must name a string array; an absent extra reads as 0.
	 */
	static final String EXTRA_FILES_RES_ID					= "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID 				= "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID 			= "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID 			= "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only when the filename extra is not the empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING 			= "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////

	public Audio303039_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio303039_PlaylistManager");
	}

	/////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() 
    {
        // The service is being created
        
        super.onCreate();
    }

	/////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
		// The service is starting, due to a call to startService()

		if (intent != null)
		{
			// This runs on the main thread while onHandleIntent may be working, so a cancel here
			// can reach a load or expand already in progress.
			String action = intent.getAction();
	    	
        	if (ACTION_CANCEL.equals(action))
        	{
        		// cancel current activity
        		
        		cancelled = true;
        		
        		if (loader != null)
        		{
        			// The state is set directly; loadPlaylist and onHandleIntent then see
        			// isCancelled() return true.
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		
        		if (expander != null)
        		{
        			expander.cancel();
        		}
        		
        		// Stopping the service leads to onDestroy, which again cancels any loader or
        		// expander still pending or running.
        		stopSelf();
        	}
		}
    	
        // The cancel intent is still passed on, so it is queued as well and reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

	/////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////

	@Override
    public void onDestroy() 
    {
        // The service is no longer used and is being destroyed
    	
    	// cancel incomplete processing when the service is destroyed
    	
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
    	{
    		// While the status is SAVING the loader field holds a saving loader, and it is left
    		// alone so the save is not marked cancelled.
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}

    	if (expander != null && (expander.isPending() || expander.isRunning()))
    	{
    		expander.cancel();
    	}
    	
        super.onDestroy();
    }
	
	/////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onHandleIntent(Intent intent) 
    {
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// load playlist from file
				
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				long maxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
								
				// A missing or empty filename ends the request at once with ERROR_LOADING; the
				// error broadcast has no filename extra when it was null.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING) and returns a playlist only in the FRESH case.
					Playlist playlist = loadPlaylist(filename, maxAgeMSecs);
					
					// Cancellation takes precedence over a successful load. An expander left over
					// from an earlier expand request is checked too, so a cancelled expand also
					// makes this load report CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The broadcast carries only the filename, so receivers fetch the
							// playlist through getCurrentPlaylist.
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				
							sendBroadcast(playlistLoadedIntent);
						}
					}
					else
					{
						// The status extra tells receivers why nothing was loaded, for example
						// STALE when the file is older than the maximum age.
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						
						sendBroadcast(playlistNotLoadedIntent);
					}
				}
			}
			
			//////////////////////////////////////////////////////////////////////////////////
			//////////////////////////////////////////////////////////////////////////////////
			
			else if (ACTION_EXPAND.equals(action))
			{
				// expand currently loaded playlist
				
				setStatus(PlaylistStatus.EXPANDING);
					
				// Expansion acts on the shared playlist; if none is set, ERROR_EXPANDING is
				// broadcast with neither filename nor id.
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				
				if (playlist != null)
				{
					boolean saveAfterExpanding = false;

					String playlistId = playlist.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename also passes this test, so saveAfterExpanding can be true
					// with no filename; savePlaylist then reports ERROR_SAVING.
					if (!("".equals(filename)))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// Checked before any resources are read, so a cancel that came first skips the
					// expansion.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}	
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The new expander replaces the field before work starts, so cancel
							// and onDestroy act on this expansion.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
							
									// These fields are copied from the source playlist so the
									// expanded playlist keeps them.
									expander.publish = playlist.publish;
									expander.user = playlist.user;
									expander.category = playlist.category;
									expander.date = playlist.date;
							
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked after build, so a cancel that arrives during addTracks or build
					// discards the result.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null)
						{
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The shared playlist is replaced before the broadcast, which carries
							// only the playlist id.
							currentPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							sendBroadcast(playlistExpandedIntent);
						}
							
						if (saveAfterExpanding)
						{
							// The save runs after the EXPANDED broadcast, so receivers see
							// EXPANDED first and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else 
					{
						// Reached when getResources returned null or build produced no playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			//////////////////////////////////////////////////////////////////////////////////
			//////////////////////////////////////////////////////////////////////////////////
			
			else if (ACTION_SAVE.equals(action))
			{
				// save currently loaded playlist to file
				
				setStatus(PlaylistStatus.SAVING);
										
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is shared at this moment; a null playlist leads to
				// ERROR_SAVING.
				Playlist saveablePlaylist = currentPlaylist;

				savePlaylist(saveablePlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancel requests are handled in onStartCommand
			}
		}
    }

	/////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////
	
	private Playlist loadPlaylist(String filename, long maxAgeMSecs)
	{
		Playlist playlist = null;
		
		// The loader is stored in the field before load starts, so a cancel on the main thread can
		// mark it while it runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) 
		{
			try
			{
				// Taken before loading, so the age is measured from the start of the request.
				long loadingTimeMSecs = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// A cancelled load sets no status here and leaves it at LOADING; onHandleIntent
				// then sets CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// age of the stored playlist at the time loading started
					long ageMSecs = loadingTimeMSecs - loader.lastModified; 
					// Example with the one-day default of 86400000: a file modified 90000000 ms
					// before loading began has that age, which is over the limit, so the status is
					// STALE and null is returned. A negative age, meaning the file time is later
					// than now, is also STALE.
					if (maxAgeMSecs > 0 && (ageMSecs < 0 || ageMSecs > maxAgeMSecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}	
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to yield NOT_FOUND.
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

	/////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////
	
	static Playlist getCurrentPlaylist()
	{
		// Null until a load succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}

	/////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		// These helpers read the stored status rather than the field, so any component with a
		// ContextWrapper can query it without holding the service.
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		/** 
		 * static method to read the playlist manager status from
		 * shared preferences file 
		 */
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
    	SharedPreferences pref = 
    		contextWrapper.getSharedPreferences(PERSISTANCE_FILENAME, MODE_PRIVATE);
    	
    	if (pref != null && pref.contains("STATUS"))
    	{
    		// valueOf throws IllegalArgumentException for a string that is no PlaylistStatus name;
    		// setStatus only ever stores name() values.
    		status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
	}

	/////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////

	static void setCurrentPlaylist(Playlist playlist)
	{
		// Lets other code supply the playlist that expand and save act on.
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// The loader field is reused to wrap the playlist for saving, which is why onDestroy
			// checks for SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, filename);
				// SAVED is set only once save returns without throwing.
				setStatus(PlaylistStatus.SAVED);
				
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);

				sendBroadcast(playlistSavedIntent);

				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		
		}

		// Reached on invalid input or an IOException; the error broadcast carries the filename
		// when it is non-null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////
	
	private void setStatus(PlaylistStatus status)
	{
		/** 
		 * Set this playlist manager's status and store it into shared 
		 * preferences
		 */
		
		this.status = status;
		
		SharedPreferences pref = 
    		getSharedPreferences(PERSISTANCE_FILENAME, MODE_PRIVATE);

    	if (pref != null)
    	{
    		SharedPreferences.Editor editor = pref.edit();
    		if (editor != null)
    		{
    			// commit writes synchronously, so a readStatus call made after setStatus returns
    			// sees the new value.
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
	}

	/////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////
	
	private void broadcastError(String filename, String playlistId)
	{
		/**
		 * Broadcast an error message carrying the playlist manager's
		 * current status.
		 */
		
		Intent saveErrorIntent = new Intent();
		
		saveErrorIntent.setAction(ACTION_ERROR);
		saveErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error reason is the status field, so callers must set the status before calling
		// this.
		saveErrorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			saveErrorIntent.putExtra(EXTRA_FILENAME, filename);				
		}
		
		if (playlistId != null)
		{
			saveErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);				
		}
		
		sendBroadcast(saveErrorIntent);
	}
}
