package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio303041_PlaylistManager extends IntentService
{
	// Actions and default parameters of this service.
    private static final String ACTION_LOAD =
    		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303041.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
    		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303041.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
    		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303041.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
    		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303041.PlaylistManager.action.CANCEL";

    // Broadcasts sent by this service.
    private static final String BROADCAST_PLAYLIST_LOADED =
    		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303041.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
    		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303041.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
    		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303041.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR =
    		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303041.PlaylistManager.broadcast.ERROR";

    // Shared preferences where the status of this manager is stored.
    private static final String SHARED_PREF_PM_STATUS =
    		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303041.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

    // Parameters used by intents to indicate their requests.
    public static final String EXTRA_FILENAME =
    		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
    		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
    		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
    		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
    		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS =
    		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
    		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
    		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.STATUS";

    // We keep one instance of the playlist in memory.
    private static Playlist loadedPlaylist;   // The playlist that was loaded by this manager.

    // These fields are accessed by different threads.
    private volatile boolean cancelled;       // Request to stop the current operation.
    							              // The only transitions allowed are false --> true.
    private volatile Playlist.PlaylistLoader store;         // Loader used for loading and saving playlist data.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;    // Used for expanding a playlist from resource arrays.


    public Audio303041_PlaylistManager()
	{
        super("Audio303041_PlaylistManager");
    }


    @Override
	public void onCreate()
	{
		super.onCreate();
	}


	@Override
	public void onDestroy()
	{
		// IntentService objects are destroyed after their work is done.
		// Cancel loading.
		if (store != null)
			if (status != PlaylistStatus.SAVING)
				if (store.isPending() || store.isRunning())
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// Cancel expanding.
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();

		super.onDestroy();
	}


	@Override
    protected void onHandleIntent(Intent intent)
	{
        if (intent != null)
		{
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
			{
				// Set before validating the request so isLoadingOrExpanding() reports true for the
				// whole operation, including its failure paths.
				setStatus(PlaylistStatus.LOADING);

				// Request to load a playlist from a file.
				final String filename = intent.getStringExtra(EXTRA_FILENAME); 		// Name of the input file.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

				// Do the work of this service this way:

				// 1. A filename is always required.
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// 2. Attempt to load the playlist.
					Playlist m3uList = loadPlaylist(filename, maxAge);
					// If this operation has been cancelled, this manager or its loader/expander will reflect it.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// The playlist may have been found, but not loaded for different reasons.
						if (m3uList == null)
						{
							Intent m3ulistNotLoadedIntent = new Intent();
							m3ulistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							m3ulistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status (STALE, NOT_FOUND, ERROR_LOADING, ...) tells receivers
							// why the playlist was not loaded.
							m3ulistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							m3ulistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(m3ulistNotLoadedIntent);
						}
						else
						{
							// Playlist loaded successfully.
							// Send a notification intent.
							if (m3uList != null)
							{
								Intent m3ulistLoadedIntent = new Intent();
								m3ulistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								m3ulistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The cached playlist is replaced only on success and before the
								// broadcast, so receivers calling getCurrentPlaylist() see the new
								// one. On failure the previous playlist is kept.
								loadedPlaylist = m3uList;
								m3ulistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(m3ulistLoadedIntent);
							}
						}
					}
				}
            }
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

            	// Request to expand a playlist from resource arrays of tracks.

				// 1. A playlist has to be already loaded.
            	Playlist m3uList = loadedPlaylist;
				if (m3uList != null)
				{
					// Captured before expanding so error broadcasts can always name the playlist.
					final String playlistId = m3uList.id;

					// Parse the parameters of the request.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 				// Filenames of the tracks.
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 			// Titles of the tracks.
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);// Descriptions of the tracks.
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);   // Types of tracks.
					final String filename = intent.getStringExtra(EXTRA_FILENAME); 						// Name of the output file, if it is to be saved after expanding.
					// A missing filename (null) still passes this test, so the flag alone can
					// request a save; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Do the work of this service this way:

					// 2. Attempt to expand the playlist.
					Playlist m3ulistExpanded = null;
					// If this operation has been cancelled, this manager or its loader/expander will reflect it.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					}
					else
					{
						if (m3uList != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								expander = new Playlist.PlaylistExpander(m3uList.id, m3uList.title);
								if (expander != null)
								{
									// Convert the resource arrays into a playlist.
									String[] filesArray = resources.getStringArray(filesResourceId);
									String[] titlesArray = resources.getStringArray(titlesResourceId);
									String[] descriptionsArray = resources.getStringArray(descriptionsResourceId);
									String[] trackTypesArray = resources.getStringArray(trackTypesResourceId);

									expander.description = m3uList.description;
									expander.category = m3uList.category;
									expander.author = m3uList.author;
									expander.version = m3uList.version;

									m3ulistExpanded = expander
											.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								}
							}
						}
					}

					if (cancelled || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (m3ulistExpanded == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Send a notification intent.
						if (m3ulistExpanded != null)
						{
							Intent m3ulistExpandedIntent = new Intent();
							m3ulistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							m3ulistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before broadcasting, so receivers of PLAYLIST_EXPANDED read
							// the expanded playlist.
							loadedPlaylist = m3ulistExpanded;
							m3ulistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, m3ulistExpanded.id);
							sendBroadcast(m3ulistExpandedIntent);
						}

						// 3. Save the expanded playlist if requested.
						if (saveAfterExpanding)
						{
							savePlaylist(m3ulistExpanded, filename);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            }
			else if (ACTION_SAVE.equals(action))
			{
				// Setting SAVING here also keeps onDestroy from cancelling the store during the
				// save.
				setStatus(PlaylistStatus.SAVING);

				// Request to save the playlist kept in memory.
				final String filename = intent.getStringExtra(EXTRA_FILENAME); 					// Name of the output file.
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do here; cancelling is handled in onStartCommand().
			}
        }
    }


	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		boolean opSucceeded = false;

		if (playlistToSave != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlistToSave);
			if (store != null)
			{
				try {
					store.save(this, filename);
					opSucceeded = true;
					// SAVED is stored before the broadcast so a receiver that reads the status
					// sees the final value.
					setStatus(PlaylistStatus.SAVED);

					// Playlist saved successfully. Send a notification intent.
					Intent m3ulistSavedIntent = new Intent();
					m3ulistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					m3ulistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					m3ulistSavedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(m3ulistSavedIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Reached for a null playlist, a null or empty filename, or an IOException while saving.
		if (!opSucceeded)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancel is handled here, on the main thread, because IntentService runs
			// onHandleIntent for one intent at a time on its worker thread; a cancel queued behind
			// a running load or expand would only be seen after that work ended. The flags set
			// here are volatile, so the worker thread sees them at its next check.
			if (ACTION_CANCEL.equals(action))
			{
				// Request to cancel the current loading/saving/expanding of a playlist.
				// Do the work of this service this way:

				// 1. Cancel this manager.
				cancelled = true;

				// 2. Cancel loading.
				if (store != null)
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				// 3. Cancel expanding.
				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

	    // The cancel intent is still queued by the superclass, but it reaches onHandleIntent as a
	    // no-op.
	    return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * These helpers use the persisted status, which reflects only the last operation started or
	 * finished.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
		PlaylistStatus status = readStatus(ctx);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


	static boolean isExpanding(ContextWrapper ctx)
    {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
    }


	static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
		PlaylistStatus status = readStatus(ctx);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


	static Playlist getCurrentPlaylist()
	{
		return loadedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Gets the last known status of the playlist manager.
	 * @return The status of the last playlist operation or UNKNOWN if not found.
	 */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
		PlaylistStatus pmStatus = PlaylistStatus.UNKNOWN;
		// Reads the persisted value rather than the instance field, so any component can query it
		// without a reference to the service. The value remains whatever setStatus last stored
		// until the next setStatus call.
		SharedPreferences shPref = ctx.getSharedPreferences(SHARED_PREF_PM_STATUS, Context.MODE_PRIVATE);
		if (shPref != null)
		{
			if (shPref.contains(PLAYLIST_MANAGER_STATUS))
				pmStatus = PlaylistStatus.valueOf(shPref.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return pmStatus;
    }


	/**
	 * Sets the current status of the playlist manager and stores it in the shared preferences.
	 */
	private void setStatus(PlaylistStatus s)
	{
		this.status = s;
		SharedPreferences shPref = getSharedPreferences(SHARED_PREF_PM_STATUS, Context.MODE_PRIVATE);
		if (shPref != null)
		{
			SharedPreferences.Editor editor = shPref.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MANAGER_STATUS, s.name());
				// commit() writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}


	private void broadcastError(String filename, String playlistId)
	{
		Intent m3ulistErrorIntent = new Intent();
		m3ulistErrorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		m3ulistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers whether the operation failed or was cancelled, and in
		// which phase.
		m3ulistErrorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			m3ulistErrorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			m3ulistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(m3ulistErrorIntent);
	}


	/**
	 * Attempts to load a playlist from a given file.
	 * @param filename Name of the file to load.
	 * @param maxAge Maximum age of the playlist in milliseconds.
	 * @return The loaded playlist or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist loaded = null;

		this.store = new Playlist.PlaylistLoader();
		if (this.store != null)
		{
			try
			{
				final long currentDate = System.currentTimeMillis();
				this.store.load(this, filename);
				// Here loaded stays null; a failure that is not a cancellation sets ERROR_LOADING,
				// and the caller tells cancellation apart from other failures.
				if (this.store.isCancelled() || this.store.hasFailed())
				{
					if (!this.store.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// The maxAge parameter indicates the dates interval of validity of the playlist. If the playlist is older, it is discarded.
					// When maxAge is positive, compare with the last update date of the playlist. A zero or negative value never expires.
					final long durationOfPlaylist = currentDate - this.store.lastModified;
					// Example with the default maxAge of AlarmManager.INTERVAL_DAY (86,400,000
					// ms): a playlist updated 2 hours ago has an age of 7,200,000 and is FRESH,
					// one updated 25 hours ago is STALE. A lastUpdated later than now gives a
					// negative age and also counts as STALE.
					if (maxAge <= 0 || (durationOfPlaylist >= 0 && durationOfPlaylist <= maxAge))
					{
						// Retrieve the loaded playlist from the loader.
						loaded = this.store.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loaded;
	}
}
