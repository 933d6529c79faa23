/*
 * Drives a screen that lists audio tracks, plays them through a bound AudioService, and lets the
 * user set a track as the ringtone, notification sound or alarm sound. The playlist is either
 * built straight from resource arrays in onCreate or comes from Audio303026_PlaylistManager, which
 * loads, expands and saves it through service intents and answers with broadcasts that
 * PlaylistManagerReceiver handles. onStart binds the player service and registers the receivers,
 * and onStop saves the playlist and undoes both. Player broadcasts and a self-reposting progress
 * runnable keep the seek bar, times, title and play/pause buttons in step. Shuffle and repeat
 * modes persist in a named preferences file, while scroll position and current track go to the
 * activity's own preferences. A ringtone request first checks write-settings access, then the
 * storage permission, before SetRingtoneService starts, and the pending type and row are held in
 * fields across those callbacks.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons, and AudioListAdapter calls back
 * into it for row taps and for building each row's context menu.
 */
public class Audio303026 
	extends
	    AndromoActivity
	implements
		View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener
		
{
	/**
	 * Lower-casing "Audio" and appending the suffix gives "audio_event" on every call.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio303026_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the static ParentChecker shared by all instances, passing the "material"
		// tag.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor)
	{
		// A primaryColor of -1 means there is no primary swatch, so the player bar keeps its
		// layout background. The accent value still goes to applyThemeColors, which treats its own
		// -1 as a request to fall back to the toolbar theme.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout playerLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (playerLayout != null)
			{
				playerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}	
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public String[] getParentClassNamesArray() 
	{
		// The parent class names are read from the string-array resource on every call, so nothing
		// is cached here.
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/**
	 * Static, so every instance of this activity shares the one checker.
	 */
	static private ParentChecker parentChecker = new ParentChecker();
	
	/**
	 * Holds the last primary swatch color applied to the player bar background.
	 */
	private int toolbarColor;
	
	// The currently displayed status text
	private String statusText;
	
	// Theme color and values	
	int themeColor = -1;
	/**
	 * Default tint for active controls. applyThemeColors replaces it in onCreate and again
	 * whenever a swatch arrives.
	 */
	private int activeColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators when they are off. applyThemeColors starts it
	 * equal to activeColor and then derives it from the toolbar theme when one is set.
	 */
	private int inactiveColor = -536870913;
	
	// Service binding
	private AudioService audioService;
	/**
	 * serviceBound is true only between onServiceConnected and either onServiceDisconnected or
	 * onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared only in onStop. Together with serviceBound it
	 * stops onStart from binding twice, and it tells onStop that an unbind is needed even if the
	 * connection never completed.
	 */
	private boolean serviceBinding = false;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iBinder)
		{
			// The binder carries a reference to the running service, so the activity calls the
			// service directly instead of sending messages.
			ServiceBinder serviceBinder = (ServiceBinder)iBinder;
			audioService = (AudioService)serviceBinder.serviceReference.get();
			serviceBound = true;
			// The seek bar, buttons and blink state are synced at once because broadcasts sent
			// before the bind are not replayed.
			updateSeekBar();
			syncRemoteClient();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				pauseTimeBlink();

			// If the service has no playlist, give it ours; if it has one with the same tracks, use it here
	    	if (playlist != null && audioService != null)
	    	{
	    		Playlist servicePlaylist = audioService.getPlaylist();
		    	// When the service holds no tracks, it takes this activity's list and starts again
		    	// from index 0. The autoplay flag receives updateCacheStatus()'s result, which is
		    	// false.
		    	if (servicePlaylist == null || servicePlaylist.size() == 0)
		    	{
		    		audioService.setPlaylist(playlist);
		    		audioService.startIndex = 0;
		    		audioService.setAutoPlay(updateCacheStatus());
		    	}
		    	else
		    	{
		    		// When the service already plays the same source, the activity adopts the
		    		// service's Playlist object, so the current index and state changes made by
		    		// the service show in this list. The adapter is repointed to that same object.
		    		if (playlist.hasSameSource(servicePlaylist))
		    		{
		    			playlist = servicePlaylist;
		    			audioService.startIndex = 0;
		    			audioService.setAutoPlay(updateCacheStatus());
		    			updateCacheStatus();
		    			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		    			if (adapter != null)
		    			{
		    				adapter.setPlaylist(servicePlaylist);
		    			}
		    		}
		    	}
		    	updateCacheStatus();
		    	
		    	// Plays track 0 at most once, only on a fresh start (refreshOnStart is false after a
		    	// restore) and under the same rule as refreshPlaylistView. That path consumes the
		    	// same flag, so whichever path first has both a playlist and a service takes it.
		    	if (refreshOnStart)
		    	{
		    		// Example: if the service is stopped, track 0 starts. If it is paused on a
		    		// different source, track 0 starts. If it is paused on this source or is
		    		// playing, nothing starts and the flag is still cleared.
		    		if (audioService.isStopped()
		    			|| (audioService.isPaused()
		    				&& !playlist.hasSameSource(audioService.getPlaylist())))
		    		{
		    			playTrack(0);
		    		}
		    		refreshOnStart = false;
		    	}
	    	}
	    	
	    	// The indicators are redrawn from the persisted modes, not from the service, so they
	    	// reflect what the user last chose.
	    	refreshIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared. audioService keeps its reference until onDestroy, so null
			// checks on it alone do not show that the service is connected.
			serviceBound = false;
		}
	};
	
	/**
	 * Tracks the cache service connection through cacheConnection. Its disconnect callback clears
	 * pendingCacheTask.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private CacheCallback pendingCacheTask;
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iBinder)
		{
			ServiceBinder binder = (ServiceBinder)iBinder;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;

			// Switch to this activity's cache file
			audioCacheService.switchCache("Audio303026_cache.dat");
			updateCacheStatus();
	    }
		
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			pendingCacheTask = null;
			updateCacheStatus();
		}
	};
	
	/**
	 * A background pass that reconciles cache entries with the playlist and the player. It reads
	 * the host activity's playlist and services from the worker thread and returns a Boolean
	 * telling whether any entry changed. onPostExecute uses that Boolean to redraw the list.
	 * Cancellation is checked before each item, so a cancelled pass stops mid-list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio303026 host;

		@Override
  	  	protected final Object doInBackground(Object[] params) 
  	  	{
  	  		boolean result;
  	  		if (host.playlist != null && host.audioCacheService != null)
  	  		{
  	  			// Both preferences are read once per pass. cleanupDownloads decides whether a file
  	  			// found on disk keeps an entry marked downloaded, and restartOnRefresh decides
  	  			// whether queued entries are requested again.
  	  			boolean cleanupDownloads = AudioPreferences.isCachingEnabled();
  	  			boolean restartOnRefresh = AudioPreferences.isAutoDownloadEnabled();
  	  			if (host.audioService != null)
  	  			{
  	  	  	  		// This is false when the service plays another source, and then currentItem is
  	  	  	  		// the empty item, so no row of this list is treated as the one playing.
  	  	  	  		boolean playingCurrentPlaylist = host.playlist.hasSameSource(host.audioService.getPlaylist());
  	  	  	  		
  	  				// Get the currently playing item, if there is one
  	  				AudioItem currentItem = playingCurrentPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
  	  				
  	  				// Walk the playlist
  					int n = host.playlist.size();
  					// result turns true as soon as any entry is changed, and it stays true for the
  					// rest of the loop.
  					result = false;
  					for (int i = 0; !isCancelled() && i < n; i++)
  					{
  						AudioItem item = host.playlist.getItem(i);
  						if (item != null)
  						{
  	  						String id = item.uri;
  	  						boolean itemIsCurrent = item.matches(currentItem);

  	  	  	  				if (host.audioCacheService.contains(id))
  		  					{
  	  	  	  					// Get info about the cache entry, clean up if local file is missing
  	  	  	  					CacheItem cacheItem = host.audioCacheService.getItem(id);
  	  	  	  					// An entry marked downloaded is reset unless caching is enabled
  	  	  	  					// and its file exists. Example: downloaded with caching off gives
  	  	  	  					// a reset even if the file is present. Downloaded with caching on
  	  	  	  					// and the file present is kept. Downloaded with caching on and no
  	  	  	  					// file gives a reset.
  	  	  	  					if (cacheItem.downloaded && !(cleanupDownloads && host.isCachedOnDisk(id)))
  	  	  	  					{
  	      	  		  				// Update the cache entry
  	      	  	  	  				host.audioCacheService.setDownloaded(id, false);
  	      	  	  	  				result = true;
  	  	  	  					}
  	      	  	  	  				
  	      	  	  				// Restart tracks stuck on queued, clean up tracks evidently no longer playing
  	      	  	  	  			CacheItem.CacheState status = cacheItem.state;
  	      	  	  	  			// Only remote, non-live items are requested again. Because this is
  	      	  	  	  			// an if/else chain, a QUEUED entry is never checked by the
  	      	  	  	  			// PLAYING/STREAMING branch below.
  	      	  	  	  			if (restartOnRefresh && status == CacheItem.CacheState.QUEUED)
  	      	  	  	  			{
  	      	  	  	  				if (item.isRemote()
  	      	  	  	  						&& !item.trackType.isLiveStream())
  	      	  	  	  				{
  	      	  	  	  					host.audioCacheService.requestDownload(item.uri, false, false);
  	      	  	  	  				}
  	      	  	  	  			}
  	      	  	  	  			else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
  	      	  	  	  			{
  	      	      	  	  		    // A PLAYING or STREAMING entry becomes STOPPED when the
  	      	      	  	  		    // service plays another source, or when this row is not the
  	      	      	  	  		    // service's current item.
  	      	      	  	  		    if (!playingCurrentPlaylist || !itemIsCurrent)
  	      	          	  			{
  	      	      	  	  	  			host.audioCacheService.setStatus(id, CacheItem.CacheState.STOPPED);
  	      	      	  	  	  			result = true;
  	      	          	  			}
  	      	  	  	  			}
  	  	  	  				}
  	  							
  	  				  	  	// Update the status of the item that is being played
  	  				  	  	if (playingCurrentPlaylist && itemIsCurrent)
  	  				  	  	{
  	  		  	  	  			// The order of checks fixes the status. Playing and streaming
  	  		  	  	  			// gives STREAMING, playing alone gives PLAYING, and paused gives
  	  		  	  	  			// PAUSED.
  	  		  	  	  			if (host.audioService.isPlaying())
  	  		  	  	  			{
  	  		  	  	  	  	  		if (host.audioService.isStreaming())
  	  		  	  	  	  	  		{
  	  		  	  	  						host.audioCacheService.setStatus(id, CacheItem.CacheState.STREAMING);
  	  		  	  		  			    	result = true;
  	  		  	  	  	  	  		}
  	  		  	  	  	  	  		else
  	  		  	  	  	  	  		{
  	  		  	  	  	  	  			host.audioCacheService.setStatus(id, CacheItem.CacheState.PLAYING);
  	  		  	  	  						result = true;
  	  		  	  	  	  	  		}
  	  		  	  	  	  	  	}
  	  		  	  	  	  	  	else
  	  					  	  	{
  	  			  	  	  	  		if (host.audioService.isPaused())
  	  			  	  	  	  		{
  	  				  	  	  	  	  	host.audioCacheService.setStatus(id, CacheItem.CacheState.PAUSED);
  	  				  	  	  	  		result = true;
  	  			  	  	  	  		}
  	  					  	  	}
  	  				  	  	}
  	  	  	  			}
  		  	  	  	}
  	  			}
  	  			else
  	  			{
  					// Without the player service there is no current item, so only the
  					// downloaded-flag cleanup runs, under the same rule as above.
  					int n = host.playlist.size();
  					result = false;
  					for (int i = 0; !isCancelled() && i < n; i++)
  					{
  						AudioItem item = host.playlist.getItem(i);
  						if (item != null)
  						{
  	  						String id = item.uri;
  	  	  	  				if (host.audioCacheService.contains(id)
  	  	  	  						&& host.audioCacheService.getItem(id).downloaded
  	  	  	  						&& !(cleanupDownloads && host.isCachedOnDisk(id)))
  		  					{
  	      	  		  			// Update the cache entry
  	      	  	  	  			host.audioCacheService.setDownloaded(id, false);
  	      	  	  	  			result = true;
  	  	  	  				}
  						}
  					}
  	  			}
  	  		}
  	  		else
  	  		{
  	  			if (host.playlist != null)
  	  			{
  	  				AudioCacheService cacheService = host.audioCacheService;
  	  			}
  	  			// With no playlist or no cache service there is nothing to reconcile, and false
  	  			// means no redraw.
  	  			result = false;
  	  		}
  			
  			// The result is boxed because the raw AsyncTask passes Object to onPostExecute.
  			return new Boolean(result);
  	  	}
  	  	
		@Override
  	  	protected final void onCancelled()
  	  	{
  	  	}

		@Override
  	  	protected final void onPostExecute(Object resultObject)
  	  	{
  	  		Boolean needRefresh = (Boolean)resultObject;
  	  		// A redraw happens only when the pass was not cancelled, it changed something, and the
  	  		// list view still exists.
  	  		if (!isCancelled() && needRefresh.booleanValue() && host.recyclerView != null)
  	  		{
  				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
  				if (adapter != null)
  					adapter.notifyDataSetChanged();
  	  		}
  	  	}
    }	
	
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Reacts to the player service's broadcasts while registered between onStart and onStop. Every
	 * action is dropped unless the service is playing this activity's source.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			// Ignore broadcasts if a different playlist is active
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.STATE");
				intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE", 0);
	  	  	  	// Enum.valueOf throws if the STATE extra is missing or not a PlaybackState name,
	  	  	  	// so the service must always send a valid name.
	  	  	  	AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					// When a new track begins preparing, the title is taken from the service, the
					// pause button shows, the time stops blinking, and progress resets to 0:00
					// before any position arrives.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resumeTimeBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// On stop, the title is cleared unless it is already the "no track" text, so a
					// deliberate "no track" message stays visible.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resumeTimeBlink();
						if (statusText != null 
							&& !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						isSeekBarUpdateEnabled();
						updateSeekBar();
						updatePlayPauseButtons(true);
						resumeTimeBlink();
						break;
					// While paused, the pause button hides and the current time blinks until the
					// next Preparing or Playing state.
					case Paused:
						updatePlayPauseButtons(false);
						pauseTimeBlink();
						break;
					default:
						break;
				}
				// Every state change redraws the rows so each row's playing or paused state
				// follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position extra is in milliseconds, the same unit the seek bar's max gets
					// from getDuration in updateSeekBar.
					int seekPosition = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));					
				}
				else
				{
					syncRemoteClient();
				}
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingTextEnabled();
				String newText = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.NOW_PLAYING_TEXT");
		    	// Example: an empty text becomes the "no track" string. Non-empty text that
		    	// arrives while the service is stopped, with a title other than "no track" on
		    	// screen, is replaced by "", which matches the Stopped case above.
		    	if (newText == null || newText.length() == 0)
		    	{
		    		newText = getString(R.string.no_track);
		    	}
		    	else if (audioService != null
		    			&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
		    			&& (statusText != null
		    			&& !statusText.equals(getString(R.string.no_track))))
		    	{
		    		newText = "";
		    	}
		    	setTrackTitle(newText);
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.TRACK_CHANGED".equals(action))
			{
				
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.ERROR".equals(action))
			{
				// Errors replace the title line. A broadcast without a message leaves the title as
				// it was.
				String statusMsg = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.ERROR_MESSAGE");
		    	if (statusMsg != null)
		    	{
		    		setTrackTitle(statusMsg);
		    	}
			}
		}		
	}
	
	/**
	 * Any broadcast it receives leads to a recomputation of the cache status.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateCacheStatus();
		}
	}
	
	/**
	 * Set when expandRefreshAction runs before the options menu exists. onCreateOptionsMenu then
	 * expands the refresh item, and the flag survives restarts through the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists and is kept in the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True only when onCreate ran without saved state. onServiceConnected or refreshPlaylistView,
	 * whichever first has both a playlist and a service, consumes it.
	 */
	private boolean refreshOnStart;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True while the track info dialog is meant to be on screen. onPrepareDialog fills the views
	 * only when it is set, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	private static boolean trackingEnabled = true;
	
	/**
	 * All text fields are reset first, so nothing from the previous track remains. Afterwards
	 * artist, album and year are always empty, which makes onPrepareDialog hide those three
	 * sections.
	 */
	private void populateTrackInfo(AudioItem track, StreamStats stats)
	{
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		
		// The stats are compared by reference with StreamStats.empty(), so only a non-null result
		// other than that instance counts as stream data.
		if (stats != null
				&& stats != StreamStats.empty())
		{
			String lineSep = System.getProperty("line.separator");

			if (stats.getSongTitle().length() > 0)
			{
				// Example: a track titled "Rain" with the song title "Live Set" shows as "Rain", a
				// blank line, then "Live Set", using the platform line separator.
				trackInfoTitle = track.title + lineSep + lineSep + stats.getSongTitle();
			}
			else
			{
				trackInfoTitle = track.title;
			}
			
			trackInfoShoutcast = "";
			// The stats text is built as status, listeners, peak, maximum and bitrate lines. Each
			// line except the last ends with a separator, so the text has no trailing newline.
			trackInfoShoutcast += (stats.streamStatus != 0 
				? getString(R.string.metadata_status_online)
				: getString(R.string.metadata_status_offline)) + lineSep;
			
			trackInfoShoutcast += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSep;
			trackInfoShoutcast += getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSep;
			trackInfoShoutcast += getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSep;
			trackInfoShoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
		}
		else
		{
			trackInfoTitle = track.title;
		}
		
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}
	
	/**
	 * Clears the loader state first so a later cancel does not act on a finished load. The dialog
	 * work is posted to the handler, which runs on the thread that constructed the activity, and
	 * the progress dialog is removed before the info dialog opens at scroll position 0.
	 */
	void showTrackInfo(final AudioItem track, final StreamStats stats)
	{
		infoLoader = null;
		pendingInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_INFO);
					populateTrackInfo(track, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Called by the tag callback and the fallback runnable before they fill the fields: the load
	 * is over, and no field from the previously shown track survives.
	 */
	void clearTrackInfo()
	{
		infoLoader = null;
		pendingInfoItem = null;
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
	}

	/**
	 * Called once the fields are set: the info dialog opens scrolled to the top, and
	 * onPrepareDialog copies the fields into its views.
	 */
	void fillTrackInfoFields()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Called before the info dialog is shown; it needs nothing more here.
	 */
	void refreshTrackInfoDialog()
	{
	}
	
	/**
	 * Only SEQUENTIAL and other modes reset the drawable. SHUFFLE only retints the icon already
	 * shown, in the active color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (shuffleMode)
			{
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Changes the mode on both the local and the service playlist, then redraws, repaints the
	 * indicator, persists the mode and optionally shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service copy is reshuffled only when there is no local playlist or its order
				// differs from the local one, so a list that already has the same order after the
				// shuffle above is not shuffled again.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}
		if (recyclerView.getAdapter() != null)
			recyclerView.getAdapter().notifyDataSetChanged();
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences(kPreferencesFile, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The mode is stored as its enum name, which is what loadShuffleMode feeds back
				// into valueOf. commit writes synchronously, so an immediate reload sees the new
				// value.
				editor.putString(kPlaylistModeKey, shuffleMode.name());
				editor.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0)
		{
			showStatusToast(statusMessage);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (repeatMode)
			{
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Changes the repeat mode on the service and on the local playlist, then repaints the
	 * indicator, persists the mode under kRepeatModeKey and optionally shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences(kPreferencesFile, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(kRepeatModeKey, repeatMode.name());
				editor.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0)
		{
			showStatusToast(statusMessage);
		}
	}
	
	private void refreshIndicators()
	{
		// Both indicators are read from the preferences file, so they show the persisted choice
		// even before a playlist or service exists.
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}
	
	/**
	 * requestCode doubles as the pending set type. 1 means ringtone, 2 means notification sound
	 * and 3 means alarm sound. The type and row are stored first so onRequestPermissionsResult can
	 * continue the request after the system prompt.
	 */
	private void requestStoragePermission(int requestCode, int position)
	{
		pendingSetType = requestCode;
		pendingItemIndex = position;
		
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// When the system advises a rationale, the explanation dialog comes first. Its OK
			// button requests the permission using the stored type as the request code, and any
			// other outcome clears the pending pair back to -1.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			            Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int button)
						{
							switch (button)
							{
								case Dialog.BUTTON_POSITIVE:
								    ActivityCompat.requestPermissions(Audio303026.this,
									            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									            pendingSetType);
									break;
								case Dialog.BUTTON_NEGATIVE:
								default:
									pendingSetType = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingSetType = -1;
							pendingItemIndex = -1;
						}
					});
			}
			else
			{
			    ActivityCompat.requestPermissions(this,
			            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			            requestCode);
			}
		}
		else
		{
			// When the permission is already granted, the sound is set at once and the pending
			// pair is cleared, because no callback will follow.
			switch (requestCode)
			{
				case 1:
					startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingSetType = -1;
			pendingItemIndex = -1;
		}
	}

	private boolean canWriteSettings()
	{
		// Before API 23 (M) there is no per-app write-settings switch, so writing is assumed
		// allowed.
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		
		return canWrite;
	}
	
	/**
	 * Stores the pending type and row, then explains and opens the system write-settings screen
	 * for this package. The return arrives in onActivityResult with REQUEST_WRITE_SETTINGS, and
	 * cancelling the explanation clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		pendingSetType = requestCode;
		pendingItemIndex = position;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int button)
				{
					switch (button)
					{
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse(
								"package:com.selvanor.freepopularringtones.androidringtonesapk.koyal"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingSetType = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingSetType = -1;
					pendingItemIndex = -1;
				}
			});
	}
	
	@Override
    public void onRequestPermissionsResult(
    		int requestCode,
    		String permissions[], 
    		int[] grantResults)
    {
        // Example: code 2 with a grant sets the notification sound for pendingItemIndex. A denial
        // or an empty result array sets nothing. The pending pair is cleared after every code,
        // including codes handed to super.
        switch (requestCode)
        {
            case 1: 
            {
                if (grantResults.length > 0 
                	&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                	startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: 
            {
                if (grantResults.length > 0 
                	&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                	startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: 
            {
                if (grantResults.length > 0 
                	&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                	startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            	break;
        }
    	pendingSetType = -1;
    	pendingItemIndex = -1;
    }
	
	@Override
	protected void onActivityResult(
		int requestCode, 
		int resultCode, 
		Intent data)
	{
		// This continues the chain after the settings screen. If writing is now allowed and a
		// request is pending, the storage permission step runs next, which then sets the sound. If
		// writing is still refused, the request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingSetType != -1
					&& pendingItemIndex != -1)
				{
					requestStoragePermission(pendingSetType, pendingItemIndex);
				}
			}
			else
			{
    			pendingSetType = -1;
    			pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
		
	private void showPermissionDialog(
		String message, 
		DialogInterface.OnClickListener buttonListener, 
		DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons and tells them apart by the button id passed to
		// onClick, while the back key or an outside tap goes to cancelListener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only when the service is playing this activity's source, and
		// exactly one of the two buttons is visible at a time. Both views are looked up lazily and
		// cached in fields.
		boolean nowPlaying = isPlaying && isPlayingCurrentPlaylist();
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
    	if (playButton != null)
    	{
    		if (nowPlaying)
    		{
    			playButton.setVisibility(View.GONE);
    		}
    		else
    		{
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (nowPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Receives the playlist manager's results. A loaded or expanded playlist replaces the local
	 * one, is handed to the service, and the view is refreshed. When nothing is loaded, expansion
	 * from resources starts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303026.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean startPlayback = false;
				if (audioService != null)
				{
					// startPlayback is computed before playlist is replaced, so it compares the
					// service's list with the old local list. It can be true only when
					// audioService is non-null, which is why the calls at the startPlayback branch
					// need no further check.
					startPlayback = audioService.getPlaylist() == null 
							|| audioService.getPlaylist().hasSameSource(playlist);
				}
				
				Playlist.RepeatMode existingRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode existingShuffleMode = loadShuffleMode();				
				
				Playlist loadedPlaylist = Audio303026_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// The persisted modes override whatever the loaded playlist carried, so the
					// user's last shuffle and repeat choice always wins.
					playlist.repeatMode = existingRepeatMode;
					playlist.shuffleMode = existingShuffleMode;
					adoptPlaylist(playlist);
					refreshPlaylistView();
					refreshIndicators();
					// The freshly loaded list is saved straight back through the manager.
					requestPlaylistSave();
					if (startPlayback)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isSeekBarUpdateEnabled();
					updateSeekBar();
					syncRemoteClient();
					if (audioService != null
						&& isPlayingCurrentPlaylist()
						&& audioService.getPlaybackState() ==
						AudioService.PlaybackState.Paused)
					{
						pauseTimeBlink();
					}
					updateCacheStatus();
				}
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved playlist to load, the list is built again from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303026.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean startPlayback = false;
				if (audioService != null)
				{
					startPlayback = audioService.getPlaylist() == null 
							|| audioService.getPlaylist().hasSameSource(playlist);
				}
				
				Playlist.RepeatMode existingRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode existingShuffleMode = loadShuffleMode();				
				
				// This works like the loaded case, except that no save is requested, since
				// expandPlaylist already asked the manager to save after expanding.
				Playlist expandedPlaylist = Audio303026_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = existingRepeatMode;
					playlist.shuffleMode = existingShuffleMode;
					adoptPlaylist(playlist);
					refreshPlaylistView();
					refreshIndicators();
					if (startPlayback)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateCacheStatus();
				}
				
				// The refresh spinner is collapsed even when no playlist came back, so it never
				// stays spinning after an expansion finishes.
				collapseRefreshAction();
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303026.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do once the playlist is saved
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303026.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status extra must be a PlaylistStatus name, or valueOf throws. Only
					// ERROR_EXPANDING has an effect, which is to stop the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
			  	  	switch (status)
			  	  	{
						case ERROR_EXPANDING:
							collapseRefreshAction();
							break;
						default:
							break;
					}
				}
			}
	    }
	}
		
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	
	public class SetRingtoneReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * -1 in either field means no ringtone request is pending. onActivityResult resumes a request
	 * only when both are set.
	 */
	private int pendingSetType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Inflated in onCreateDialog and kept so that onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog, restored by a posted scrollTo in onPrepareDialog
	 * and saved only while the dialog shows.
	 */
	int trackInfoScrollY;

	/**
	 * The track info strings are filled by populateTrackInfo or the tag callbacks, copied into the
	 * dialog by onPrepareDialog, and carried across restarts in the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched. A non-null value restored in onCreate counts as a
	 * dialog in progress, and it is saved as a Parcelable.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running metadata task. It is cancelled by the progress dialog's cancel handler and in
	 * onDestroy.
	 */
	TrackInfoTask infoLoader;
	/**
	 * Created when the activity is constructed, so posted runnables run on that thread, the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Toggled on every tick of progressBlinker to alternate the current time between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Builds the share text for a row. Example: title "Rain", artist "Band", album "Live" gives
	 * "Rain (Band, Live)", and a remote item then gets " " plus its uri. With no title, the uri
	 * alone is used, without the suffix. A null item gives an empty description, which is still
	 * wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String desc = "";
		if (item != null)
		{
			desc = item.title;
			if (desc == null || desc.length() == 0)
			{
				desc = item.uri;
				if (desc != null && desc.length() > 0)
				{
					desc = item.uri;
				}
				else
				{
					desc = "";
				}
			}
			else
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				// Present parts are joined with ", " in the order artist, album, year, skipping
				// any part that is missing. Example: only album and year gives "(Album, Year)".
				if (hasArtist || hasAlbum || hasYear)
				{
					String suffix = ""; 
					if (hasArtist)
					{
						suffix += artist;
						if (hasAlbum)
							suffix += (", " + album);
						if (hasYear)
							suffix += (", " + year);
					}
					else if (hasAlbum)
					{
						suffix += album;
						if (hasYear)
							suffix += (", " + year);
					}
					else if (hasYear)
					{
						suffix += year;
					}
					desc += (" (" + suffix + ")");
				}
				
				if (item.isRemote())
				{
					if (desc.length() > 0)
						desc += " ";
					desc += item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, desc);
	}
	
	private void applyThemeColors(int swatchTextColor)
	{
		// -1 means no palette contrast color is available. If the theme has no toolbar_theme
		// either, activeColor keeps its previous value.
		if (swatchTextColor == -1)
		{
			// If no palette is available, fall back to the theme's toolbar_theme setting,
			// compute the contrast color from the toolbar_theme's base color
			int themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResource != 0)
			{
	        	Context toolbarContext = ThemeUtils.getThemedContext(this, themeResource);
	        	activeColor = ThemeUtils.getPrimaryTextColor(toolbarContext);
			}
		}
		else
		{
			// Otherwise the Palette-generated contrast color is used
			activeColor = swatchTextColor;
		}
		
		// Inactive color starts as the active color
		inactiveColor = activeColor;

		int themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResource != 0)
		{
			// If a theme was specified, compute the inactive color from it
			Context toolbarContext = ThemeUtils.getThemedContext(this, themeResource);
			// The inactive tint is derived from the active color in the toolbar theme's context.
			// Without a toolbar theme, the indicators use the same color as active controls.
			inactiveColor = ThemeUtils.getInactiveColor(toolbarContext, activeColor);
		}
		
		// Apply the colors to the player controls
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Both indicators start in the inactive tint here. updateShuffleIndicator and
		// updateRepeatIndicator then retint them according to the mode.
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio303026_activity_title);
		
        // The controls are inflated from a ViewStub. With NO_ID (-1) as the inflated id, the
        // inflated root keeps the id from its own layout, and the stub is hidden if inflation
        // returns nothing.
        ViewStub v = (ViewStub)findViewById(R.id.music_controls);
        if (v != null)
        {
        	v.setLayoutResource(R.layout.music_controls);
        	v.setInflatedId(-1);
        	View inflated = v.inflate();
        	if (inflated == null)
        	{
        		v.setVisibility(View.GONE);
        	}
        }

    	// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
    	// them on every state change.
    	if (playButton == null)
        {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        
    	if (pauseButton == null)
        {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
        	prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
        	nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
        	shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
        	repeatIndicator.setOnClickListener(this);
        }
        
        // The list view must exist in audio_main. Later code calls recyclerView.getAdapter()
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		boolean showingTrackInfoNow = false;
		if (themeColor == -1)
		{
			// This field is filled from AppInfo.getAppNameId and later passed to
			// AppInfo.getAppName to build the fallback share text.
			themeColor = AppInfo.getAppNameId(this);
		}
		if (savedInstanceState != null)
        {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
        	pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
   	  		// A restored pendingInfoItem means the info load was interrupted, so the dialog is
   	  		// treated as showing and the playlist load below uses a max age of 0.
   	  		if (pendingInfoItem != null)
	  		{
	  			showingTrackInfoNow = true;
	  		}
   	  		else
   	  		{
   	  			showingTrackInfoNow = showingTrackInfo;
   	  		}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

        	// The restored title is pushed to the view at once, so the control bar does not flash
        	// empty before the service reports its text.
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null)
        	{
        		setTrackTitle(statusText);
        	}
        	
        	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
       }
		
		// Only a fresh launch may auto-start playback.
		refreshOnStart = savedInstanceState == null;

   	  	// While the manager is idle, an expandable playlist is loaded from its saved JSON,
   	  	// normally accepting a copy up to one day old, or a max age of 0 while track info is
   	  	// showing. A non-expandable list is built synchronously from the resource arrays and shown
   	  	// right away.
   	  	if (!Audio303026_PlaylistManager.isLoadingOrExpanding(this))
    	{
    		playlistExpandable = Playlist.isExpandable(this, R.array.Audio303026_track_types, R.array.Audio303026_track_files);
    		if (playlistExpandable)
    		{
	        	needRefreshAction = true;
      	  		long maxAge = DateUtils.DAY_IN_MILLIS;
      	  		if (showingTrackInfo
      	  				|| showingTrackInfoNow)
      	  		{
      	  			maxAge = 0;
      	  		}
      	  		loadPlaylist(maxAge);
    		}
    		else
    		{
    			Playlist.PlaylistExpander playlistExpander = 
    				new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio303026/playlist_785939_504518_303026";
    			playlistExpander = playlistExpander.withResources(this, 
					R.array.Audio303026_track_files, 
					R.array.Audio303026_track_titles, 
					R.array.Audio303026_track_descriptions, 
					R.array.Audio303026_track_types);

    			playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
    			playlistExpander.shuffleMode = loadShuffleMode();
    			playlistExpander.repeatMode = loadRepeatMode();
    			playlistExpander.activityClassName = this.getClass().getName();
    			// The built list carries the persisted modes and this activity's class name, so
    			// the service and the list start out agreeing with the indicators.
    			playlist = playlistExpander.build();
    			refreshPlaylistView();
    		}
    	}
		else
   	  	{
   	  		// While the manager is busy, its broadcast will deliver the playlist. A fresh start
   	  		// only recomputes whether the refresh action is needed, and a running expansion shows
   	  		// the spinner.
   	  		if (savedInstanceState == null)
            {
            	playlistExpandable = Playlist.isExpandable(this, R.array.Audio303026_track_types, R.array.Audio303026_track_files);
            	needRefreshAction = playlistExpandable;
            }
   			if (Audio303026_PlaylistManager.isExpanding(this))
   			{
   	   			expandRefreshAction();
   			}
   	  	}

        // Volume control should always control MUSIC stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
        	// The rotation is recorded once per creation.
        	displayRotation = display.getRotation();
        }
        
        // The controls are colored from the toolbar theme at once. A palette swatch can recolor
        // them later through onToolbarSwatchReady.
        applyThemeColors(-1);
	}
	
	  // Blinks the current time while playback is paused
	  private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
      {
      	@Override
      	public final void run()
      	{
          if (currentTimeView != null)
          {
          	if (blinkVisible)
          	{
          		 currentTimeView.setVisibility(View.VISIBLE);
          	}
          	else
          	{
          		currentTimeView.setVisibility(View.INVISIBLE);
          	}
          	blinkVisible = !blinkVisible;
          }
      	}
      });
      
 	@Override
 	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog;
		
		switch (id) 
		{
			// The progress dialog is cancelable. Cancelling it stops the running loader and
			// forgets the pending item, so a late result does not open the info dialog.
			case DIALOG_GETTING_INFO: 
	  	  	{
	  	  		final ProgressDialog loadingDialog = new ProgressDialog(this);
	  	  		dialog = loadingDialog;
	  			loadingDialog.setMessage(getString(R.string.getting_track_info));
	  			loadingDialog.setIndeterminate(true);
	  			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	  			{
	  				@Override
	  				public final void onCancel(DialogInterface dialog)
	  				{
	  					if (infoLoader != null)
	  					{
	  						infoLoader.cancel(true);
	  						infoLoader = null;
	  						pendingInfoItem = null;
	  						removeDialog(DIALOG_GETTING_INFO);
	  					}
	  				}
	  			});
	  			break;
	  	  	}
			
			case DIALOG_TRACK_INFO:
	  	  	{
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in a field because onCreateDialog runs once per dialog
				// id, while onPrepareDialog refills the same view each time it is shown.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

	  			AlertDialog.Builder builder = new AlertDialog.Builder(this)
	  					.setCancelable(true)
	  					.setView(trackInfoView)
	  					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
	  					{
	  						@Override
	  						public final void onClick(DialogInterface dialog, int which)
	  						{
	  							// Both the OK button and cancelling clear the flag, so a restart
	  							// does not reopen the dialog.
	  							showingTrackInfo = false;
	  						}
	  					})
	  					.setOnCancelListener(new DialogInterface.OnCancelListener()
	  					{
	  						@Override
	  						public final void onCancel(DialogInterface dialog)
	  						{
	  							showingTrackInfo = false;
	  						}
	  					});
	  			dialog = builder.create();
	  			break;
	  	  	}

			
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return dialog;
	}
 	
 	/**
 	 * Volatile because loader callbacks may touch it off the UI thread. It is saved and restored
 	 * under the "LastBad7Html" key.
 	 */
 	volatile String lastTrackInfoHtml;
 	
 	private boolean isNewHtml(String newHtml)
 	{
 		// Example: null gives false. A value equal to the last one gives false. Any other non-null
 		// value gives true.
 		return newHtml != null && !newHtml.equals(lastTrackInfoHtml);
 	}
 	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// The views are filled only while the flag is set, so preparing the dialog after it
			// was dismissed leaves old content alone.
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each optional section (artist, album, year, stats, description) follows the
					// same rule. Heading, divider and text are all visible when the field is
					// non-empty and all GONE otherwise, which collapses the space.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = 
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the dialog has laid out
								// its content, because scrolling earlier would have no height to
								// scroll within. It is restored only when a description is shown.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_INFO)
		{
			final AudioItem item = pendingInfoItem;
			if (item != null)
			{
		  		// For live streams a MetadataTask queries the uri only when it differs from
		  		// lastTrackInfoHtml. Otherwise the dialog opens at once with empty stats.
		  		if (item.trackType.isLiveStream())
		  		{
					if (isNewHtml(item.uri))
					{
						this.pendingInfoItem = item;
			  			MetadataTask metadataTask = new MetadataTask(new TrackInfoResultListener(this, item));
			  			infoLoader = metadataTask;
			  			metadataTask.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, StreamStats.empty());
					}
		  		}
		  		else
		  		{
		  			this.pendingInfoItem = item;
		  			InfoCallback infoCallback = new TrackInfoCallback(this, item);
		  			
		  			// Packaged assets are read through an AssetFileDescriptor, and other tracks by
		  			// their uri through FileMetadataTask. Both report to the same
		  			// TrackInfoCallback.
		  			if (item.isAsset())
					{
						AssetMetadataTask albumArtTask = new AssetMetadataTask(infoCallback);
						infoLoader = albumArtTask;
						try
						{
							// package relative path = assets/[dir]/[fileName]
							String fileName = item.uri;
							String dir = (playlist != null ? playlist.folder : null);
							// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3". A
							// null or empty folder opens the uri alone.
							String path = dir != null && !"".equals(dir) ? dir + "/" + fileName : fileName;
							albumArtTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							// The asset could not be opened, so the loader is dropped and the
							// info dialog shows the item's own data.
							e.printStackTrace();
							infoLoader = null;
							this.pendingInfoItem = null;
							if (handler != null)
							{
								handler.post(new ShowTrackInfoTask(this, item));
							}
						}
					}
					else
					{
			  			FileMetadataTask fileMetadataTask = new FileMetadataTask(infoCallback);
			  			infoLoader = fileMetadataTask;
			  			fileMetadataTask.execute(new String[]{item.uri});
					}
		  		}
			}
			else
			{
				// Nothing to load, so hide the progress dialog and report it
				if (handler != null)
				{
					// With no pending item, for example after a restore that lost it, the progress
					// dialog is replaced by the "unable to get info" path instead of waiting
					// forever.
					handler.post(new UnableToGetInfoTask(this));
				}
			}
		}
	}

	/**
	 * Checks run in order: external storage must be mounted, a playlist must exist, and the index
	 * must be valid. Live streams are rejected, and the ringtone type is rejected on devices
	 * without telephony. Only then does SetRingtoneService receive the item, the playlist folder
	 * and the type.
	 */
	private void startSetRingtone(
		int musicItemIndex, 
		int ringtoneType)
	{
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    	{
    		if (playlist != null)
    		{
		 	  	AudioItem item = null;
		 	  	if (playlist.isValidIndex(musicItemIndex))
		 	  	{
		 	    	item = playlist.getItem(musicItemIndex);
		 	  	}
		 	  	if (item != null)
		 	  	{
		 	  		if (item.trackType.isLiveStream())
		 	  		{
		 	  			String typeString = getRingtoneTypeLabel(ringtoneType);
		 	  			String messageString = getString(R.string.unable_to_set_live_stream, typeString);
		 	  			Toast errorToast = Toast.makeText(this, messageString, Toast.LENGTH_LONG);
		 	  			errorToast.show();
		 	  		}
		 	  		else if (!isOnCellular()
		 	  			&& ringtoneType == RingtoneManager.TYPE_RINGTONE)
		 	  		{
			 	  		Toast errorToast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
		 	  			errorToast.show();
		 	  		}
		 	  		else
		 	  		{
		 	  			Intent intent = new Intent(this, SetRingtoneService.class);
		 	  			intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.AUDIO_ITEM", item);
		 	  			intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		 	  			intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		 	  			startService(intent);
		 	  		}
		 	  	}
		 	  	else
		 	  	{
				  	Toast errorToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
			  		errorToast.show();  	  		
		 	  	}
    		}
    		else
    		{
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	}
    	else
    	{
    		String typeString = getRingtoneTypeLabel(ringtoneType);
 	  		String messageString = getString(R.string.unable_to_set_no_external_storage, typeString);
  	  		Toast errorToast = Toast.makeText(this, messageString, Toast.LENGTH_LONG);
  	  		errorToast.show();
    	}
	}

	/**
	 * Maps the three RingtoneManager types to their labels and throws for any other value. All
	 * callers pass one of those three constants.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) 
    {
    	String typeString;
    	switch (ringtoneType)
    	{
    		case RingtoneManager.TYPE_RINGTONE:
    			typeString = getString(R.string.ringtone);
    			break;
    		case RingtoneManager.TYPE_NOTIFICATION:
    			typeString = getString(R.string.notification_sound);
    			break;
    		case RingtoneManager.TYPE_ALARM:
    			typeString = getString(R.string.alarm_sound);
    			break;
    		default:
    			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
		return typeString;
    }
	
	// Devices without telephony cannot have a ringtone
	private boolean isOnCellular()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as capable, and only PHONE_TYPE_NONE returns false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The radio items are checked from the persisted modes, so the menu agrees with the
		// indicator buttons, whichever one changed the mode.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
		    SubMenu subMenu = menuItem.getSubMenu();
		    if (subMenu != null)	
		    {
				Playlist.ShuffleMode mode = loadShuffleMode();
				MenuItem shuffleModeItem = subMenu.findItem(
						(mode == Playlist.ShuffleMode.SEQUENTIAL) ? 
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				if (shuffleModeItem != null)
				{
					shuffleModeItem.setChecked(true);
				}
		    }
		}
		
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
		    SubMenu subMenu = menuItem.getSubMenu();
		    if (subMenu != null)	
		    {				
				int repeatResId = 0;
				Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode)
				{
					case OFF:
						repeatResId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatResId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatResId = R.id.repeat_mode_all;
						break;
					default:
						repeatResId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatItem = subMenu.findItem(repeatResId);
				if (repeatItem != null)
				{
					repeatItem.setChecked(true);
				}
		    }
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, the share item is always shown as a toolbar action with its own icon.
		// Otherwise it is removed from the menu.
		if (shareActionEnabled)
    	{
    		MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null)
        	{
        		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		if (shareItem != null)
        		{
        			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        			shareItem.setIcon(R.drawable.ic_share_black_24dp);
        		}
        	}
    	}
    	else
    	{
    		menu.removeItem(R.id.share);
    	}
		
		// The refresh item is kept only for expandable playlists. If an expansion was started
		// before the menu existed, its spinner is expanded now.
		if (needRefreshAction)
    	{
			refreshMenuItem = menu.findItem(R.id.refresh);
  			if (startProgressWhenReady)
        	{
      			expandRefreshAction();
       		}
    	}
    	else
    	{
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId())
		{
			case R.id.refresh:
				// The scroll position is saved before expanding, so the rebuilt list can return to
				// the same row.
				savePlaylistState();
    			expandPlaylist();
    			getEventName();
    			getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.repeat_mode_off:
		  		// Repeat items count as handled only when a playlist exists.
		  		if (playlist != null)
		  		{
		  			setRepeatMode(Playlist.RepeatMode.OFF, null);
		  			result = true;
		  		}
				break;
			case R.id.repeat_mode_single:
		  		if (playlist != null)
		  		{
		  			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		  			result = true;
		  		}
				break;
			case R.id.repeat_mode_all:
		  		if (playlist != null)
		  		{
		  			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		  			result = true;
		  		}
				break;
			// The shuffle cases leave result false, so super.onOptionsItemSelected also receives
			// these items after the mode changes.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null)
	  	  		{
	  	  			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	  	  			startService(intent);
	  	  		}
	  			result = true;
	      		break;
	      	case R.id.goto_current_track:
	  			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	  			result = true;
	      		break;
	      	case R.id.share:
	      		String shareString = "";
	      		if (audioService != null 
	      				&& audioService.isPrepared())
	  	  	  	{
	    	  	  	String statusMsg = audioService.getNowPlayingText();
	    	  	  	if (statusMsg != null
	    	  	  			&& statusMsg.length() > 0
	    	  	  			&& !statusMsg.equals(getString(R.string.no_track)))
	    	  	  	{
	    	  	  		shareString = getString(R.string.listening_to, statusMsg);
	    	  	  	}
	    	  		AudioItem currentItem = audioService.getCurrentItem();
	    	  		if (currentItem != null && currentItem.isRemote())
	  	  	  		{
	  	  	  			if (shareString.length() > 0)
	  	  	  				shareString += " ";
	  	  	  			shareString += currentItem.uri;
	  	  	  		}
	  	  	  	}	 
	      		else if (playlist != null && playlist.getCurrentIndex() != -1)
	      		{
	      			shareString = describeItem(playlist.getCurrentItem());
	      		}
	      		
	      		if (shareString.length() == 0)
	      		{
	      			shareString = getString(R.string.listening_to, 
	      				AppInfo.getAppName(this, themeColor));
	      		}
	      		
	      		Intent shareIntent = new Intent(Intent.ACTION_SEND);
	      		shareIntent.setType("text/plain");
	      		shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
	      		startActivity(shareIntent);
	      		result = true;
	      		break;
	      	default:
	      		break;
		}
		
		return result || super.onOptionsItemSelected(item);
	}
	
	@Override
	public final void onCreateItemContextMenu(
		ContextMenu menu,
		int index)
	{
		// The track index is stored as each entry's item id and the action as its group id. The
		// ringtone entry is added only on telephony devices, matching the check in
		// startSetRingtone.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);		
			}
			if (ringtoneMenuEnabled && isOnCellular())
				menu.add(MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(MENU_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
	  	  	if (alarmMenuEnabled)
	  	  		menu.add(MENU_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean returnValue = true;
		// onCreateItemContextMenu passes the track index as the item id, so the id selects the track
		// and the group id selects the action.
		int menuTrackIndex = item.getItemId();
		if (menuTrackIndex != -1) 
		{
			switch (item.getGroupId())
			{
				case MENU_TRACK_INFO:
			  		if (playlist != null)
			  		{
			  			AudioItem trackItem = playlist.getItem(menuTrackIndex);
			  			if (trackItem != null)
			  			{
			  				trackItem.trackType.isLiveStream();
			  				// The item is stored before showDialog, because onPrepareDialog of the
			  				// progress dialog reads pendingInfoItem to choose and start the
			  				// loader.
			  				pendingInfoItem = trackItem;
			  				showDialog(DIALOG_GETTING_INFO);
			  			}
			  		}
			  		break;
				case MENU_CACHE_NOW:
			  		if (playlist != null)
			  		{
			  			AudioItem item2 = playlist.getItem(menuTrackIndex);
			  			if (item2 != null
			  					&& item2.isRemote() 
			  					&& !item2.trackType.isLiveStream())
			  			{
			  				// A bound cache service is called directly. Otherwise the service is
			  				// started with a DOWNLOAD intent, and AUTOPLAY true here mirrors the
			  				// third requestDownload argument.
			  				if (audioCacheService != null)
			  				{
			  					audioCacheService.requestDownload(item2.uri, false, true);
			  				}
			  				else
			  				{
								Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI", item2.uri);
								intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUTOPLAY", true);
								startService(intent);
			  				}
							getEventName();
							getActivityTitleForAnalytics();
			  			}
			  		}
			  		break;
				case MENU_CACHE_SOON:
			  		if (playlist != null)
			  		{
			  			AudioItem item2 = playlist.getItem(menuTrackIndex);
			  			if (item2 != null 
			  					&& item2.isRemote() 
			  					&& !item2.trackType.isLiveStream())
			  			{
			  				if (audioCacheService != null)
			  				{
			  					audioCacheService.requestDownload(item2.uri, false, false);
			  				}
			  				else
			  				{
								Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
								AudioCacheService.class);
								intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI", item2.uri);
								intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUTOPLAY", false);
								startService(intent);
			  				}
			  			}
			  		}
			  		break;
				case MENU_CANCEL_DOWNLOAD:
			  		if (playlist != null && audioCacheService != null)
			  		{
			  			AudioItem item2 = playlist.getItem(menuTrackIndex);
			  			if (item2 != null)
			  			{
			  		  		audioCacheService.cancelDownload(item2.uri);
			  			}
			  		}
					break;
		  		case MENU_PLAY_NOW:
				  	playTrack(menuTrackIndex);
					getEventName();
					getActivityTitleForAnalytics();
		  			break;
		  		case MENU_PLAY_LATER:
				  	playTrack(menuTrackIndex);
					getEventName();
					getActivityTitleForAnalytics();
		  			break;
		  		case MENU_PAUSE:
		  			// Pause and stop act only when the row is the service's current track in this
		  			// same source. A menu opened on another row does nothing.
		  			if (audioService != null 
		  					&& playlist != null 
		  					&& playlist.hasSameSource(audioService.getPlaylist())
		  					&& playlist.isCurrentIndex(menuTrackIndex))
		  			{
		  				audioService.startIndex = 0;
		  				audioService.setAutoPlay(false);
		  				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		  				startService(intent);
		  			}
		  			break;
				case MENU_STOP:
					if (audioService != null 
	  	  		  			&& playlist != null 
	  	  		  			&& playlist.hasSameSource(audioService.getPlaylist())
	  	  		  			&& playlist.isCurrentIndex(menuTrackIndex))
	  	  	  		{
	  	  		  		audioService.startIndex = 0;
	  	  		  		audioService.setAutoPlay(false);
	  	  		  		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	  	  		  		startService(intent);
	  	  		    }
					break;
		  		case MENU_RESTART:
		  			if (audioService != null && playlist != null)
		  			{
			  			boolean needRecyclerRefresh;
			  			// For the current track, playback seeks to 0 and its cache priority
			  			// becomes 0. For any other track, only the priority is set, which needs
			  			// the cache service. Rows are redrawn only when something changed.
			  			if (playlist.hasSameSource(audioService.getPlaylist())
			  					&& playlist.isCurrentIndex(menuTrackIndex))
			  			{
		  		  			audioService.startIndex = 0;
		  		  			audioService.setAutoPlay(false);
		  		  			audioService.seekTo(0);
		  		  			if (audioCacheService != null)
		  		  			{
		  		  				audioCacheService.setPriority(playlist.getUri(menuTrackIndex), 0);
		  		  			}
		  		  			needRecyclerRefresh = true;
			  			}
			  			else if (audioCacheService != null)
			  			{
			  				audioCacheService.setPriority(playlist.getUri(menuTrackIndex), 0);
			  				needRecyclerRefresh = true;
			  			}
			  			else
			  			{
			  				needRecyclerRefresh = false;
			  			}
			  			
			  			if (needRecyclerRefresh)
			  			{
			  				RecyclerView.Adapter adapter = recyclerView.getAdapter();
			  				if (adapter != null)
			  					adapter.notifyDataSetChanged();
			  			}
		  			}
		  			break;
				case MENU_DELETE_DOWNLOADED_ITEM:
			  		if (playlist != null)
			  		{
			  			AudioItem item2 = playlist.getItem(menuTrackIndex);
			  			if (item2 != null)
			  			{
			  		  		// Deletion goes straight to a bound cache service or, failing that,
			  		  		// through a DELETE intent that starts it.
			  		  		if (audioCacheService != null)
			  				{
			  		  			audioCacheService.deleteCachedFile(item2.uri);
			  				}
			  				else
			  				{
								Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DELETE", null, getApplicationContext(),
								AudioCacheService.class);
								intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI", item2.uri);
								startService(intent);
			  				}
			  			}
			  		}
					break;
		  		case MENU_SET_RINGTONE:
		  			if (ringtoneMenuEnabled)
		  			{
						// 1, 2 and 3 are the pending set types for ringtone, notification and
						// alarm. Write access is checked first, and the storage step follows
						// either at once or from onActivityResult.
						if (canWriteSettings())
						{
							requestStoragePermission(1, menuTrackIndex);
						}
						else
						{
							requestWriteSettingsPermission(1, menuTrackIndex);
						}
			  		}
			  		break;
		  		case MENU_SET_NOTIFICATION_SOUND:
		  			if (notificationMenuEnabled)
		  			{
						if (canWriteSettings())
						{
							requestStoragePermission(2, menuTrackIndex);
						}
						else
						{
							requestWriteSettingsPermission(2, menuTrackIndex);
						}
		  			}
		  			break;
		  		case MENU_SET_ALARM_SOUND:
		  			if (alarmMenuEnabled)
		  			{
						if (canWriteSettings())
						{
							requestStoragePermission(3, menuTrackIndex);
						}
						else
						{
							requestWriteSettingsPermission(3, menuTrackIndex);
						}
		  			}
					break;
				case MENU_SHARE:
		  			if (shareMenuEnabled)
		  			{
						Intent intent = null;
					  	if (playlist != null)
					  	{
							AudioItem item2 = playlist.getItem(menuTrackIndex);
							if (item2 != null)
							{
								// The share text comes from describeItem. The empty check falls
								// back to the app name, the same as the options-menu share.
								String shareString = 
									describeItem(item2);
			  		      		
			  		      		if (shareString.length() == 0)
			  		      		{
			  		      			shareString = getString(R.string.listening_to, 
			  		      				AppInfo.getAppName(this, themeColor));
			  		      		}
			  		      		
			      				intent = new Intent(Intent.ACTION_SEND);
			      				intent.setType("text/plain");
			      				intent.putExtra(Intent.EXTRA_TEXT, shareString);
							}
							else
							{
							  	Toast.makeText(this, R.string.error_could_not_get_selected_item, 
								  	Toast.LENGTH_LONG).show();
							}
					  	}
					  	else
					  	{
					  	  	Toast.makeText(this, R.string.error_no_playlist, 
						  	  	Toast.LENGTH_LONG).show();
					  	}
					  	
				  		if (intent != null)
				  		{
				  	  		startActivity(intent);
				  		}
				  	}
			  		break;
			     	default:
		     		returnValue = super.onContextItemSelected(item);
		     		break;
				}
		}
		else
		{
			returnValue = super.onContextItemSelected(item);
		}
		
		return returnValue;
	}
	
    @Override
    public final void onItemClick(int index)
    {
    	// Negative indexes, for example a row no longer in the adapter, are ignored.
    	if (index >= 0)
	  	{
	  		playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
	  	}
    }
    
    @Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
    
	@Override
	protected void onRestart() 
	{
        super.onRestart();
        
        // Only expandable playlists are refreshed here. An EXPANDED status expands again, and
        // SAVED reloads the JSON, accepting a copy up to one day old.
        if (playlistExpandable)
        {
	    	AdHelper.refreshAds();
	    	
	    	PlaylistStatus status = Audio303026_PlaylistManager.getSavedStatus(this);
	    	if (status == PlaylistStatus.EXPANDED)
	    	{
	    		expandPlaylist();
	    	}
	    	else if (status == PlaylistStatus.SAVED)
	    	{
	      	  	long maxAge = DateUtils.DAY_IN_MILLIS;
	    		loadPlaylist(maxAge);
	    	}
        }
	}
        
	@Override
	protected void onPause()
	{
		super.onPause();
	
    	// Scroll position and playback state are saved on every pause so a new instance can
    	// restore them in refreshPlaylistView.
    	savePlaylistState();
    	
        // Reset the retain instance flag
		retainingInstance = false;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
		
	@Override
	protected void onStart()
	{
		super.onStart();
		
	  	// The player type is reread on each start, though the bind below always sends PLAYER_TYPE
	  	// 0.
	  	playerType = PodcastPreferences.getPlayerType(this);
	    
  		// Bind to the audio service
  		if (!serviceBound && !serviceBinding)
  		{
  			serviceBinding = true;
  	  		Intent intent = new Intent(
  	  				"com.selvanor.freepopularringtones.androidringtonesapk.koyal.audio.action.START", 
  	  				null, 
  	  				this,
  	  				AudioService.class);
  	  		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE", 0);
  		  	  
  			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
  		}
		
	  	// Create and register the broadcast receivers
	  	if (audioServiceReceiver == null)
	  	{
	  		IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.STATE_CHANGED");
	  		filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.NOW_PLAYING_TEXT_CHANGED");
	  		filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.POSITION_CHANGED");
	  		filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.TRACK_CHANGED");
	  		filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.ERROR");
	  		filter.addCategory(Intent.CATEGORY_DEFAULT);
	  		audioServiceReceiver = new AudioServiceReceiver();
	  		if (audioServiceReceiver != null)
	  		{
	  			registerReceiver(audioServiceReceiver, filter);
	  		}
	  	}
	  	
	  	if (setRingtoneReceiver == null)
	  	{
	  		IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.RINGTONE_SET");
	  		filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.ERROR");
	  		filter.addCategory(Intent.CATEGORY_DEFAULT);
	  		setRingtoneReceiver = new SetRingtoneReceiver();
	  		if (setRingtoneReceiver != null)
	  		{
	  			registerReceiver(setRingtoneReceiver, filter);
	  		}
	  	}
	  	
 	  	if (playlistManagerReceiver == null)
    	{
    		IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303026.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303026.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303026.PlaylistManager.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		playlistManagerReceiver = new PlaylistManagerReceiver();
    		if (playlistManagerReceiver != null)
    		{
    			registerReceiver(playlistManagerReceiver, filter);
    		}
    	}
	  	
	  	// The seek bar is synced on start in case the service connection already exists and no
	  	// position broadcast arrives.
	  	updateSeekBar();
	}

	@Override
	protected void onStop()
	{
	  	super.onStop();
	  	  	
	  	if (playlistExpandable)
	  	{
	  		// The playlist is saved here unless the manager is already saving or expanding, since
	  		// an expansion saves by itself afterwards.
	  		if (!Audio303026_PlaylistManager.isSavingOrExpanding(this))
	  		{
	  			requestPlaylistSave();
	  		}
	  	}
	  	
	  	if (cacheSyncTask != null)
	  	{
	  		cacheSyncTask.cancel(true);
	  		cacheSyncTask = null;
	  	}
	  	
	  	// Unbinding happens even if the connection never completed, and both flags reset, so the
	  	// next onStart binds afresh.
	  	if (serviceBound || serviceBinding)
	  	{
	  	  	unbindService(playerConnection);
	  	  	serviceBound = false;
	  	  	serviceBinding = false;
	  	}
	  	
		if (audioServiceReceiver != null)
	  	{
	  		unregisterReceiver(audioServiceReceiver);
	  		audioServiceReceiver = null;
	  	}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

      	if (playlistManagerReceiver != null)
    	{
    		unregisterReceiver(playlistManagerReceiver);
    		playlistManagerReceiver = null;
    	}
	  	
	  	// Clearing the cached title view makes updateSeekBar take the title from the service again
	  	// after the next start.
	  	trackTitleView = null;
	  	seekBar = null;
		
        collapseRefreshAction();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();

		// A still-running metadata task is cancelled so it cannot post into a destroyed activity.
		if (infoLoader != null)
		{
			infoLoader.cancel(true);
			infoLoader = null;
		}
		pendingInfoItem = null;
		
		audioService = null;
		// The blinker is stopped so it no longer toggles the view of a destroyed activity.
		progressBlinker.stop();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() 
	{
		retainingInstance = true;
	  		
		Object result = super.onRetainCustomNonConfigurationInstance();
	  	return result;
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) 
	{
		super.onRestoreInstanceState(inState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
    	super.onSaveInstanceState(outState);
    	
    	// The keys written here are the same ones onCreate reads back. The pending item is written
    	// only when present, so a missing key restores as null.
    	if (pendingInfoItem != null)
    	{
    		outState.putParcelable("GettingTrackInfo", pendingInfoItem);
    	}
    	
    	outState.putString("LastBad7Html", lastTrackInfoHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    	// The live scroll offset is read only while the dialog shows. Otherwise the key is absent
    	// and onCreate restores 0.
    	if (showingTrackInfo && trackInfoView != null)
    	{
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null)
    		{
    			trackInfoScrollY= scrollView.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}

    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	
    	outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    	outState.putString("StatusText", statusText);
    }

    /**
     * Moves the list's cursor, then, if the adapter holds an item at that index and a service
     * exists, hands the whole playlist to the service and sends a play action with TRACK_INDEX.
     */
    private void playTrack(int index)
  	{
  	  	if (playlist != null)
  	  	{
	  		playlist.setCurrentIndex(index);
  	  	}
  	  	AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
  	  	AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (selectedItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
	  		audioService.setAutoPlay(false);
	  	  	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	  	  	intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TRACK_INDEX", index);
	  	  	startService(intent);
	  	  	// Clearing the cached title view makes the next updateSeekBar set the title from the
	  	  	// service's now-playing text.
	  	  	trackTitleView = null;
	  	  
	  	  	// When the connection has dropped, the same play intent rebinds. Otherwise the seek
	  	  	// bar is synced at once.
	  	  	if (!serviceBound)
	  	  	{
	  	  		serviceBinding = true;
	  	  		bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	  	  	}
	  	  	else
	  	  	{
	  	  		updateSeekBar();
	  	  	}
		}
  	}

  	private void setCurrentTimeText(String time)
  	{
  		// The view is looked up on first use and cached. onStop does not clear it, unlike the
  		// title view.
  		if (currentTimeView == null)
		{
	  		currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
  	}
  	
	private void setTotalTimeText(String time)
	{
  		if (totalTimeView == null)
		{
	  		totalTimeView = (TextView)findViewById(R.id.time_total);
		}
  		if (totalTimeView != null)
		{
  			totalTimeView.setText(time);
		}
	}
  	
	private void resetSeekBar()
	{
  	  	if (seekBar == null)
  	  	{
  	  		seekBar = (SeekBar)findViewById(R.id.seekbar);
  	  	}
  	  	
  	  	if (seekBar != null)
  	  	{
  			seekBar.setProgress(0);
  	  	}
  	  	// Progress returns to 0 and the time reads "0:00", which the Stopped broadcast uses.
  	  	setCurrentTimeText("0:00");
	}

  	private void pauseTimeBlink()
	{
		if (progressBlinker != null)
		{
			progressBlinker.start();
		}
	}
	
	private void resumeTimeBlink()
	{
		// Acts only once the time view has been cached, and leaves the view visible after stopping
		// the blink.
		if (progressBlinker != null && currentTimeView != null)
		{
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private static boolean isSeekBarUpdateEnabled()
	{
		return true;
	}
	
	private static boolean syncRemoteClient()
	{
		return false;
	}
	
	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}
	
	private static boolean updateCacheStatus()
	{
		return false;
	}
	
	/**
	 * Example: with the cache service bound and a non-empty uri, the result is whether the file at
	 * the cache path exists. Without the service, or with a null or empty uri, the result is
	 * false.
	 */
	private boolean isCachedOnDisk(String uri)
	{
		return audioCacheService != null
			&& uri != null
			&& uri.length() > 0
			&& new File(audioCacheService.getPath(uri)).exists();
	}
	
    /**
     * A single Toast is reused, so rapid toggles replace its text instead of queueing several
     * toasts.
     */
    private void showStatusToast(String statusMessage)
    {
    	if (statusMessage != null && statusMessage.length() > 0)
    	{
	    	if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(statusMessage);
				toast.show();
			}
    	}
    }

  	private void setTrackTitle(String trackTitle)
  	{
  		// The text is stored even when the view is missing, so onSaveInstanceState keeps it and
  		// the Stopped and now-playing checks can compare against it.
  		statusText = trackTitle;
  		
		if (trackTitleView == null)
		{
	  		trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
  			trackTitleView.setText(trackTitle);
		}
  	}

  	/**
  	 * Publishes the current playlist through the manager's static setter before starting the SAVE
  	 * action with the JSON file name. The playlist must be set before the intent starts.
  	 */
  	private void requestPlaylistSave()
    {
	  	Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303026.PlaylistManager.action.SAVE", null, 
	  		this,
	  	  	Audio303026_PlaylistManager.class);
	  	intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", "Audio303026_playlist.json");
	  	Audio303026_PlaylistManager.setCurrentPlaylist(playlist);
	  	startService(intent);
    }

  	/**
  	 * Without a menu item yet, the request is remembered in startProgressWhenReady and performed
  	 * by onCreateOptionsMenu.
  	 */
  	private void expandRefreshAction()
    {
    	if (refreshMenuItem != null)
    	{
    		MenuItemCompat.expandActionView(refreshMenuItem);
    		startProgressWhenReady = false;
    	}
    	else
    	{
    		startProgressWhenReady = true;
    	}
    }

  	private void collapseRefreshAction()
    {
    	if (refreshMenuItem != null)
    	{
    		MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	// Collapsing always clears the pending request, so a later menu creation does not restart
    	// the spinner.
    	startProgressWhenReady = false;
    }

	/**
	 * Hands a newly loaded list to the service. A service list from another source is left
	 * untouched. For the same source, the service's current track is found in the new list, and
	 * its playback state is copied, before the service takes the new list.
	 */
	private void adoptPlaylist(Playlist activePlaylist)
	{
		if (audioService != null && activePlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// Only take over a service playlist with the same track list
					if (!servicePlaylist.hasSameSource(activePlaylist))
					{
						return;
					}

					// Find the service's current track in the new list
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept if it still points at its current item.
					// Otherwise the item is searched by identity, then by uri. Example: the
					// service plays "b.mp3" at index 2 while the new list has it at 4, so the
					// index becomes 4.
					if (currentIndex == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = activePlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = activePlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					// If the active item is still in the new playlist's
					// tracklist, mark it current
					if (activePlaylist.isValidIndex(currentIndex))
					{
						activePlaylist.setCurrentIndex(currentIndex);
					}
				}
				activePlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(activePlaylist);
			audioService.startIndex = 0;
		}
	}
    
    /**
     * Starts a LOAD for the saved JSON, which is accepted only if it is younger than maxAge
     * milliseconds. PlaylistManagerReceiver handles the result, and PLAYLIST_NOT_LOADED leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
  	  	Intent intent = new Intent(
  	  		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303026.PlaylistManager.action.LOAD", 
  	  		null, 
  	  		this,
  	  	  	Audio303026_PlaylistManager.class);
  	  	intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", "Audio303026_playlist.json");
    	intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
  	  	startService(intent);
    }

    /**
     * Publishes an empty skeleton playlist carrying the id, modes and activity class, then starts
     * EXPAND with the resource ids of the four arrays. The manager is asked to save afterwards,
     * and the refresh spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING arrives.
     */
    private void expandPlaylist()
    {
    	Intent intent = new Intent(
      		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303026.PlaylistManager.action.EXPAND", 
	  	  	null, 
	  	  	getApplicationContext(),
	  	  	Audio303026_PlaylistManager.class);
  	    	
       Playlist.PlaylistExpander playlistExpander = 
    	   new Playlist.PlaylistExpander(this);
	   playlistExpander.id = "Audio303026/playlist_785939_504518_303026";
    	   playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
    	   playlistExpander.shuffleMode = loadShuffleMode();
    	   playlistExpander.repeatMode = loadRepeatMode();
    	   playlistExpander.activityClassName = this.getClass().getName();
       Audio303026_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
      
       intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILES_RES_ID", R.array.Audio303026_track_files);
       intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio303026_track_titles);
       intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio303026_track_descriptions);
       intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio303026_track_types);
      
       intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", "Audio303026_playlist.json");      
       intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      
       startService(intent);
      
       expandRefreshAction();
    }
    
	/**
	 * The adapter is created once and afterwards only repointed. The list scrolls to the row saved
	 * by savePlaylistState, or row 0 if there is none, before the fresh-start rule decides whether
	 * track 0 plays.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
		  		recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio303026));
			}
			else
			{
				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    	if (prefs != null)
	    	{
		  	  	int listIndex = prefs.getInt(kListIndexKey, 0);
		  	  	if (layoutManager != null)
		  	  	{
		    	  	layoutManager.scrollToPosition(listIndex);
		  	  	}
	    	}
	    	
	    	if (refreshOnStart && playlist != null && audioService != null)
	    	{
	    		boolean isCurrentPlaylist = playlist.hasSameSource(audioService.getPlaylist());
	    		if (audioService.isStopped() 
	    			|| (audioService.isPaused()
	    				&& !isCurrentPlaylist))
	    		{
	    			playTrack(0);
	    		}
	    		refreshOnStart = false;
	    	}
		}
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		// If a saved value is available, use that--if not, 
		// try to use the current playlist's value. Otherwise,
		// use the service--if not, default to OFF
		Playlist.RepeatMode useMode = null;
	  	SharedPreferences prefs = getSharedPreferences(kPreferencesFile, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// The key defaults to "OFF". valueOf either returns a constant or throws, so the
			// fallback chain below runs only when no preferences object is returned.
			String repeatValue = prefs.getString(kRepeatModeKey, Playlist.RepeatMode.OFF.name());
			useMode = Playlist.RepeatMode.valueOf(repeatValue);
		}
		if (useMode == null)
		{
			if (playlist != null)
			{
				useMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				useMode = audioService.getRepeatMode();
			}
			else
			{
				useMode = Playlist.RepeatMode.OFF;
			}
		}
		return useMode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		// If a saved value is available, use that--if not, 
		// try to use the current playlist's value. Otherwise,
		// use the service--if not, default to SEQUENTIAL
		Playlist.ShuffleMode useMode = null;
	  	SharedPreferences prefs = getSharedPreferences(kPreferencesFile, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// The key defaults to "SEQUENTIAL". As with the repeat mode, a stored name that is not
			// a ShuffleMode makes valueOf throw.
			String shuffleValue = prefs.getString(kPlaylistModeKey, Playlist.ShuffleMode.SEQUENTIAL.name());
			useMode = Playlist.ShuffleMode.valueOf(shuffleValue);
		}
		if (useMode == null)
		{
			if (playlist != null)
			{
				useMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				useMode = audioService.getShuffleMode();
			}
			else
			{
				useMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return useMode;
	}
	
    private void savePlaylistState()
    {
    	// The top fully visible row is saved, or 0 when none is fully visible (NO_POSITION). The
    	// playlist's playback state name and current index go into the activity's own preferences,
    	// not the shared modes file.
    	if (layoutManager != null)
    	{
	    	int position = layoutManager.findFirstCompletelyVisibleItemPosition();
	  		if (position == RecyclerView.NO_POSITION)
	  		{
	  			position = 0;
	  		}
	  		
	    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    	if (prefs != null)
	    	{
	    		SharedPreferences.Editor editor = prefs.edit();
		    	if (editor != null)
		    	{
		    		editor.putInt(kListIndexKey, position);
		    		if (playlist != null)
		    		{
		    			editor.putString(kPlayerStateKey, playlist.playbackState.name());
		    			editor.putInt(kCurrentTrackKey, playlist.getCurrentIndex());
		    		}
		    		
		    		editor.commit();
		    	}
	    	}
    	}
    }
    
    /**
     * Context menu group ids. onCreateItemContextMenu adds entries under them and
     * onContextItemSelected switches on them, while each entry's item id carries the track index.
     */
    protected static final int MENU_TRACK_INFO = 6;
    
  	protected static final int MENU_SET_RINGTONE = 1;
  	protected static final int MENU_SET_NOTIFICATION_SOUND = 2;
  	protected static final int MENU_SET_ALARM_SOUND = 3;

  	protected static final int MENU_SHARE = 4;
  	
  	private static final int MENU_CACHE_NOW = 11;
  	private static final int MENU_CACHE_SOON = 12;
  	private static final int MENU_CANCEL_DOWNLOAD = 13;

  	private static final int MENU_PLAY_NOW = 14;
  	private static final int MENU_PLAY_LATER = 15;
  	private static final int MENU_PAUSE = 16;
  	private static final int MENU_STOP = 17;
  	private static final int MENU_RESTART = 18;
  	private static final int MENU_DELETE_DOWNLOADED_ITEM = 19;
    
    /**
     * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    static final private int DIALOG_GETTING_INFO = 3;
    static final private int DIALOG_TRACK_INFO = 2;

  	/**
  	 * Request code for the system write-settings screen, matched in onActivityResult.
  	 */
  	static final private int REQUEST_WRITE_SETTINGS = 50;
    
  	/**
  	 * These three keys live in the activity's getPreferences file and are written by
  	 * savePlaylistState.
  	 */
  	private static final String kListIndexKey = "listIndex"; 
  	private static final String kPlayerStateKey = "playerState";
  	private static final String kCurrentTrackKey = "currentTrack";
  	
  	/**
  	 * The mode keys live in the named kPreferencesFile, which setShuffleMode, setRepeatMode and
  	 * the two load methods all open.
  	 */
  	private static final String kPlaylistModeKey = "PLAYLIST_MODE";
  	private static final String kRepeatModeKey = "REPEAT_MODE";
  	private static final String kPreferencesFile = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity";
	
  	protected RecyclerView recyclerView;
  	protected LinearLayoutManager layoutManager;
	/**
	 * The seek bar is looked up again on every updateSeekBar call and nulled in onStop. Callers
	 * check it for null.
	 */
	private SeekBar seekBar;
  	private TextView currentTimeView;
  	private TextView totalTimeView;
  	private TextView trackTitleView;
  	private ImageButton playButton;
  	private ImageButton pauseButton;
  	private MenuItem refreshMenuItem;
	  	
	/**
	 * Stays -1 until onCreate reads the display's rotation.
	 */
	private int displayRotation = -1;

  	/**
  	 * Replaced in onStart with the value from PodcastPreferences.
  	 */
  	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

  	private boolean playlistExpandable;
	/**
	 * May be replaced by the service's Playlist object in onServiceConnected, or by manager
	 * broadcasts. Identity can change, so other code compares playlists by source.
	 */
	private Playlist playlist;
	
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when a service exists, a local list exists, and both come from the same
		// source. Every player broadcast and control action is gated on this.
		return audioService != null
			&& playlist != null
			&& playlist.hasSameSource(audioService.getPlaylist());
	}
	
	/**
	 * Each run syncs progress and the time text, then reposts itself after 1000 ms while the
	 * service plays, so the chain ends by itself on pause or stop. A position of -1 is written to
	 * the bar as-is, and the text reads "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
  				if (seekBar != null)
  				{
  					int msElapsed = audioService.getCurrentPosition();
  	  	  			if (msElapsed != -1)
  	  	  			{
  	  	  				seekBar.setProgress(msElapsed);
  	  	  				setCurrentTimeText(TimeFormatter.format(msElapsed));
  	  	  			}
  	  	  			else
  	  	  			{
  	  	  				seekBar.setProgress(msElapsed);
  	  	  				setCurrentTimeText("0:00");
  	  	  			}

  	  	  			if (audioService.isPlaying())
  	  	  			{
  	  	  				seekBar.postDelayed(progressUpdater, 1000);
  	  	  			}
  				}
  				else
  				{
  					syncRemoteClient();
  				}
			}
		}
	};
	
  	private void updateSeekBar()
  	{
  		// The bar is always looked up again because onStop nulls the field. It is enabled only
  		// when the service plays this activity's source.
  		seekBar = (SeekBar)findViewById(R.id.seekbar);
  		if (seekBar != null)
  		{
  	  		if (audioService != null
  	  			&& isPlayingCurrentPlaylist())
  	  	  	{
  	  	  		seekBar.setEnabled(true);
  	  	  		// Once the track is prepared, the bar's max is the duration in milliseconds. A -1
  	  	  		// duration shows "0:00" as the total, and the progress chain starts if the track
  	  	  		// is playing.
  	  	  		if (audioService.isPrepared())
  	  	  		{
  	  				seekBar.setMax(audioService.getDuration());
  	  			  	// The title is set from the service only when the title view is not yet
  	  			  	// cached, for example after playTrack or onStop cleared it.
  	  			  	if (trackTitleView == null)
  	  			  	{
  	  					setTrackTitle(audioService.getNowPlayingText());
  	  			  	}
  	  				
  	  	  			int msElapsed = audioService.getCurrentPosition();
  	  	  			if (msElapsed != -1)
  	  	  			{
  	  	  				seekBar.setProgress(msElapsed);
  	  	  				setCurrentTimeText(TimeFormatter.format(msElapsed));
  	  	  			}
  	  	  			else
  	  	  			{
  	  	  				seekBar.setProgress(0);
  	  	  				setCurrentTimeText("0:00");
  	  	  			}

  	  				int msDuration = audioService.getDuration();
  	  	  			if (msDuration != -1)
  	  	  			{
  	  	  				setTotalTimeText(TimeFormatter.format(msDuration));
  	  	  			}
  	  	  			else
  	  	  			{
  	  	  				setTotalTimeText("0:00");
  	  	  			}
  	  	  			
  	  	  			if (audioService.isPlaying())
  	  	  			{
  	  	  				seekBar.postDelayed(progressUpdater, 1000);
  	  	  			}
  	  	  		}
  	  	  		else
  	  	  		{
  	  	  			seekBar.setProgress(0);
  	  	  		}
  	  			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
  	  			{ 
  	  				@Override
  	  			    public final void onStartTrackingTouch(SeekBar seekBar) 
  	  			    { 
  	  			    } 
  	  			 
  	  				@Override
  	  			    public final void onStopTrackingTouch(SeekBar seekBar) 
  	  			    { 
  	  			    } 
  	  			 
  	  				@Override
  	  			    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
  	  			    { 
	  	  				// Only user drags seek, and only when the service plays this source. The
	  	  				// time text follows the drag in either case.
	  	  				if (fromUser) 
  	  			        {
		  	  	  			if (audioService != null)
		  	  	  			{
		  	  	  				if (isPlayingCurrentPlaylist())
		  	  	  				{
		  	  	  					audioService.seekTo(progress);
		  	  	  				}
		  	  	  				setCurrentTimeText(TimeFormatter.format(progress));
		  	  	  			}
  	  			        } 
  	  			    } 
  	  			}); 
  	  	  		
  	  			updatePlayPauseButtons(audioService.isPlaying());
  	  	  	}
  	  	  	else
  	  	  	{
  	  	  		seekBar.setEnabled(false);
  	  	  	}
  		}
  	}

  	@Override
  	public void onClick(View view) 
  	{
	  	if (view != null)
	  	{
	  		int viewId = view.getId();
	  		if (viewId == R.id.play)
			{
				// Play hands the local list to the service and plays its current index, or 0
				// without a playlist.
				if (audioService != null)
		  	  	{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
			  		
			  		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		  	  		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TRACK_INDEX", playlist != null 
						? playlist.getCurrentIndex()
						: 0);
		  	  		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE", 0);
		  	  		startService(intent);
		  	  	  		
					getEventName();
					getActivityTitleForAnalytics();
		  	  	}
			}
	  		else if (viewId == R.id.pause)
			{
		  	  	if (audioService != null)
		  	  	{
			  		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			  		startService(intent);
		  	  	}
			}
	  		else if (viewId == R.id.stop)
			{
		  	  	if (audioService != null)
		  	  	{
			  		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			  		startService(intent);
		  	  	}
			}
	  		else if (viewId == R.id.prev)
	  		{
  				// Previous and next go through the service when it plays this source. Otherwise
  				// only the local cursor moves and the rows redraw, without starting playback.
  				if (isPlayingCurrentPlaylist())
  				{
			  		Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
			  		startService(intent);
  				}
  				else if (playlist != null)
		  		{
		  			playlist.previous();
		  			RecyclerView.Adapter adapter = recyclerView.getAdapter();
		  			if (adapter != null)
		  				adapter.notifyDataSetChanged();
		  		}
		  		else
		  		{
		  			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		  		}
	  		}
	  		else if (viewId == R.id.next)
	  		{
  				if (isPlayingCurrentPlaylist())
  				{
			  		Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
			  		startService(intent);
  				}
  				else if (playlist != null)
		  		{
		  			playlist.advance(Playlist.AdvanceReason.MANUAL);
		  			RecyclerView.Adapter adapter = recyclerView.getAdapter();
		  			if (adapter != null)
		  				adapter.notifyDataSetChanged();
		  		}
		  		else
		  		{
		  			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		  		}
	  		}
	  		else if (viewId == R.id.indicator_shuffle)
	  		{
	  			// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the persisted mode, not
	  			// on the service's mode.
	  			Playlist.ShuffleMode mode = loadShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
	  		}
	  		else if (viewId == R.id.indicator_repeat)
	  		{
	  			Playlist.RepeatMode mode = loadRepeatMode();
	  			// Repeat cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
	  			// OFF, with a toast for each step.
	  			switch (mode)
	  			{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
	  			}
	  		}
	  	}
  	}
  	
}
