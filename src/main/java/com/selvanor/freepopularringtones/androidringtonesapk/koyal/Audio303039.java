/*
 * Shows one fixed playlist as a scrolling list with a player bar, and drives playback by binding
 * to AudioService and sending it play, pause, stop, previous and next intents. The list is built
 * straight from resource arrays, or, when it is expandable, it comes from a playlist manager
 * service that loads, expands and saves a JSON file and reports back through broadcasts.
 * Broadcasts from the audio service move the seek bar and update the times, title and play/pause
 * buttons, but only while the service holds a list with this one's source. Each row's context menu
 * can set a track as ringtone, notification or alarm sound (after the write-settings and storage
 * permission steps), share it, show its metadata in a dialog, or manage its cached download.
 * Shuffle and repeat modes are stored in shared preferences and pushed to both this screen's list
 * and the service's list.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Lists the tracks of the Audio303039 playlist and controls their playback
 * through AudioService.
 */
public class Audio303039 extends AndromoActivity 
	implements View.OnClickListener, 
               AudioListAdapter.ItemClickListener,
               AudioListAdapter.ContextMenuListener
{
    private static boolean s_DebugMode = true;
	
	/**
	 * One checker is shared by every instance of this screen; isParentReachable asks it whether
	 * the "material" parent can be reached.
	 */
	private static AndromoActivity.ParentChecker s_ParentChecker = new AndromoActivity.ParentChecker();
    
	/**
	 * Filled in by onServiceConnected and set back to null in onDestroy. The bind is asynchronous,
	 * so each handler that uses the service checks it for null first.
	 */
	private AudioService audioService;
    
    /**
     * The PERMISSIONS_REQUEST_* code and row position of a set-as-sound request that is waiting
     * for a permission or for the write-settings screen. Both are -1 when nothing is waiting. They
     * outlive the trip to the system settings screen, which reads them back in onActivityResult.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    
	/**
	 * Holds the toolbar swatch background, stored only when onToolbarSwatchReady receives a value
	 * other than -1.
	 */
	private int toolbarColor;
	/**
	 * Stays -1 until onCreate fills it from AppInfo.getAppNameId. It is later passed to
	 * AppInfo.getAppName to build the fallback share text.
	 */
	int themeColor = -1;
	
	/**
	 * The list this screen shows. The playlist manager broadcasts replace it, and
	 * onServiceConnected can swap it for the service's own instance when both have the same
	 * source, so row states follow real playback.
	 */
	private Playlist playlist;
	
	private CacheCallback cacheLoader;
	
	/**
	 * Each receiver is registered in onStart and unregistered and nulled in onStop. A null field
	 * therefore means "not registered", which keeps the two methods from registering or
	 * unregistering a receiver twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * One Toast is reused by showToast, so a new shuffle or repeat message replaces the one on
	 * screen instead of queueing behind it.
	 */
	private Toast toast = null;
	
	// tint of the player controls and of the inactive shuffle/repeat indicators
	private int accentTint = -536870913;
	/**
	 * Both tints start from the same constant and keep it until applyThemeColors runs from
	 * onCreate or onToolbarSwatchReady.
	 */
	private int defaultTint = -536870913;
	
	/**
	 * The last text given to setTrackTitle. It is saved and restored with the instance state and
	 * compared against the no_track string before the title is cleared.
	 */
	private String statusText;

	/**
	 * These views are found lazily by findViewById. onStop nulls seekBar and trackTitleView, so
	 * the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private AudioCacheService cacheService;

	/**
	 * serviceBound is true only between onServiceConnected and a disconnect or onStop.
	 * serviceBindRequested covers the gap before the connection arrives, so onStart and playTrack
	 * do not call bindService a second time while one bind is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Runs on connection to AudioService. It syncs this screen's list with the service's list,
	 * sets up the seek bar and icons, and on a fresh start may begin playback.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder returned by AudioService must be a ServiceBinder; its serviceReference
			// yields the running service instance.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// The seek bar can only be enabled and sized once the service is known, so it is set
			// up again here after the bind completes.
			initSeekBar();
            // A service that is already paused makes the current-time label blink right away, as
            // the Paused broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            	if (blinker != null)
            		blinker.start();
            }
            // There are three cases. If the service has no list, or an empty one, it adopts this
            // one. If it holds a list from the same source, this screen takes the service's
            // instance, so the current index and row states match playback. If it holds a list
            // from another source, that list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // startIndex is reset and autoplay turned off whenever this screen hands over
                    // or adopts a list.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.hasSameSource(current)) {
                    playlist = current;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(current);
                    }
                }
                // startupRefresh is true only on a create with no saved state. Playback of track 0
                // starts when the service is stopped, or when it is paused on a different list.
                // For example, a service paused on another screen's list gets this list and starts
                // at row 0, while a service paused on this list is left paused. The flag is
                // cleared so this runs once.
                if (startupRefresh) {
                    boolean isActivePlaylist = playlist.hasSameSource(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                        playTrack(0);
                    }
                    startupRefresh = false;
                }
            }
            // The icons reflect the modes stored in preferences, not whatever the service reports.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	private boolean cacheBound;
	/**
	 * Runs on connection to AudioCacheService and keeps its reference for the cache-related menu
	 * actions and CacheStateTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// Points the cache service at this playlist's own cache file before any contains,
			// getItem or download call is made on it.
			cacheService.switchCache("Audio303039_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Clearing the loader together with cacheBound means nothing later uses a loader tied
			// to the lost connection.
			cacheLoader = null;
		}
	};
	
	/**
	 * True when the resource arrays say the list must be expanded through the playlist manager
	 * rather than built directly. It is saved in the instance state so a recreated screen does not
	 * restart loading while the manager is busy.
	 */
	private boolean playlistExpandable;
	/**
	 * Holds the uri whose metadata fetch last failed, and hasNewHtml returns false for it. The
	 * field is volatile, so a write from any thread is visible to the next read on the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Non-null while metadata for this item is being fetched, that is, while the progress dialog
	 * is meant to be up. It is saved as a parcelable, so a recreated screen reopens the dialog and
	 * fetches again.
	 */
	AudioItem trackInfoItem;
	/**
	 * Kept so the fetch can be cancelled from the progress dialog's cancel listener or from
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Set by showTrackInfo and cleared by the info dialog's OK button or cancel. While it is set,
	 * onPrepareDialog fills the dialog, and onCreate loads the playlist with a maximum age of 0
	 * instead of one day.
	 */
	boolean showingTrackInfo;
	/**
	 * The inflated body of the info dialog. It is kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The vertical scroll offset of the info dialog's scroll view. It is saved across recreation
	 * and applied again after the dialog's text is set.
	 */
	int trackInfoScrollY;

	/**
	 * Flipped on every blink tick. Starting from false, the first tick hides the time label and
	 * the second shows it again.
	 */
	private boolean blinkVisible = false;
	/**
	 * Makes the current-time label blink while playback is paused. It is started on Paused,
	 * stopped on Playing, Stopped and Preparing, and stopped in onDestroy so the runnable no
	 * longer touches the view.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Cancelled and cleared in onStop, so its background loop stops at the next isCancelled check.
	 */
	private CacheStateTask cacheStateTask;
	/**
	 * Bound to the thread that creates the activity. Dialog work from the metadata callbacks is
	 * posted here so it runs on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Copies the service's position into the seek bar and time label once per second. It schedules
	 * itself again only while the service reports isPlaying, so the loop ends by itself after a
	 * pause or stop. initSeekBar starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// A position of -1 means the service has none to report, and the label falls
					// back to "0:00".
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share or now-playing line for one item. For example, title "Song", artist "Ann"
	 * and year "1999" give "Song (Ann, 1999)". A remote item also gets " " plus its uri appended.
	 * With no title, the uri alone is used. The result is always formatted through the
	 * listening_to string.
	 */
	private String formatNowPlaying(AudioItem item) {
		String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				text = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The parentheses hold the non-empty fields in the order artist, album, year,
				// joined by ", ". With only an album and a year this gives "(Album, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum)
							text += ", " + album;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasAlbum) {
						text += album;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		// A null item, or one with neither title nor uri, reaches here with an empty text and is
		// still wrapped in listening_to.
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * Receives the result of a live-stream metadata fetch. It first clears the task and item, so a
	 * state save from now on no longer asks for the fetch to restart. The dialog work is posted to
	 * the handler so it runs on the handler's thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamStats stats) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					// StreamStats.empty() is compared by identity, and it is treated the same as
					// no stats at all: only the item title is shown, and there is no stream
					// section.
					if (stats == null || stats == StreamStats.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						// Builds the stream section as separate lines: online or offline status,
						// current and unique listeners, peak listeners, maximum listeners, then
						// bitrate. Any nonzero streamStatus counts as online.
						String newline = System.getProperty("line.separator");
						// The stream's current song title is added below the item title after a
						// blank line, but only when it is non-empty.
						if (stats.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
						else
							trackInfoTitle = item.title;
						trackInfoShoutcast =
								(stats.streamStatus != 0
									? getString(R.string.metadata_status_online)
									: getString(R.string.metadata_status_offline)) + 
								newline + 
								getString(
										R.string.metadata_current_listeners, 
										Integer.valueOf(stats.currentListeners), 
										Integer.valueOf(stats.uniqueListeners))
									+ newline + 
								getString(
										R.string.metadata_peak_listeners, 
										Integer.valueOf(stats.peakListeners))
									+ newline + 
								getString(
										R.string.metadata_max_listeners, 
										Integer.valueOf(stats.maxListeners))
									+ newline + 
								getString(
										R.string.metadata_bitrate, 
										Integer.valueOf(stats.bitrate));
					}
					// Stream stats carry no artist, album or year, so those sections are emptied
					// and onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Opening the dialog runs onPrepareDialog, which copies these fields into the
					// dialog views. The progress dialog was removed just before, so the two are
					// not stacked.
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Called by the tag callback and the item-only runnable before they fill the fields: the
	 * fetch is over, and no field from the previously shown track survives.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
		// The fields are set to empty strings rather than null. onPrepareDialog hides any section
		// whose text is empty.
		trackInfoTitle = trackInfoAlbum = trackInfoArtist = trackInfoYear = "";
		trackInfoShoutcast = trackInfoDescription = "";
	}

	/**
	 * Called once the fields are set: the info dialog opens scrolled to the top, and
	 * onPrepareDialog copies the fields into its views.
	 */
	void populateTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * Called before the info dialog is shown; onPrepareDialog refreshes its view, so nothing more
	 * is needed here.
	 */
	void updateTrackInfoView() {
	}

	/**
	 * pendingTrackIndex holds the list position of the chosen track, not a RingtoneManager type;
	 * setAsSystemSound takes it as its position argument. Both pending values are -1 when nothing
	 * is waiting.
	 */
	private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        // The pending values are stored before any branch, because the confirm callbacks and
        // onRequestPermissionsResult run later and read them rather than the arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says to explain first, a confirm dialog goes before the system
            // prompt. OK requests the permission with the stored code; Cancel, any other button,
            // or dismissing the dialog clears both pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
            ) {
                DialogInterface.OnClickListener confirmCallback = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog gives this one listener to both the OK and the Cancel
                        // button, so the which argument is the only way to tell them apart.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio303039.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestCode
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        confirmCallback,
                        cancelCallback
                );
            } else {
                // Without a rationale, the system prompt is shown at once. Its answer arrives in
                // onRequestPermissionsResult, tagged with this requestCode.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode
                );
            }
        }
        else {
            // With the permission already held, the sound is set immediately. For example,
            // PERMISSIONS_REQUEST_SET_ALARM with row 5 calls setAsSystemSound(5, TYPE_ALARM). Any
            // other code does nothing, and the pending values are cleared either way.
            switch (pendingRequestCode) {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_SET_ALARM:
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
	
	/**
	 * True only for a create with no saved state. The first of onServiceConnected and
	 * refreshPlaylistView that runs with both a list and a service makes the autoplay decision and
	 * clears this flag.
	 */
	private boolean startupRefresh;
	private boolean retainedInstance;
	
	/**
	 * Asks the playlist manager service to load this screen's JSON playlist file, passing the
	 * maximum age as an extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the second one leads PlaylistManagerReceiver to expand the list from
	 * resources.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303039.PlaylistManager.action.LOAD", null, this, Audio303039_PlaylistManager.class);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", "Audio303039_playlist.json");
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
	
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; RecyclerView uses -1 (NO_POSITION) for a row it cannot
		// place.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}		
	}
    
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, int position) {
		// Every entry stores the row position as its item id and the action as its group id;
		// onContextItemSelected reads both back. The ringtone entry is added only when the device
		// reports a phone type, and an invalid position gives no menu entries at all.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if ((ringtoneMenuEnabled) && (hasPhoneService())) {
				menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
				menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
    }
    
	// customColor -1 takes the tint from the toolbar theme
	private void applyThemeColors(int customColor)	{
		// With customColor -1 and no toolbar theme attribute, accentTint keeps its previous value.
		if (customColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			accentTint = customColor;
		}
		// The inactive tint starts equal to the accent tint and is dimmed from it only when a
		// toolbar theme exists.
		defaultTint = accentTint;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0 )	{
			defaultTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentTint);
		}
		// The transport controls, title and times take the accent tint, while shuffle and repeat
		// start with the inactive tint. updateShuffleIcon and updateRepeatIcon later switch an
		// active mode's icon to the accent tint.
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(accentTint);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentTint);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null)
			prevIcon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null)
			nextIcon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
			shuffleIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
			repeatIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentTint);
		}
	}
    
    @Override
    protected String getActivityTitleForAnalytics() {
	    // The activity title string doubles as the name sent with analytics events.
	    return getString(R.string.Audio303039_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Audio";
    }
    
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
    }
    
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
    @Override
    protected boolean isParentReachable() {
    	// The parent screen counts as reachable only if the shared checker finds it for the
    	// "material" setting.
    	return s_ParentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }

    @Override
    protected void setContentView()	{
	    // The audio_main layout must hold the recycler view, the music_controls stub and the
	    // player views that onCreate and the other methods look up by id.
	    setContentView(R.layout.audio_main);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the return from the system write-settings screen. If writing is now allowed and
        // a request is still waiting, the chain goes on to the storage-permission step. Otherwise
        // the request is dropped. The full order is context menu, then write settings, then
        // storage permission, then setAsSystemSound.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
    	if (view != null) {
	    	int id = view.getId();
	    	// Play hands this list to the service every time, replacing whatever list it held. It
	    	// then starts the list's current index, or 0 when there is no list, with player type
	    	// 0.
	    	if (id == R.id.play) {
	    		if (audioService != null) {
	            	audioService.setPlaylist(playlist);
	            	audioService.startIndex = 0;
		            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		            intent.putExtra(
		            		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TRACK_INDEX", 
		            		playlist != null ? playlist.getCurrentIndex() : 0);
		    		intent.putExtra(
		            		"com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE", 
		            		0);
		            startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
	    		}
	    	}
	    	else if (id == R.id.pause) {
	    		if (audioService != null) {
	    			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	    		}
	    	}
	    	else if (id == R.id.stop) {
	    		if (audioService != null) {
	    			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	    		}
	    	}
	    	else if (id == R.id.prev) {
            	// When the service holds this list, it moves to the previous track itself.
            	// Otherwise only this list's current index moves back and the rows are redrawn,
            	// with no playback started.
            	if (isPlayingCurrentPlaylist()) {
            		startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            	}
            	else if (playlist != null) {
        			playlist.previous();
    	        	RecyclerView.Adapter adapter = recyclerView.getAdapter();            			
    				if (adapter != null)
    					adapter.notifyDataSetChanged();
            	}
            	else {
		            Toast.makeText(
		            		this,
		            		R.string.error_no_playlist,
                    		Toast.LENGTH_LONG)
                    	.show();
            	}
	    	}
	    	else if (id == R.id.next) {
            	// Same as previous: the service advances when it holds this list. Otherwise the
            	// local list advances with the MANUAL reason and only the rows change.
            	if (isPlayingCurrentPlaylist()) {
            		startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            	}
            	else if (playlist != null) {
        			playlist.advance(Playlist.AdvanceReason.MANUAL);
    	        	RecyclerView.Adapter adapter = recyclerView.getAdapter();            			
    				if (adapter != null)
    					adapter.notifyDataSetChanged();
            	}
            	else {
		            Toast.makeText(
		            		this,
		            		R.string.error_no_playlist,
                    		Toast.LENGTH_LONG)
                    	.show();
            	}
	    	}
	    	else if (id == R.id.indicator_shuffle) {
	    		// The shuffle indicator toggles between the two modes. A stored SEQUENTIAL turns
	    		// shuffle on, and any other stored value turns it off.
	    		Playlist.ShuffleMode mode = loadShuffleMode();
	    		if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
    				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE, 
						getString(R.string.audio_shuffle_is_on));
	    		}
	    		else {
	    			setShuffleMode(
    						Playlist.ShuffleMode.SEQUENTIAL,
    						getString(R.string.audio_shuffle_is_off));
	    		}
	    	}
	    	else if (id == R.id.indicator_repeat) {
	    		// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
	    		// OFF, showing a toast for each step.
	    		Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
	    	}
    	}
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Every group listed below reports handled, even when its option is disabled or its
    	// preconditions fail. Only unknown groups reach the base class.
    	boolean handled = false;
    	// The item id carries the playlist position set by onCreateItemContextMenu; the group id picks
    	// the action.
    	int position = item.getItemId();
    	if (position != -1) {
	    	switch (item.getGroupId()) {
				// Setting a sound first needs the system write-settings grant, from API 23 on, and
				// then the storage permission. Each step stores the pending code and row, so the
				// chain can resume after the system screens return.
				case CONTEXT_MENU_GROUP_SET_RINGTONE:
				    if (ringtoneMenuEnabled) {
				        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(PERMISSIONS_REQUEST_SET_RINGTONE, position);
                        }
                        else {
                            requestWriteSettingsAndSet(PERMISSIONS_REQUEST_SET_RINGTONE, position);
                        }
                    }
					handled = true;
					break;
		        case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(PERMISSIONS_REQUEST_SET_NOTIFICATION, position);
                        }
                        else {
                            requestWriteSettingsAndSet(PERMISSIONS_REQUEST_SET_NOTIFICATION, position);
                        }
                    }
                    handled = true;
		            break;
		        case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(PERMISSIONS_REQUEST_SET_ALARM, position);
                        }
                        else {
                            requestWriteSettingsAndSet(PERMISSIONS_REQUEST_SET_ALARM, position);
                        }
                    }
                    handled = true;
		            break;
		        // This group and PLAY_TRACK act the same way: the row becomes the current track
		        // and starts playing.
		        case CONTEXT_MENU_GROUP_PLAYLIST_PLAY_ITEM:
		        	playTrack(position);
		        	getEventName();
		        	getActivityTitleForAnalytics();
					handled = true;
		        	break;
		        // Shares the chosen row's description as plain text through the system share
		        // chooser. A missing list or row only shows a toast.
		        case CONTEXT_MENU_GROUP_SHARE:
		        	if (shareMenuEnabled) {
		        		Intent shareIntent = null;
		        		if (playlist != null) {
		        			AudioItem audioItem = playlist.getItem(position);
		        			if (audioItem != null) {
	    						String text = formatNowPlaying(audioItem);
	    						if (text.length() == 0)
	    							text = getString(R.string.listening_to, AppInfo.getAppName(Audio303039.this, themeColor));
	    						shareIntent = new Intent(Intent.ACTION_SEND);
	    						shareIntent.setType("text/plain");
	    						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		        			}
		        			else {
				            	Toast.makeText(
				            			this, 
				            			R.string.error_could_not_get_selected_item, 
				            			Toast.LENGTH_LONG)
				            	.show();
		        			}
		        		}
		        		else {
			            	Toast.makeText(
			            			Audio303039.this, 
			            			R.string.error_no_playlist, 
			            			Toast.LENGTH_LONG)
			            	.show();
		        		}
		            	if (shareIntent != null)
		            		startActivity(shareIntent);
		        	}
					handled = true;
		            break;
		        case CONTEXT_MENU_GROUP_PLAY_TRACK:
	            	playTrack(position);
	            	getEventName();
	            	getActivityTitleForAnalytics();
					handled = true;
		        	break;
		        // Pause and stop act only when the service holds this list and this row is its
		        // current item. Any other row leaves playback alone.
		        case CONTEXT_MENU_GROUP_PAUSE_BUTTON:
		            if (playlist != null && audioService != null && 
		            		playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
	                	audioService.startIndex = 0;
	                	audioService.setAutoPlay(false);
	            		startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		        	}
					handled = true;
		        	break;
		        case CONTEXT_MENU_GROUP_STOP_BUTTON:
		            if (playlist != null && audioService != null && 
		            		playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
	                	audioService.startIndex = 0;
	                	audioService.setAutoPlay(false);
	            		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		        	}
					handled = true;
		        	break;
		    	// Puts the row's track at the front of the cache queue with priority 0. If that
		    	// track is the one playing from this list, it also restarts from position 0. Rows
		    	// are redrawn only when something changed.
		    	case CONTEXT_MENU_GROUP_PRIORITY_BUTTON:
		        	if (audioService != null && playlist != null) {
		        		boolean refresh = false;
		        		// track is already playing on the audioService
		        		if (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
		                	audioService.startIndex = 0;
		                	audioService.setAutoPlay(false);
	            			audioService.seekTo(0);
		                	if (cacheService != null) {
			                	String uri = playlist.getUri(position);
			                	cacheService.setPriority(uri, 0);
		                	}
		                	refresh = true;
		        		}
		        		else if (cacheService != null) {
		                	String uri = playlist.getUri(position);
		                	cacheService.setPriority(uri, 0);
		                	refresh = true;
		        		}
		        		if (refresh) {
		                	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                	if (adapter != null)
		                		adapter.notifyDataSetChanged();
		        		}
		        	}
					handled = true;
		        	break;
		        // Only stores the row's item and opens the progress dialog. onPrepareDialog for
		        // that dialog picks and starts the actual metadata fetch.
		        case CONTEXT_MENU_GROUP_TRACK_INFO:
		        	if (playlist != null) {
		        		AudioItem item2 = playlist.getItem(position);
		        		if (item2 != null) {
		        			item2.trackType.isLiveStream();
	        				trackInfoItem = item2;
	        				showDialog(DIALOG_TRACK_INFO_PROGRESS);
		        		}
		        	}
					handled = true;
		        	break;
		        // With the cache service bound, the file is deleted through a direct call.
		        // Otherwise a DELETE intent carrying the uri is sent to AudioCacheService.
		        case CONTEXT_MENU_GROUP_CACHE_DELETE_BUTTON:
		        	if (playlist != null) {
		        		AudioItem item4 = playlist.getItem(position);
		        		if (item4 != null) {
		        			if (cacheService != null) {
		        				cacheService.deleteCachedFile(item4.uri);
		        			}
		        			else {
		        				Intent intent = new Intent(
		        						"com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DELETE", 
		        						null, 
		        						getApplicationContext(), 
		        						AudioCacheService.class);
		        				intent.putExtra(
		        						"com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI", 
		        						item4.uri);
		        				startService(intent);
		        			}
		        		}
		        	}
					handled = true;
		        	break;
		        // Only remote, non-live items can be downloaded. This variant asks for playback
		        // once the download finishes (the autoplay flag is true); the next group queues
		        // the download without playback.
		        case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_TO_PLAY:
		        	if (playlist != null) {
		        		AudioItem item5 = playlist.getItem(position);
		        		if (item5 != null && item5.isRemote() && !item5.trackType.isLiveStream()) {
		        			if (cacheService != null) {
                                cacheService.requestDownload(item5.uri, false, true);
		        			}
		        			else {
		        				Intent intent = new Intent(
		        						"com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DOWNLOAD", 
		        						null, 
		        						getApplicationContext(), 
		        						AudioCacheService.class);
		        				intent.putExtra(
		        						"com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI", 
		        						item5.uri);
		        				intent.putExtra(
		        						"com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUTOPLAY",
		        						true);
		        				startService(intent);
		        			}
		        			getEventName();
		        			getActivityTitleForAnalytics();
		        		}
		        	}
					handled = true;
		        	break;
		        case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_BUTTON:
		        	if (playlist != null) {
		        		AudioItem item6 = playlist.getItem(position);
		        		if (item6 != null && item6.isRemote() && !item6.trackType.isLiveStream()) {
		        			if (cacheService != null) {
		        			    cacheService.requestDownload(item6.uri, false, false);
		        			}
		        			else {
		        				Intent intent = new Intent(
		        						"com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DOWNLOAD", 
		        						null, 
		        						getApplicationContext(), 
		        						AudioCacheService.class);
		        				intent.putExtra(
		        						"com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI", 
		        						item6.uri);
		        				intent.putExtra(
		        						"com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUTOPLAY",
		        						false);
		        				startService(intent);
		        			}
		        		}
		        	}
					handled = true;
		        	break;
		        // Cancelling needs a bound cache service; unlike delete and download, there is no
		        // intent fallback here.
		        case CONTEXT_MENU_GROUP_CACHE_CANCEL_BUTTON:
		        	if (playlist != null) {
			        	if (cacheService != null) {
			        		AudioItem item7 = playlist.getItem(position);
			        		if (item7 != null) {
	    						cacheService.cancelDownload(item7.uri);
			        		}
			        	}
			        }
					handled = true;
		        	break;
	    	}
    	}
    	// Returns true for the groups above and defers to the base class for any other group.
    	return (handled) ?
    			handled :
    			super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio303039_activity_title);
		// The player bar is inflated from a stub. With NO_ID as the inflated id, the inflated root
		// keeps the id from its own layout file.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View stubChild = stub.inflate();
			if (stubChild == null) {
				stub.setVisibility(View.GONE);
			}
		}
        if (playButton == null)
        	playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
	        playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
	        pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
	        button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
	        button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
	        button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
	        button.setOnClickListener(this);
        }
        // setHasFixedSize tells RecyclerView that a change in the adapter contents does not change
        // the list's own size, so it can skip resizing it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = AppInfo.getAppNameId(this);
		}
    	boolean needTrackInfoDialog;
		// Restores the info-dialog fields, the title and the refresh-menu flags. The dialog is
		// needed again if a fetch was running (trackInfoItem saved) or if the dialog was showing.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			needTrackInfoDialog = trackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			needTrackInfoDialog = false;
		}
		// A fresh create has no saved state; only then may the screen start playback by itself.
		startupRefresh = (savedInstanceState == null);
   		// If the manager is not already loading or expanding, an expandable list is loaded from
   		// its file with a maximum age of one day (86,400,000 ms, which is 24 × 60 × 60 × 1000), or
   		// 0 when the info dialog must come back. A list that is not expandable is built directly
   		// from the resource arrays and shown at once.
   		if (!Audio303039_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio303039_track_types,
                    R.array.Audio303039_track_files);
            if (playlistExpandable) {
    			needRefreshAction = true;
            	loadPlaylist(
            			!showingTrackInfo && !needTrackInfoDialog
            				? ONE_DAY_MILLISECS 
            				: 0L);
            }
            else {
    	        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this); 
    	        // This id is the same one expandPlaylist gives its expander, so both paths
    	        // describe the same list source.
    	        expander.id = "Audio303039" + '/' + "playlist_785939_504518_303039";
    	        expander = expander.withResources(
    	        		this, 
    	                R.array.Audio303039_track_files,
    	                R.array.Audio303039_track_titles,
                        R.array.Audio303039_track_descriptions,
    	                R.array.Audio303039_track_types);
    			expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    			expander.shuffleMode = loadShuffleMode();
    			expander.repeatMode = loadRepeatMode();
    			expander.activityClassName = getClass().getName();
    			playlist = expander.build();
    	    	refreshPlaylistView();
            }
    	}
   		else {
            // While the manager is busy, nothing new is requested. A fresh start still works out
            // whether the refresh item is needed, and if the manager is expanding, the refresh
            // animation is shown.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio303039_track_types,
                        R.array.Audio303039_track_files);
            }
    		if (Audio303039_PlaylistManager.isExpanding(this)) {
    			startRefreshAnimation();
    		}
    	}
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Stores the display rotation when the display is available; otherwise the field keeps -1.
		if (display != null)
			displayRotation = display.getRotation();
		// Applies the theme-derived tints first; onToolbarSwatchReady may later apply them again
		// with a swatch color.
		applyThemeColors(-1);
	}

    /**
     * Brings cache entries in line with the files on disk and with the service's playback state,
     * working on a background thread. It holds a strong reference to the activity, and
     * onPostExecute redraws the rows only if some entry changed.
     */
    final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
    	
    	Audio303039 activity;
    	
    	CacheStateTask(Audio303039 activity1) {
    		activity = activity1;
    	}
    	
    	@Override
    	protected final Boolean doInBackground(Void... params) {
    		boolean stateChanged = false;
    		if (activity.playlist != null && activity.cacheService != null) {
        		// With caching off, every downloaded flag is cleared, whether or not the
        		// file is still there.
        		boolean keepMedia = AudioPreferences.isCachingEnabled();
        		boolean downloadMedia = AudioPreferences.isAutoDownloadEnabled();
        		// With the audio service bound, both the downloaded flags and the per-row playback
        		// status are checked. Without it, only the downloaded flags are checked.
        		if (activity.audioService != null) {
	            	boolean isActive = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
	            	AudioItem audioItem = isActive
	            			? activity.audioService.getCurrentItem()
	            			: AudioItem.empty();
	            	int count = activity.playlist.size();
	            	for (int i = 0; i < count && !isCancelled(); i++) {
	            		AudioItem item = activity.playlist.getItem(i);
	            		if (item != null) {
		            		String uri = item.uri;
		            		// playedItem marks the row that matches the service's current item.
		            		// When this list is not the active one, matching against
		            		// AudioItem.empty() leaves it false.
		            		boolean playedItem = item.matches(audioItem);
		            		if (activity.cacheService.contains(uri)) {
		                		CacheItem info = activity.cacheService.getItem(uri);
		                		// A row flagged as downloaded loses the flag when caching is off
		                		// or its file is missing.
		                		if (info.downloaded) {
		                        	boolean mediaExists = false;
		                        	if (keepMedia && activity.cacheService != null && uri != null && uri.length() > 0) {
		        	                    String path = activity.cacheService.getPath(uri);
		                                File file = new File(path);
		                                mediaExists = file.exists();
		                        	}
		                            if (!mediaExists) {
		                				// downloaded flag set but no media file in cache
		                        		activity.cacheService.setDownloaded(uri, false);
		                        		stateChanged = true;
		                			}
		                		}
		                		CacheItem.CacheState status = info.state;
		                		// With auto-download on, a row still QUEUED is sent to download,
		                		// unless it is local or a live stream.
		                		if (downloadMedia && status == CacheItem.CacheState.QUEUED) {
		                			if (item.isRemote()) {
		                				if (!item.trackType.isLiveStream()) {
	                                        activity.cacheService.requestDownload(item.uri, false, false);
		                				}
		                			}
		            			}
		                		else if ((status == CacheItem.CacheState.PLAYING || 
		                				status == CacheItem.CacheState.STREAMING) && 
		                				(!isActive || !playedItem)) {
		                    		activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
		                    		stateChanged = true;
		                		}
		            		}
		                	// The current row's status is copied from the service: STREAMING or
		                	// PLAYING while playing, PAUSED while paused. A stopped service leaves
		                	// the status as it was.
		                	if (isActive && playedItem) {
		                		if (activity.audioService.isPlaying()) {
		                    		if (activity.audioService.isStreaming()) {
		                        		activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
		                        		stateChanged = true;
		                    		}
		                    		else {
		                        		activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
		                        		stateChanged = true;
		                    		}
		                		}
		                    	else if (activity.audioService.isPaused()) {
		                    		activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
		                    		stateChanged = true;
		                    	}
		                	}
		            	}
	            	}
        		}
        		else {            	
	            	int count = activity.playlist.size();
	            	for (int i = 0; i < count && !isCancelled(); i++) {
	            		AudioItem item = activity.playlist.getItem(i);
	            		if (item != null) {
		            		String uri = item.uri;
		            		if (activity.cacheService.contains(uri)) {
		                		CacheItem info = activity.cacheService.getItem(uri);
	                			if (info.downloaded) {
		                        	boolean mediaExists = keepMedia && activity.isCachedFileExists(uri);
		                            if (!mediaExists) {
		                				// downloaded flag set but no media file in cache
		                        		activity.cacheService.setDownloaded(uri, false);
		                        		stateChanged = true;
		                			}
	                			}		
		            		}
	            		}
	            	}
        		}
    		}
    		return Boolean.valueOf(stateChanged);
    	}
    	@Override
    	protected final void onCancelled() {
    	}
    	@Override
    	protected final void onPostExecute(Boolean stateChanged) {
    		// Nothing is redrawn when the task was cancelled or nothing changed.
    		if (!isCancelled() && stateChanged && activity.recyclerView != null) {
            	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();            			
    			if (adapter != null)
    				adapter.notifyDataSetChanged();
    		}
    	}
    }
    
	@Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
	        case DIALOG_TRACK_INFO:
	        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
				     .setCancelable(true)
				     .setView(trackInfoView)
				     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									DialogInterface dialog, 
									int which) {
								// OK and cancel both clear showingTrackInfo, so a later state save
								// does not bring the dialog back.
								showingTrackInfo = false;
							}
			             })
				     .setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
				     })
				     .create();
	        case DIALOG_TRACK_INFO_PROGRESS:
	        	// Cancelling the progress dialog stops a running fetch and removes the dialog, so
	        	// it is not restored with the instance state.
	        	final ProgressDialog pdialog = new ProgressDialog(this);
	        	pdialog.setMessage(getString(R.string.getting_track_info));
	    		pdialog.setIndeterminate(true);
	    		pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                @Override
	                public final void onCancel(DialogInterface dialog) {
	                	if (trackInfoTask != null) {
	                		trackInfoTask.cancel(true);
	                		trackInfoTask = null;
	                		trackInfoItem = null;
	                    	removeDialog(DIALOG_TRACK_INFO_PROGRESS);
	                	}
	                }
	            });
	        	return pdialog;
	    }
	    return super.onCreateDialog(id);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled, the share item is always shown as a toolbar action with the
		// share icon. Otherwise it is removed from the menu.
		if (shareActionEnabled) {
			MenuItem shareButton = menu.findItem(R.id.share);
			if (shareButton != null) {
				shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareButton != null) {
		            shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            shareButton.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}            
        // The refresh item exists only for expandable lists. If an animation was requested before
        // the item existed, it starts now that refreshMenuItem is set.
        if (needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
	        if (progressPending)
				startRefreshAnimation();
        }
        else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
		// The fetch is cancelled and the service reference dropped, and the blinker is stopped so
		// its runnable stops changing the destroyed label.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		blinker.stop();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
    	boolean allowDefaultHandling = true;
    	switch (menuItem.getItemId()) {
            case R.id.stop:
        		if (audioService != null) {
        			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        		}
            	allowDefaultHandling = false;
                break;
            case R.id.refresh:
            	// Refresh saves the scroll position and playback state first, then expands the
            	// list from resources again and shows the refresh animation.
            	savePlaylistState();
            	expandPlaylist();
            	getEventName();
            	getActivityTitleForAnalytics();
            	allowDefaultHandling = false;
                break;
            case R.id.share:
            	String text = "";
            	// The share text prefers the service's now-playing text when it is prepared and
            	// the text is not the no_track placeholder, adding the uri for a remote item. The
            	// next choice is this list's current row. The last fallback names the app.
            	if (audioService != null && audioService.isPrepared()) {
        			String s = audioService.getNowPlayingText();
        			if (s != null && s.length() > 0 && 
        					!s.equals(getString(R.string.no_track)))
        				text = getString(R.string.listening_to, s);
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (text.length() > 0)
							text += " ";
						text += item2.uri;
					}
            	}
            	else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = formatNowPlaying(playlist.getCurrentItem());
            	}
    			if (text.length() == 0)
    				text = getString(R.string.listening_to, AppInfo.getAppName(Audio303039.this, themeColor));
            	Intent intent = new Intent(Intent.ACTION_SEND);
        		intent.setType("text/plain");
        		intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
            	allowDefaultHandling = false;
                break;
				
    		case R.id.goto_current_track:
	        	Toast.makeText(
	        			this, 
	        			R.string.no_current_track, 
	        			Toast.LENGTH_LONG)
	        	.show();
            	allowDefaultHandling = false;
	        	break;
            // The repeat entries count as handled only when a list exists. The shuffle entries
            // leave allowDefaultHandling true, so the base class also receives them.
            case R.id.repeat_mode_off:
				if (playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.OFF, null);
	            	allowDefaultHandling = false;
				}
            	break;
            case R.id.repeat_mode_single:
				if (playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	            	allowDefaultHandling = false;
				}
            	break;
            case R.id.repeat_mode_all:
				if (playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	            	allowDefaultHandling = false;
				}
            	break;
            case R.id.shuffle_mode_off:
            	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            	break;
            case R.id.shuffle_mode_on:
            	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            	break;
    	}
    	if (allowDefaultHandling)
            return super.onOptionsItemSelected(menuItem);
        else
        	return true;
    }
    
	@Override
    protected void onPause() {
		super.onPause();
		// Leaving the screen saves the first fully visible row and the list's playback state,
		// ready for refreshPlaylistView to scroll back.
		savePlaylistState();
		retainedInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section of the info dialog (heading, divider line and text) is shown only when its
		// field is non-empty and hidden with GONE otherwise. An empty title is replaced by the
		// track_has_no_title string.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
	                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
	                    titleText.setText(trackInfoTitle);
	                else
	                    titleText.setText(getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new description text has been
						// laid out, restoring the saved offset.
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							scrollview.post(new Runnable() {
			    		        @Override
			    		        public final void run() {
			    		        	scrollview.scrollTo(0, trackInfoScrollY);
			    		        }
			    		    });
						}
					}
				}
				else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// Picks the fetch for the item. A live stream uses MetadataTask unless its uri failed
			// before. An asset uses AssetMetadataTask on a descriptor opened from the app's
			// assets. Any other item uses FileMetadataTask on its uri. Each result comes back
			// through the callback given here.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						trackInfoItem = item;
						// The listener remembers a failed uri, which makes the next request for
						// it skip the fetch.
						MetadataTask.LoadListener callback = new MetadataResultListener(this, item);
						MetadataTask task = new MetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else {
						// A stream whose uri failed before skips the network fetch and shows only
						// the item's own fields.
						showTrackInfo(item, StreamStats.empty());
					}
				}
				else {
					trackInfoItem = item;
					InfoCallback callback = new Audio303039_AlbumArtCallback(this, item);
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						trackInfoTask = task;
						try {
							String path = item.uri;
							// Asset paths are relative to the playlist folder; folder "music" and
							// uri "a.mp3" open "music/a.mp3".
							String folder = (playlist != null ? playlist.folder : null);
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
				        } catch (IOException e) {
				        	// If the asset cannot be opened, the fetch state is cleared and a
				        	// runnable is posted that shows the item's own details without
				        	// metadata.
				        	e.printStackTrace();
				        	trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new ShowTrackRunnable(this, item));
				        }
					}
					else {
						FileMetadataTask task = new FileMetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// With nothing to fetch, the progress dialog is removed and the failure reported,
				// posted so this runs after the current prepare returns.
				if (handler != null)
					handler.post(new Audio303039_NoItemRunnable(this));
			}
		}
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes before the
		// menu appears. A stored mode with no matching case checks the off entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)	{
			SubMenu submenu = item.getSubMenu();
			if( submenu != null ) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				MenuItem menuItem = submenu.findItem(
						(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) 
							? R.id.shuffle_mode_off 
							: R.id.shuffle_mode_on);
				if (menuItem != null)
					menuItem.setChecked(true);
            }
		}
		MenuItem item2 = menu.findItem(R.id.repeat_mode);
		if (item2 != null) {
			SubMenu submenu = item2.getSubMenu();
			if (submenu != null) {
				int itemId;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem menuItem = submenu.findItem(itemId);
				if (menuItem != null)
					menuItem.setChecked(true);
            }
		}
		return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE: {
                // Acts only if the first result is a grant. The pending values are cleared in
                // every case, including a denial and a request code that belongs to the base
                // class.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case PERMISSIONS_REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case PERMISSIONS_REQUEST_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
		super.onRestart();
        // For expandable lists, coming back to the screen reloads ads and checks the manager's
        // stored status. EXPANDED expands again, SAVED reloads the file with a maximum age of one
        // day, and any other status does nothing.
        if (playlistExpandable) {
        	AdHelper.refreshAds();
	        PlaylistStatus status = Audio303039_PlaylistManager.readStatus(this);
	        if (status == PlaylistStatus.EXPANDED) {
	            expandPlaylist();
	        }
	        else if (status == PlaylistStatus.SAVED) {
		    	loadPlaylist(ONE_DAY_MILLISECS);
	        }
        }
    }

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	// Marks that the instance is being kept across a configuration change; onPause sets the
    	// flag back to false.
    	retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    	// The fetched item is saved only while a fetch is running, which is exactly what onCreate
    	// uses to reopen the progress dialog.
    	if (trackInfoItem != null) {
    		outState.putParcelable("GettingTrackInfo", trackInfoItem);
    	}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view, and only while the info dialog is
		// showing.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
		// Reading the player type here means a change made on another screen takes effect each
		// time this one becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);
		// BIND_AUTO_CREATE creates AudioService if it is not running. The request flag is set
		// before binding so a second onStart before the connection arrives does not bind again.
		if (!serviceBound && !serviceBindRequested) {
        	serviceBindRequested = true;
        	Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.audio.action.START", null, this, AudioService.class);
        	intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE", 0);
        	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
        // The audio receiver listens for state, now-playing text, position, track-changed and
        // error broadcasts; its handler ignores them unless the service holds this list.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.STATE_CHANGED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.POSITION_CHANGED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.TRACK_CHANGED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303039.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303039.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303039.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303039.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
		        registerReceiver(playlistManagerReceiver, filter);
	        }
		}
		// Sets up the seek bar from the service if it is already bound; otherwise
		// onServiceConnected does it later.
		initSeekBar();
    }

	@Override
    protected void onStop() {
        super.onStop();
    	// The playlist is saved to its file unless the manager is already saving or expanding it,
    	// since an expansion saves by itself.
    	if (playlistExpandable && !Audio303039_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylistFile();
    	}
    	if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
        // Undoes onStart in the same order: unbinds the service, unregisters each receiver, and
        // nulls the cached views so the next start finds them again.
        if (serviceBound || serviceBindRequested) {
        	unbindService(playerConnection);
    		serviceBound = false;
    		serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    
    @Override
    protected void onToolbarSwatchReady(int background, int title)
	{
		// A background of -1 means there is no swatch color, and the player bar keeps its layout
		// color. The title color goes on to applyThemeColors, where -1 again means "use the
		// theme".
		if (background != -1) {
			toolbarColor = background;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(title);
	}
    
    @Override
    protected void onUserLeaveHint() {
    }
    
	/**
	 * Set when a refresh animation is requested before the refresh menu item exists. It is saved
	 * across recreation so onCreateOptionsMenu can start the animation later.
	 */
	private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * lists.
     */
    private boolean needRefreshAction;
    
	private MenuItem refreshMenuItem;
    
    /**
     * In SHUFFLE mode only the tint changes to the accent color. The other modes also reset the
     * drawable to the shuffle icon and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
	        switch (mode) {
				case SHUFFLE:
					shuffleIcon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
    }

    /**
     * Sets the mode on this screen's list and reshuffles it when shuffle is turned on. The
     * service's list gets the mode too, and is reshuffled only when its order differs from this
     * list's order, or when there is no local list. The mode is stored under PLAYLIST_MODE with a
     * synchronous commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				if (playlist != null ? !serviceList.hasSameOrder(playlist) : true)
					serviceList.shuffle();
		}
		if (recyclerView.getAdapter() != null)
			recyclerView.getAdapter().notifyDataSetChanged();
		updateShuffleIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
    }

    /**
     * ONE_TRACK uses the repeat-one icon; OFF, ALL_TRACKS and any other mode use the plain repeat
     * icon. Active modes take the accent tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
	        switch (mode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getAttrColor(Audio303039.this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;
			}			
		}
    }
    
    /**
     * Applies the mode to the service and to this list, updates the icon and stores it under
     * REPEAT_MODE, so loadRepeatMode returns it from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString("REPEAT_MODE", mode.name());
	            editor.commit();
	        }
		}
        if (message != null && message.length() > 0) {
        	showToast(message);
        }
    }
    
    /**
     * Both buttons receive okCallback and are told apart by BUTTON_POSITIVE and BUTTON_NEGATIVE.
     * Back or an outside touch goes to cancelCallback instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener okCallback,
            DialogInterface.OnCancelListener cancelCallback) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okCallback)
            .setNegativeButton(android.R.string.cancel, okCallback)
            .setOnCancelListener(cancelCallback)
            .create()
            .show();
    }
    
    private void updatePlayPauseVisibility(boolean showPause) {
		// Pause is shown only if the caller asks for it and the service holds this list. Exactly
		// one of the two buttons is visible afterwards.
		showPause = showPause && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
	        if (showPause)
	        	playButton.setVisibility(View.GONE);
	        else
	        	playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
	        if (showPause)
	        	pauseButton.setVisibility(View.VISIBLE);
	        else
	        	pauseButton.setVisibility(View.GONE);
		}
    }
    private boolean hasNewHtml(String mediaUri) {
    	// False for a null uri and for the uri whose fetch last failed, so that stream is not
    	// fetched again.
    	return mediaUri != null && !mediaUri.equals(lastBadHtml);
    }

    private boolean isCachedFileExists(String uri) {
    	// Requires a bound cache service and a non-empty uri, then checks the cached file's path
    	// on disk.
    	return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Explains the need first, then opens the system write-settings screen for this package. The
     * result comes back in onActivityResult under REQUEST_WRITE_SETTINGS, with the pending code
     * and row still stored.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener confirmCallback = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.koyal"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                confirmCallback,
                cancelCallback
        );
    }

	private void showToast(String message) {
		// Empty or null messages are skipped; the shared toast is created once and its text
		// replaced on each later call.
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}            
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds a list with this one's source,
            // so another screen's playback never changes this player bar.
            if (isPlayingCurrentPlaylist()) {
                if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.STATE_CHANGED".equals(action)) {
                	String stateName = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.STATE");
                	intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold an exact PlaybackState constant name for valueOf
                    // to succeed.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
						case Playing:
                        	initSeekBar();
                        	updatePlayPauseVisibility(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
                            break;
                        case Paused:
                        	updatePlayPauseVisibility(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            // Stopped resets the seek bar and time to zero and clears the title,
                            // unless it already shows the no_track text.
                            if (seekBar == null) {
                            	seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                            	seekBar.setProgress(0);
                            }
                        	setCurrentTime("0:00");
                        	updatePlayPauseVisibility(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && 
									!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
                            break;
                        // Preparing shows the new track's text and the pause button, and resets
                        // the position before the new track starts.
                        case Preparing:
                            if (audioService != null) {
                            	setTrackTitle(audioService.getNowPlayingText());
                            }
                        	updatePlayPauseVisibility(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
                            if (seekBar != null) {
                            	seekBar.setProgress(0);
                            }
                        	setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }
        			// Rows are redrawn after every state change so each row's play-state indicator
        			// follows the service.
        			RecyclerView.Adapter adapter = recyclerView.getAdapter();            			
        			if (adapter != null)
        				adapter.notifyDataSetChanged();
                }
                else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.POSITION_CHANGED".equals(action)) {
        			// The seek bar moves to the broadcast position and the time label follows;
        			// with no SEEK_POSITION extra, the position is 0.
        			if (seekBar != null) {
        				int pos = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.SEEK_POSITION", 0);
        				seekBar.setProgress(pos);
            			setCurrentTime(TimeFormatter.format(pos));
        			}
                }
                else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text that arrives while the service is
                    // stopped clears the title instead, unless no_track is already shown.
                    if (text == null || text.length() == 0) {
                    	text = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                    		audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && 
								!statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
                    }
                    setTrackTitle(text);
                }
                else if (!"com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.TRACK_CHANGED".equals(action)
                		&& "com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.ERROR".equals(action)) {
                	String status = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.ERROR_MESSAGE");
                	if (status != null) {
                		setTrackTitle(status);
                	}
                }
            }
        }
    }
    
	/**
	 * True when the service holds a list with the same source as this one, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
	    return  audioService != null && 
	    		playlist != null && 
                playlist.hasSameSource(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) the write-settings check always passes; from 23 on, the user must grant
        // it in system settings.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Checks in order: external storage is mounted, a list exists, the row is valid, the track is
     * not a live stream, and a ringtone also needs phone service. Once every check passes, the
     * item, folder and type go to SetRingtoneService; each failure shows its own message.
     */
    private void setAsSystemSound(int position, int ringtoneType) {
        String output = "";
        if ("mounted".equals(Environment.getExternalStorageState())) {
        	if (playlist != null) {
            	boolean itemExists = playlist.isValidIndex(position);
                boolean isStream = false;
                AudioItem item = itemExists ? playlist.getItem(position) : null;
                if (item != null) {
                	isStream = item.trackType.isLiveStream();
                	if (!isStream) {
		                if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
			                Intent intent = new Intent(Audio303039.this, SetRingtoneService.class);
			                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.AUDIO_ITEM", item);
			                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			                startService(intent);
		                }
		                else {
				            Toast.makeText(
				            		Audio303039.this, 
				            		R.string.unable_to_set_ringtone_on_wifi, 
					            	Toast.LENGTH_LONG)
					            .show();
		                }
		            }
                	else {
                		output = 
                				getString(
                						R.string.unable_to_set_live_stream,
                						getRingtoneTypeName(ringtoneType));
                	}
                }
                else {
	                output = 
	                		getString(R.string.error_could_not_get_selected_item);
                }
        	}
        	else {
            	output = getString(R.string.error_no_playlist);
        	}
        }
        else {
        	output = 
        			getString(
        					R.string.unable_to_set_no_external_storage,
        					getRingtoneTypeName(ringtoneType));
        }
        // The output stays empty when the service was started or the phone-service toast was
        // already shown, so no second toast appears.
        if (!"".equals(output)) {
            Toast.makeText(
            		this, 
            		output, 
	            	Toast.LENGTH_LONG)
	            .show();
        }
    }

    private boolean hasPhoneService() {
    	boolean hasTelephony;
	    TelephonyManager tm = (TelephonyManager)
	    		getSystemService(Context.TELEPHONY_SERVICE);
	    if (tm != null) {
			int phoneType = tm.getPhoneType();       
		    // Any phone type other than PHONE_TYPE_NONE counts as having telephony.
		    hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
	    }
	    else {
	    	// can't get telephony manager, assume has telephony
	    	hasTelephony = true;
	    }
	    return hasTelephony;
    }

    /**
     * The seek bar is enabled only when the service holds this list. Its max is the track
     * duration, in the same units as getCurrentPosition.
     */
    private void initSeekBar()	{
		// The seek bar is found again on each call, because onStop nulls it.
		seekBar = (SeekBar)	findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					// The bar's maximum is the track duration, so the seek bar's progress and the
					// service's positions share the same scale.
					seekBar.setMax(duration);
                    // The title is set from the service only while the view is not cached yet,
                    // which is the case after onStop or playTrack nulled it.
                    if (trackTitleView == null)
                    	setTrackTitle(audioService.getNowPlayingText());
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
                        seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else {
                        seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					// The duration is read again for the label, and -1 shows "0:00".
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
                    seekBar.setProgress(0);
				}
				// Only drags by the user seek the service, and only while it still holds this
				// list; programmatic progress updates are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()		{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)	{
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
			    });
				updatePlayPauseVisibility(audioService.isPlaying());
			}
			else {
				// The bar is disabled while the service is unbound or holds another list, so a
				// drag cannot seek someone else's playback.
				seekBar.setEnabled(false);
			}
		}
	}

	private void setCurrentTime(String theTimeStr) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(theTimeStr);
    }
	
	private void setTotalTime(String theTimeStr) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(theTimeStr);
    }
	
	private void setTrackTitle(String text) {
		// The text is kept in statusText even when the view is missing, so it is saved and
		// restored with the instance state.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
    }

    /**
     * Gives the display name for the three RingtoneManager types used here. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
		String output;
	    switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				output = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				output = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				output = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	    return output;
    }

    // hands the freshly loaded playlist to the service, keeping the track it is on
    private void syncServicePlaylist(Playlist newList) {
    	// Nothing happens when the service is unbound or the new list is null. When the service
    	// has no list, the new list is simply handed over.
    	if (audioService != null && newList != null) {
    		Playlist currentList = audioService.getPlaylist();
    		if (currentList != null) {
    			Playlist.checkState();
    			// The receivers assign the new list to playlist before calling here, so this
    			// compares the service's list with the new one. When they are equal, no index
    			// mapping is needed.
    			if (!currentList.isEqualTo(playlist)) {
    				// A service list from another source is left alone, and the method returns
    				// without handing the new list over.
    				if (!currentList.hasSameSource(newList)) {
    					return;
    				}
    				int index = currentList.getCurrentIndex();
    				// The old index is kept if it still points at the service's current item.
    				// Otherwise the item is looked up in the new list by value, then by uri. For
    				// example, a track at index 4 that moved to index 6 gives the new list current
    				// index 6.
    				if (index == -1 || !AudioItem.areSame(currentList.getItem(index), audioService.getCurrentItem())) {
    					AudioItem item = audioService.getCurrentItem();
    					if (item != null) {
    						index = newList.indexOf(item);
    						if (index == -1) {
    							index = newList.indexOfUri(item.uri);
    						}
    					}
    					else {
    						index = -1;
    					}
    				}
    				if (newList.isValidIndex(index)) {
    					newList.setCurrentIndex(index);
    				}
    			}
    			// The new list takes the service's playback state so its rows show the right play
    			// state.
    			newList.playbackState = audioService.getPlaybackState();
    		}
    		audioService.setPlaylist(newList);
    		audioService.startIndex = 0;
    	}
    }
	
    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces this screen's
     * list and is handed to the service. A list that fails to load is expanded from resources. An
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303039.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. Afterwards hasSameSource would compare the
                // service's list with the newly loaded one, and once syncServicePlaylist hands
                // that over the test would always pass.
                boolean isActivePlaylist =
						audioService != null && 
		                (audioService.getPlaylist() == null || 
                        	audioService.getPlaylist().hasSameSource(playlist));
            	// The stored repeat and shuffle modes override whatever the loaded list carries.
            	// After the list is shown, it is written back to its file.
            	Playlist.RepeatMode mode = loadRepeatMode();
            	Playlist.ShuffleMode shuffle = loadShuffleMode();
            	Playlist expandedList = Audio303039_PlaylistManager.getCurrentPlaylist();
		        if (expandedList != null) {
		            playlist = expandedList;
		            playlist.repeatMode = mode;
		            playlist.shuffleMode = shuffle;
		            syncServicePlaylist(playlist);
	            	refreshPlaylistView();
	    			updateShuffleIcon(loadShuffleMode());
	    			updateRepeatIcon(loadRepeatMode());
		            savePlaylistFile();
		            // When the service had no list or played this source, it is given the new
		            // instance directly, so both sides share one object.
		            if (isActivePlaylist) {
		            	audioService.setPlaylist(playlist);
		                audioService.startIndex = 0;
		            }
					// The seek bar and blinking time are refreshed because the service may have
					// been paused on this list before the reload.
					initSeekBar();
		        	if (audioService != null && isPlayingCurrentPlaylist() &&
		        			audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
		            	if (blinker != null)
		            		blinker.start();
		        	}
		        }
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A list that could not be loaded from its file is rebuilt from the resource
				// arrays.
				expandPlaylist();
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303039.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, except that no save is started here, since expandPlaylist
                // already asked the manager to save after expanding. The refresh animation is
                // stopped even when no list arrived.
                boolean isActivePlaylist =
						audioService != null && 
		                (audioService.getPlaylist() == null || 
                        	audioService.getPlaylist().hasSameSource(playlist));
            	Playlist.RepeatMode mode = loadRepeatMode();
            	Playlist.ShuffleMode shuffle = loadShuffleMode();
            	Playlist expandedList = Audio303039_PlaylistManager.getCurrentPlaylist();
		        if (expandedList != null) {
		            playlist = expandedList;
		            playlist.repeatMode = mode;
		            playlist.shuffleMode = shuffle;
		            syncServicePlaylist(playlist);
	            	refreshPlaylistView();
	    			updateShuffleIcon(loadShuffleMode());
	    			updateRepeatIcon(loadRepeatMode());
		            if (isActivePlaylist) {
		            	audioService.setPlaylist(playlist);
		                audioService.startIndex = 0;
		            }
                }
	        	stopRefreshAnimation();
            }
            else if (!"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303039.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            		&& "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303039.PlaylistManager.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.STATUS");
				if (text != null) {
	            	// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
	            	// ends the refresh animation.
	            	PlaylistStatus status = PlaylistStatus.valueOf(text);
	            	switch (status) {
						case ERROR_EXPANDING:
				        	stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
            }
        }
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if (!"com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
    
    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Stays -1 unless onCreate reads a rotation from the default display.
	 */
	private int displayRotation = -1;

	/**
	 * Creates the adapter the first time, with this activity as its click and context-menu
	 * listener, and otherwise swaps in the new list. It then scrolls to the row saved by
	 * savePlaylistState and applies the same one-time autoplay rule as onServiceConnected.
	 */
	private void refreshPlaylistView() {
	    if (recyclerView != null) {
	        RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        if (adapter == null) {
	            recyclerView.setAdapter(new AudioListAdapter(
	                    this,
	                    this,
	                    this,
	                    playlist,
	                    R.layout.audio_list_row_audio303039
	            ));
	        } else {
	            AudioListAdapter audioAdapter = (AudioListAdapter) adapter;
	            if (audioAdapter != null) {
	                audioAdapter.setPlaylist(playlist);
	            }
	        }
	        // The same per-activity store savePlaylistState writes to.
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null) {
	            // With no saved value, the list scrolls to row 0.
	            int index = prefs.getInt("listIndex", 0);
	            if (layoutManager != null) {
	                layoutManager.scrollToPosition(index);
	            }
	        }
	        if (startupRefresh && playlist != null && audioService != null) {
	            boolean isActivePlaylist = playlist.hasSameSource(audioService.getPlaylist());
	            if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
	                playTrack(0);
	            }
	            startupRefresh = false;
	        }
	    }
	}

    private void playTrack(int track) {
		if (playlist != null) {
            // The current index is moved before the service is involved, so the rows show the
            // choice even while the service is unbound.
            playlist.setCurrentIndex(track);
		}
	    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
	    // The row is read from the adapter; a missing adapter or row, or an unbound service, means
	    // nothing plays.
	    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;
		if (item != null && audioService != null) {
        	audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TRACK_INDEX", track);
	    	startService(intent);
			// Nulling the title view makes initSeekBar fetch the new now-playing text.
			trackTitleView = null;
	    	// If the service is not bound yet, the same play intent is used to bind, and
	    	// onServiceConnected sets up the seek bar once the connection arrives.
	    	if (!serviceBound) {
	    		serviceBindRequested = true;
	    		bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	    	}
	    	else {
	    		initSeekBar();
	    	}
		}
    }
    
	private void savePlaylistState() {
		if (layoutManager != null) {
			// Stores the first fully visible row. With no fully visible row, NO_POSITION is stored
			// as 0, so refreshPlaylistView scrolls to the top.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
	        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
	        if (sharedPreferences != null) {
		        SharedPreferences.Editor editor = sharedPreferences.edit();
		        if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
		        }
	        }
		}
    }
    
    private Playlist.ShuffleMode loadShuffleMode() {
        // A missing preference gives SEQUENTIAL. The fallbacks to the list, the service and then
        // SEQUENTIAL are used only when no preferences object is returned.
        Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
        	String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
    		mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
		        mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
		        mode = audioService.getShuffleMode();
			}
			else {
		        mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
    }
    
    private Playlist.RepeatMode loadRepeatMode() {
        // Mirrors loadShuffleMode: a missing preference gives OFF, and the list and service
        // fallbacks apply only without a preferences object.
        Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
        	String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
        	mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
		        mode = playlist.repeatMode;
			}
			else if (audioService != null) {
		        mode = audioService.getRepeatMode();
			}
			else {
		        mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
    }
    
	private void savePlaylistFile() {
		Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303039.PlaylistManager.action.SAVE", null, Audio303039.this, Audio303039_PlaylistManager.class);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", "Audio303039_playlist.json");
		// The list goes to the manager through its static current playlist rather than the intent,
		// and the SAVE intent carries only the file name.
		Audio303039_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Puts an expander built without resources in the manager's slot and sends the resource array
	 * ids in the intent. SAVE_AFTER_EXPANDING asks the manager to write the result to the same
	 * file. The PLAYLIST_EXPANDED or ERROR broadcast ends the animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303039.PlaylistManager.action.EXPAND", null, Audio303039.this.getApplicationContext(), Audio303039_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio303039.this); 
        expander.id = "Audio303039" + '/' + "playlist_785939_504518_303039";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio303039_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILES_RES_ID", R.array.Audio303039_track_files);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio303039_track_titles);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio303039_track_descriptions);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio303039_track_types);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", "Audio303039_playlist.json");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	// the animation is started once the refresh menu item exists
	private void startRefreshAnimation() {
        // With no menu item yet, only the pending flag is set; onCreateOptionsMenu starts the
        // animation once the item exists.
        if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        	progressPending = false;
        }
        else {
        	progressPending = true;
        }
	}

    private void stopRefreshAnimation() {
    	if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	// The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu
    	// does not start a stale animation.
    	progressPending = false;
    }
    
    private static String getEventName() {
		String prefix = "Audio";
		// Lowercasing "Audio" gives "audio_event".
		return prefix.toLowerCase() + "_event";
	}
	
    /**
     * Group ids are compared in onContextItemSelected. Ids 1 to 3 share values with
     * PERMISSIONS_REQUEST_* but are only ever compared with menu group ids.
     */
    private final static int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private final static int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private final static int CONTEXT_MENU_GROUP_SET_ALARM_SOUND = 3;
    private final static int CONTEXT_MENU_GROUP_SHARE = 4;
	private final static int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private final static int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_TO_PLAY = 11;
    private final static int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_BUTTON = 12;
    private final static int CONTEXT_MENU_GROUP_CACHE_CANCEL_BUTTON = 13;
	private final static int CONTEXT_MENU_GROUP_PLAY_TRACK = 14;
    private final static int CONTEXT_MENU_GROUP_PLAYLIST_PLAY_ITEM = 15;
	private final static int CONTEXT_MENU_GROUP_PAUSE_BUTTON = 16;
    private final static int CONTEXT_MENU_GROUP_STOP_BUTTON = 17;
    private final static int CONTEXT_MENU_GROUP_PRIORITY_BUTTON = 18;
    private final static int CONTEXT_MENU_GROUP_CACHE_DELETE_BUTTON = 19;

    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog pair; each id has its own dialog
     * instance.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * The request code passed to startActivityForResult for the write-settings screen and checked
     * in onActivityResult.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    private final static long ONE_DAY_MILLISECS = 86400000L;
    
    /**
     * Each flag enables one context-menu entry or toolbar action and is checked again when the
     * entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

	/**
	 * Sent to requestPermissions as request codes and stored in pendingRequestCode.
	 * onRequestPermissionsResult maps each code to a RingtoneManager type.
	 */
	private final static int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private final static int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    private final static int PERMISSIONS_REQUEST_SET_ALARM = 3;
}
