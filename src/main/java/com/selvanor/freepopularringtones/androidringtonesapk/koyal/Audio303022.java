/*
 * Runs one audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle, repeat and seek controls, driven by a bound AudioService, plus an AudioCacheService
 * (when connected) for downloads and a SetRingtoneService that turns a track into a ringtone,
 * notification or alarm sound. The playlist is either built at once from resource arrays or loaded
 * and expanded by Audio303022_PlaylistManager, whose broadcasts hand the result back to be applied
 * to the playback service and the list. onStart binds the playback service and registers the
 * broadcast receivers, and onStop undoes both and saves the playlist, so service broadcasts reach
 * the screen only between those two calls. Shuffle and repeat modes are kept in SharedPreferences
 * and pushed to both the activity's and the service's playlist. Setting a sound walks a permission
 * chain: write-settings first, then external storage, then the ringtone service.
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
import android.widget.AdapterView;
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
 * An activity that shows the track list of an audio playlist together with
 * playback controls for the audio service.
 */
public class Audio303022 extends AndromoActivity implements
		View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {

	// Dialog ids
	private static final int TRACK_INFO_REQUEST = 2;
	/**
	 * Ids for showDialog and removeDialog; onCreateDialog builds the dialog for each id once, and
	 * onPrepareDialog refills it on every show. For the loading id, onPrepareDialog is also where
	 * the metadata fetch actually starts.
	 */
	private static final int TRACK_INFO_LOADING_REQUEST = 3;

	// Permission request codes, one per ringtone type
	private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
	/**
	 * Request codes sent with requestPermissions and with the pending-flow fields;
	 * onRequestPermissionsResult and requestStoragePermission map 1, 2 and 3 to
	 * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
	 */
	private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_ALARM = 3;

	// Activity request codes
	private static final int WRITE_SETTINGS_REQUEST = 50;

	// Context menu groups
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	/**
	 * Group ids that select the action in onContextItemSelected. onCreateItemContextMenu in this
	 * class adds only the track info, ringtone, notification, alarm and share groups; the
	 * download, playback and delete groups are handled when a menu item with those group ids is
	 * selected.
	 */
	private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_SET_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STARTER = 14;
	private static final int CONTEXT_MENU_OPEN_PLAYER = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE_FILE = 19;

	// Run-time state
	private static boolean firstRun = true;
	/**
	 * Resource id of the app name, used for the share text when an item gives no description; -1
	 * means it has not been looked up yet, and onCreate fills it in once.
	 */
	int defaultTextId = -1;

	/**
	 * -1 in both fields means no permission flow is pending. pendingTrackIndex holds a track
	 * index.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Both fields are reset to -1 on every exit of the permission flow: denial, dialog cancel, a
	 * failed write-settings check, or after the sound has been set.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Toolbar swatch colour from onToolbarSwatchReady, reused as the background of the music
	 * controls bar.
	 */
	private int toolbarColor;

	/**
	 * One Toast is created lazily and reused by showToast, so quick successive mode changes
	 * replace the text on screen instead of queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType audioPreference = PlayerType.STREAM;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Mirror of the text last written by setTrackTitle; it survives recreation through the
	 * instance state, and it is compared with the no_track string to decide whether a stopped
	 * player should blank the title.
	 */
	private String statusText;

	// Service-bound fields
	private AudioService audioService;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * bindRequested is set as soon as bindService is called, serviceBound only when the connection
	 * arrives; onStart skips binding while either is set, and onStop unbinds when either is set,
	 * so a bind still in flight is also undone.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioCacheService cacheService;
	/**
	 * Set by cacheConnection; cacheService itself is what the code checks before calling into the
	 * cache.
	 */
	private boolean cacheBound;

	// Playlist-related fields
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheCallback cacheState;

	// Views
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView trackTitleView;

	// Colors
	private int primaryColor = -536870913;
	/**
	 * primaryColor tints the active controls and secondaryColor the inactive shuffle and repeat
	 * indicators; applyThemeColors replaces both in onCreate and again when the toolbar swatch is
	 * ready.
	 */
	private int secondaryColor = -536870913;

	// Options
	private boolean allowRingtoneMenu = true;
	private boolean allowNotificationMenu = true;
	private boolean allowAlarmMenu = true;
	private boolean allowShareMenu = true;
	/**
	 * Flags that gate the ringtone, notification, alarm and share context entries and whether the
	 * share menu item is shown as an action.
	 */
	private boolean showShareAction = true;

	// Animation properties
	private boolean blinkOn = false;
	/**
	 * Each blinker tick flips currentTimeView between visible and invisible, so a paused track
	 * shows a flashing time; blinkOn holds the state the next tick will apply, and nothing toggles
	 * while the view has not been looked up yet.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Created on the thread that builds the activity, so runnables posted from metadata callbacks
	 * run on the UI thread where dialogs may be shown.
	 */
	private final Handler handler = new Handler();

	// Lifecycle-related fields
	private static ParentChecker themeChecker = new ParentChecker();
	private boolean needsPlaylistLoad;
	private boolean playlistExpandable;
	/**
	 * Rotation of the default display at creation; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	private boolean needRefresh;
	/**
	 * Records that the refresh progress should show but the menu item did not exist yet;
	 * onCreateOptionsMenu expands it once the item is found, and the flag survives recreation
	 * through the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Kept only while needRefresh holds; null otherwise, which makes showRefreshItem fall back to
	 * setting startProgressWhenReady.
	 */
	private MenuItem refreshItem;

	// State saved between transitions
	volatile String lastBadHtml;

	// Asynchronous tasks
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * The fetch currently feeding the info dialog; it is cancelled when the loading dialog is
	 * cancelled or the activity is destroyed, and cleared by showTrackInfo and clearTrackInfo when
	 * the fetch ends.
	 */
	TrackInfoTask metadataTask;

	// Track info dialog fields
	private View trackInfoView;
	/**
	 * True while the info dialog is on screen; OK and cancel clear it, and onCreate reads the
	 * saved value to force a fresh playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog: read from the view in onSaveInstanceState, restored in
	 * onCreate, applied after layout in onPrepareDialog and reset to 0 for each newly fetched
	 * track.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is parcelled into the instance state so a rotation
	 * during the fetch restarts it, and it is cleared when the fetch ends or is cancelled.
	 */
	AudioItem pendingItem;

	/**
	 * Polls the service once a second while it plays: the seek bar and time label follow
	 * getCurrentPosition, a position of -1 shows 0:00, and the chain stops by itself when
	 * isPlaying turns false or when seekBar is null; updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Posting through the seek bar's View.postDelayed keeps the callback on
						// the UI thread.
						seekBar.postDelayed(Audio303022.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Service connections

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName comp, IBinder binder) {
			// The binder from AudioService is expected to be a ServiceBinder that holds a
			// reference to the service.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			updateSeekBar();
			// A service that was already paused when the screen opened gets the blinking time at
			// once, the same as a live pause broadcast would.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				// If the service's playlist matches the activity's playlist,
				// retain that playlist object
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					if (playlist.hasSameSource(svcPlaylist)) {
						// Adopting the service's own object keeps the current index and shuffle
						// order the service is using, and the adapter is switched so the list
						// shows that same object.
						playlist = svcPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				} else {
					// The service has no playlist or an empty one, so the activity's list becomes
					// the service's.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// needsPlaylistLoad is set only on a fresh create, so the first track starts at most
				// once per launch and not after rotation, and only when the service is idle or
				// paused on another playlist. It is cleared here so refreshPlaylistView won't start
				// it again.
				if (needsPlaylistLoad) {
					boolean playlistIsActive = playlist
							.hasSameSource(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlistIsActive)) {
						playTrack(0);
					}
					needsPlaylistLoad = false;
				}
			}

			// Indicators read the persisted modes, so they are correct even when no playlist
			// reached the service.
			updateIndicators();
		}

		// called when the connection with the service is disconnected
		// unexpectedly
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService still points to the old service object.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName comp, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// Selects the cache file used by this activity's playlist.
			cacheService.switchCache("Audio303022_cache.dat");
		}

		// called when the connection with the service is disconnected
		// unexpectedly
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheState = null;
		}
	};

	// Protected and public methods

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio303022_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Handles the return from the system write-settings screen. The result code is ignored and the
	 * permission is checked again; when it is now granted and a request is pending, the flow
	 * continues to the storage permission, otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control bar buttons. Play hands the activity's playlist to the service and
	 * starts it at the playlist's current index, or at 0 when there is no playlist; pause and stop
	 * are sent as service intents, and each of these needs a connected service.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra(
							"com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE",
							0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			case R.id.prev:
				// When the service is playing this playlist, previous and next are service
				// commands; otherwise only the local current index moves and the list is redrawn
				// so the highlighted row changes without starting playback.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The item id carries the track index and the group id the action, as added in
	 * onCreateItemContextMenu. An INVALID_POSITION id and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		int index = item.getItemId();
		// INVALID_POSITION is -1, so a real track index is 0 or more.
		if (index != AdapterView.INVALID_POSITION) {
			switch (item.getGroupId()) {
			case CONTEXT_MENU_SET_RINGTONE:
				if (allowRingtoneMenu) {
					// With settings writable the flow goes straight to the storage permission;
					// otherwise the user is asked for write-settings first and onActivityResult
					// resumes from the stored pending code and index. The inner break keeps the
					// two requests from both running.
					if (canWriteSettings()) {
						requestStoragePermission(PERMISSIONS_REQUEST_RINGTONE, index);
						break;
					}
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, index);
				}
				break;
			case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
				if (allowNotificationMenu) {
					if (canWriteSettings()) {
						requestStoragePermission(PERMISSIONS_REQUEST_NOTIFICATION, index);
						break;
					}
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION, index);
				}
				break;
			case CONTEXT_MENU_SET_ALARM:
				if (allowAlarmMenu) {
					if (canWriteSettings()) {
						requestStoragePermission(PERMISSIONS_REQUEST_ALARM, index);
						break;
					}
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM, index);
				}
				break;
			case CONTEXT_MENU_SHARE:
				if (allowShareMenu) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							// Falls back to the app-name text when the description comes back
							// empty.
							String text = describeItem(item2);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										AppInfo.getAppName(this, defaultTextId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						item2.trackType.isLiveStream();
						// Show a progress dialog while the metadata task runs
						pendingItem = item2;
						showDialog(TRACK_INFO_LOADING_REQUEST);
					}
				}
				break;
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					// Only remote, non-live items can be downloaded. A connected cache service is
					// called directly; otherwise a DOWNLOAD intent starts the service with the URI
					// and the autoplay flag set to true.
					if (item2 != null && item2.isRemote()
							&& !item2.trackType.isLiveStream()) {
						if (cacheService != null) {
							cacheService.requestDownload(item2.uri, false, true);
						} else {
							Intent intent = new Intent(
									"com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI",
									item2.uri);
							intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUTOPLAY",
									true);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case CONTEXT_MENU_DOWNLOAD_ONLY:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null && item2.isRemote()
							&& !item2.trackType.isLiveStream()) {
						if (cacheService != null) {
							cacheService.requestDownload(item2.uri, false, false);
							// The break skips the intent path once the connected cache service has
							// taken the request.
							break;
						}
						Intent intent = new Intent(
								"com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI",
								item2.uri);
						intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUTOPLAY",
								false);
						startService(intent);
					}
				}
				break;
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				// Cancelling needs a connected cache service; without one the selection does
				// nothing.
				if (playlist != null && cacheService != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						cacheService.cancelDownload(item2.uri);
					}
				}
				break;
			case CONTEXT_MENU_STARTER:
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_OPEN_PLAYER:
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_PAUSE:
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing; for any other row they do nothing.
				if (audioService != null && playlist != null
						&& playlist.hasSameSource(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
				break;
			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null
						&& playlist.hasSameSource(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				break;
			case CONTEXT_MENU_REWIND:
				if (audioService != null && playlist != null) {
					boolean refresh;
					// For the current track the service seeks to 0 and the cache priority is
					// reset; for other rows only the priority is reset, and only when the cache
					// service is connected. refresh stays false when nothing changed, so the list
					// is not redrawn.
					if (playlist.hasSameSource(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPriority(playlist.getUri(index), 0);
						}
						refresh = true;
					} else if (cacheService != null) {
						cacheService.setPriority(playlist.getUri(index), 0);
						refresh = true;
					} else {
						refresh = false;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_MENU_DELETE_FILE:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(item2.uri);
							// The break skips the DELETE intent once the connected cache service
							// has deleted the file.
							break;
						}
						Intent intent = new Intent(
								"com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI",
								item2.uri);
						startService(intent);
					}
				}
				break;
			default:
				// Unknown groups return the superclass result directly, skipping result = true
				// below.
				return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Builds the controls and list, restores saved state, then chooses how the playlist arrives:
	 * loaded or expanded through the manager service, built at once from resources, or left to a
	 * load already running. Playback itself starts later, once both the playlist and the service
	 * connection exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio303022_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID makes the inflated root keep the id from its own layout, which
			// onToolbarSwatchReady later looks up as music_controls.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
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

		// The layout must contain the recycler view; the code dereferences it without a null check
		// here and in many handlers.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTextId == -1) {
			defaultTextId = AppInfo.getAppNameId(this);
		}

		boolean shownTrackInfo = false;
		// Every key read here must match the key written in onSaveInstanceState, including the
		// spelling "LastBad7Html".
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// True when the info dialog was open or its fetch was still pending, which makes the
			// load below pass a max age of 0 instead of 86400000.
			shownTrackInfo = showingTrackInfo || pendingItem != null;
			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh launch autostarts playback, so rotation does not restart the first track.
		needsPlaylistLoad = savedInstanceState == null;

		// When no load or expansion is running, the screen decides itself between a manager-loaded
		// playlist and a static one built from resource arrays.
		if (!Audio303022_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio303022_track_types, R.array.Audio303022_track_files);
			if (playlistExpandable) {
				// Load the playlist using a PlaylistManager service
				needRefresh = true;
				// The cached playlist file is accepted if it is less than 24
				// hours old, unless track info is being shown
				long maxAge = showingTrackInfo || shownTrackInfo ? 0L
						: 86400000L;
				loadPlaylist(maxAge);
			} else {
				// Statically create the playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The static playlist takes its files, titles, descriptions and types from
				// resource arrays and its modes from the stored preferences; refreshPlaylistView
				// then attaches the adapter.
				expander.id = "Audio303022/playlist_785939_504518_303022";
				expander = expander.withResources(this, R.array.Audio303022_track_files, R.array.Audio303022_track_titles, R.array.Audio303022_track_descriptions, R.array.Audio303022_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// This activity restarted in the middle of loading or expanding
			// a playlist
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio303022_track_types, R.array.Audio303022_track_files);
				// The running load will report through the broadcast receiver registered in
				// onStart; the refresh progress is shown only while the manager is expanding.
				needRefresh = playlistExpandable;
			}
			if (Audio303022_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Advertisement
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		// Check the orientation and save it in displayRotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the colours from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
		case TRACK_INFO_REQUEST:
			// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
			// reach its child views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			result = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case TRACK_INFO_LOADING_REQUEST: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			result = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// A cancel only stops the fetch, clears pendingItem and removes the dialog when a task
			// is actually running.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(TRACK_INFO_LOADING_REQUEST);
					}
				}
			});
			break;
		}
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	/**
	 * Inflates the options menu. Share becomes an always-shown action or is removed; the refresh
	 * item is kept only when the playlist can be refreshed, and a progress display requested
	 * before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Stops any running metadata fetch and the blinking timer and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinker.stop();
	}

	/**
	 * Dispatches the options menu. Repeat items need a playlist; refresh saves the list position
	 * and reexpands the playlist through the manager; stop is sent to the service when one is
	 * connected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share:
			String text = "";
			if (audioService != null && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, trackTitle);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeItem(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						AppInfo.getAppName(this, defaultTextId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// handled stays false, so the superclass also receives the shuffle item.
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Persists the scroll position and playlist state on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Fills the info dialog each time it is shown, and for the loading dialog starts the fetch
	 * that fills it later. Artist, album, year, stream status and description each toggle their
	 * heading, separator line and text together, shown only when the value is non-empty; an empty
	 * title shows track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_REQUEST) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingView = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descHeadingView != null) {
						descHeadingView.setVisibility(View.VISIBLE);
					}
					if (descView != null) {
						descView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView scrollView2 = scrollView;
							// Posted so the saved offset is applied after the dialog's views have
							// been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView2.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descHeadingView != null) {
						descHeadingView.setVisibility(View.GONE);
					}
					if (descView != null) {
						descView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == TRACK_INFO_LOADING_REQUEST) {
			final AudioItem trackItem = pendingItem;
			if (trackItem != null) {
				// A live stream is queried for its status by URI, unless hasNewStatus reports that
				// the URI equals lastBadHtml; in that case the dialog opens at once with empty
				// stats.
				if (trackItem.trackType.isLiveStream()) {
					if (hasNewStatus(trackItem.uri)) {
						pendingItem = trackItem;
						MetadataTask.LoadListener streamListener = new Audio303022_MetadataCallback(this, trackItem);
						MetadataTask task = new MetadataTask(streamListener);
						metadataTask = task;
						task.execute(new String[] {trackItem.uri});
					} else {
						showTrackInfo(trackItem, StreamStats.empty());
					}
				} else {
					pendingItem = trackItem;
					InfoCallback fileListener = new Audio303022_AlbumArtCallback(this, trackItem);
					if (trackItem.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(fileListener);
						metadataTask = task;
						try {
							String uri = trackItem.uri;
							String folder = (playlist != null ? playlist.folder : null);
							// Assets are looked up under the playlist folder when one is set:
							// folder "tones" and URI "a.mp3" give "tones/a.mp3", while a null or
							// empty folder uses "a.mp3" as is.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio303022_ErrorRunnable(this, trackItem));
							}
						}
					} else {
						FileMetadataTask task = new FileMetadataTask(fileListener);
						metadataTask = task;
						task.execute(new String[] {trackItem.uri});
					}
				}
			} else if (handler != null) {
				// With no pending item there is nothing to fetch, so the loading dialog is
				// removed and the failure is reported.
				handler.post(new Audio303022_NoItemRunnable(this));
			}
		}
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged, and the accent colour goes on to
	 * applyThemeColors, where -1 again means the toolbar theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes; an unknown repeat
	 * mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem groupItem = menu.findItem(R.id.shuffle_mode);
		if (groupItem != null) {
			SubMenu groupMenu = groupItem.getSubMenu();
			if (groupMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleMenuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem itemToCheck = groupMenu.findItem(shuffleMenuId);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		groupItem = menu.findItem(R.id.repeat_mode);
		if (groupItem != null) {
			SubMenu groupMenu = groupItem.getSubMenu();
			if (groupMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatMenuId;
				switch (repeatMode) {
				case OFF:
					repeatMenuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatMenuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatMenuId = R.id.repeat_mode_all;
					break;
				default:
					repeatMenuId = R.id.repeat_mode_off;
					break;
				}
				MenuItem itemToCheck = groupMenu.findItem(repeatMenuId);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes the storage permission step. An empty grant array, as when the request is
	 * interrupted, counts as a denial; a grant sets the sound for the stored track index. The
	 * pending fields are cleared for every request code, including ones passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case PERMISSIONS_REQUEST_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSIONS_REQUEST_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSIONS_REQUEST_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only manager-backed playlists are refreshed on restart: an EXPANDED status reexpands, and a
	 * SAVED status reloads the saved file if it is under 86400000 ms old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refreshAds();
			// Determine whether playlist is saved or needs to be expanded
			PlaylistStatus status = Audio303022_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The info dialog's scroll offset is taken from the live
	 * view only while the dialog is showing; otherwise the last stored value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service, registers the three receivers, then syncs the seek bar. Each
	 * receiver is created only when its field is null, so a second onStart before onStop does not
	 * register it twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		audioPreference = PodcastPreferences.getPlayerType(this);
		// bindRequested prevents a second bindService call while the first connection is still on
		// its way.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.audio.action.START",
					null, this, AudioService.class);
			// Player type 0 matches the value the play button sends.
			intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Register a broadcast receiver for playback messages
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.STATE_CHANGED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.POSITION_CHANGED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.TRACK_CHANGED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303022.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303022.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303022.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Persists the playlist unless the manager is already saving or expanding, cancels the cache
	 * task, unbinds, unregisters the receivers, and forgets cached views so later calls look them
	 * up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Store the current playlist in a file
		if (playlistExpandable && !Audio303022_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		// Cancel cache update task, if active
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear references
		trackTitleView = null;
		// updateSeekBar and resetSeekBar look the seek bar up again after this.
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Callbacks and listeners

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Reacts to playback broadcasts only while the service is playing this screen's playlist;
		 * broadcasts about another playlist are ignored. STATE_CHANGED also redraws the list so
		 * the row state follows the service.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.STATE");
					intent.getIntExtra(
							"com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Playing:
						onPlaybackStateChanged(AudioService.PlaybackState.Playing);
						break;
					case Preparing:
						onPlaybackStateChanged(AudioService.PlaybackState.Preparing);
						break;
					case Paused:
						onPlaybackStateChanged(AudioService.PlaybackState.Paused);
						break;
					case Stopped:
						onPlaybackStateChanged(AudioService.PlaybackState.Stopped);
						break;
					default:
						break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra(
								"com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String trackText = intent.getStringExtra(
							"com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.NOW_PLAYING_TEXT");
					if (trackText == null || trackText.length() == 0) {
						trackText = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						trackText = "";
					}
					setTrackTitle(trackText);
				} else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra(
							"com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}

	}

	/**
	 * Applies the manager's results: LOADED and EXPANDED take the manager's current playlist with
	 * the stored modes and push it to the service and the list, NOT_LOADED falls back to
	 * expanding, and an ERROR with status ERROR_EXPANDING stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303022.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before playlist is replaced, so it compares the service against the
				// previous playlist: the service receives the new one only if it had none or was
				// on the same source.
				boolean audioServiceCanUsePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().hasSameSource(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loaded = Audio303022_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					applyToService(playlist);
					refreshPlaylistView();
					updateIndicators();
					// A freshly loaded playlist is saved back to the file; expansion instead
					// relies on the SAVE_AFTER_EXPANDING extra set in expandPlaylist.
					savePlaylistToFile();

					if (audioServiceCanUsePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303022.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean audioServiceCanUsePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().hasSameSource(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loaded = Audio303022_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					applyToService(playlist);
					refreshPlaylistView();
					updateIndicators();
					if (audioServiceCanUsePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshItem();
			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303022.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra(
						"com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshItem();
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
			intent.getAction();
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Reconciles the cache's records with the playlist and the service off the UI thread, and
	 * returns whether any record changed so onPostExecute can redraw the list. The activity field
	 * must be set before execute, since every access goes through it.
	 */
	final class CacheUpdateTask extends AsyncTask {

		Audio303022 activity;

		@Override
		protected final Object doInBackground(Object[] arguments) {
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				// An entry marked downloaded is reset unless autostop holds and the file exists:
				// with autostop false every downloaded mark is reset, and with autostop true only
				// marks whose file is missing are reset.
				boolean autostop = AudioPreferences.isCachingEnabled();
				boolean download = AudioPreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlayingCurrentPlaylist = activity.playlist
							.hasSameSource(activity.audioService.getPlaylist());

					// Keep track of the current track, if any
					AudioItem current = isPlayingCurrentPlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					// When another playlist is playing, current is a placeholder item, so the
					// service's playback state is not copied onto any row.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(current);
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded
										&& !(autostop && activity.hasCachedFile(uri))) {
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}

								// Check if a currently queued download needs to
								// be started
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued remote non-live entries get their
								// download started; otherwise a PLAYING or STREAMING entry that is
								// not the service's current track is set to STOPPED.
								if (download && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.trackType.isLiveStream()) {
										activity.cacheService.requestDownload(item.uri,
												false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isPlayingCurrentPlaylist || !isCurrent)) {
									activity.cacheService.setStatus(uri,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item always takes the playback
							// state of the service
							if (isPlayingCurrentPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri,
												CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(uri,
												CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no service connected, only the downloaded marks are reconciled.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.contains(uri)
									&& activity.cacheService.getItem(uri).downloaded
									&& !(autostop && activity.hasCachedFile(uri))) {
								activity.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task or an unchanged cache leaves the list as it is.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Maps a service state to the controls: Playing syncs the seek bar and shows pause; Preparing
	 * shows the new title and resets the bar to 0:00; Paused shows play and blinks the time;
	 * Stopped resets the bar and blanks a real track title.
	 */
	private void onPlaybackStateChanged(AudioService.PlaybackState playbackState) {
		switch (playbackState) {
		case Playing:
			updateSeekBar();
			updatePlayPauseButtons(true);
			stopBlinking();
			break;
		case Preparing:
			if (audioService != null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			updatePlayPauseButtons(true);
			stopBlinking();
			if (seekBar != null) {
				seekBar.setProgress(0);
			}
			setCurrentTime("0:00");
			break;
		case Paused:
			updatePlayPauseButtons(false);
			startBlinking();
			break;
		case Stopped:
			resetSeekBar();
			updatePlayPauseButtons(false);
			stopBlinking();
			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
				setTrackTitle("");
			}
			break;
		default:
			break;
		}
	}

	// Other methods

	private static String getAnalyticsEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// The time is forced visible so a stop mid-blink cannot leave it hidden; nothing happens
		// before currentTimeView has been looked up.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * True only with a connected cache service, a non-empty URI and a file at the cache path for
	 * it.
	 */
	private boolean hasCachedFile(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	private void updatePlayPauseButtons(boolean showPause) {
		// Pause is shown only while this screen's playlist is the one playing; for any other
		// playlist the play button stays visible.
		showPause = showPause && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Picks the active colour from the argument, or from the toolbar theme's primary text colour
	 * when the argument is -1, and derives the inactive colour from it with the theme. Play,
	 * pause, previous, next, title and times get the active colour; shuffle and repeat get the
	 * inactive one until their indicators are updated.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Seeds the manager with an empty playlist that carries only the id, load mode and modes, then
	 * asks it to expand the resource arrays into that playlist and save the result as the JSON
	 * file. The result returns as a PLAYLIST_EXPANDED broadcast, and refresh progress shows until
	 * then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303022.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio303022_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio303022/playlist_785939_504518_303022";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio303022_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio303022_track_files);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio303022_track_titles);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio303022_track_descriptions);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio303022_track_types);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME",
				"Audio303022_playlist.json");
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * True for a non-null string that differs from lastBadHtml.
	 */
	private boolean hasNewStatus(String status) {
		return status != null && !status.equals(lastBadHtml);
	}

	/**
	 * Reads the repeat mode stored by setRepeatMode, defaulting to OFF. valueOf never returns
	 * null, so the playlist, service and OFF fallbacks run only when getSharedPreferences returns
	 * null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for the stored shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Pushes the mode to the service and the local playlist, updates the indicator, persists it
	 * synchronously with commit, and shows a toast only for a non-empty message, so menu
	 * selections, which pass null, stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = this.getSharedPreferences(
				"com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the mode on both playlists. The local list is shuffled whenever SHUFFLE is chosen; the
	 * service's list is shuffled only when the activity has no playlist or hasSameOrder reports a
	 * different order, so an object shared by both is not reshuffled by the second check after the
	 * first shuffle.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true)) {
				svcPlaylist.shuffle();
			}
		}
		if (recyclerView.getAdapter() != null) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = this.getSharedPreferences(
				"com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist no older than the given age; the outcome
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303022.PlaylistManager.action.LOAD",
				null, this, Audio303022_PlaylistManager.class);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME",
				"Audio303022_playlist.json");
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Moves the current index, then starts the service on the adapter's item at that index.
	 * Nothing plays when the adapter, the item or the service is missing, though the index still
	 * moves; without a binding the same intent also binds the service.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TRACK_INDEX", index);
			startService(intent);

			// Clear the existing views' references
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, and the playlist's
	 * playback state and current index in the activity's private preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the saved
	 * row. The autostart check here and the one in onServiceConnected cover either arrival order
	 * of playlist and service, and whichever runs with both present clears needsPlaylistLoad.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio303022));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (needsPlaylistLoad && playlist != null && audioService != null) {
				boolean playlistIsActive = playlist
						.hasSameSource(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistIsActive)) {
					playTrack(0);
				}
				needsPlaylistLoad = false;
			}
		}
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise records the request for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears any deferred request, so a later menu creation does not start the progress.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The manager saves its own current playlist, so it is set before the SAVE intent goes out.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303022.PlaylistManager.action.SAVE",
				null, this, Audio303022_PlaylistManager.class);
		intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME",
				"Audio303022_playlist.json");
		Audio303022_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Utility methods

	private void setTrackTitle(String text) {
		// Records the text in statusText even when the title view cannot be found.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * OFF draws the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
	 * active colour, and ALL_TRACKS the plain icon in the active colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(
						ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				view.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * SHUFFLE only recolours the existing icon; the other modes reset the icon and use the
	 * inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			switch (shuffleMode) {
			case SHUFFLE:
				view.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * True when a service is connected and the screen's playlist has the same source as the
	 * service's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.hasSameSource(audioService.getPlaylist());
	}

	/**
	 * Builds share text for an item: the title plus an artist, album and year suffix where
	 * present, plus the URI for a remote item, all wrapped in listening_to. Title "Song", artist
	 * "Ann" and album "Best" give "Song (Ann, Best)"; with no title the URI alone is used.
	 */
	private String describeItem(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				result = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					result += " (";
					if (hasArtist) {
						result += artist;
						if (hasAlbum) {
							result += ", " + album;
						}
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasAlbum) {
						result += album;
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasYear) {
						result += year;
					}
					result += ")";
				}
				if (item.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					result = item.uri;
				}
			}
		}
		result = getString(R.string.listening_to, result);
		return result;
	}

	/**
	 * Hands a new playlist to the service while keeping the service's current track. A service
	 * playlist that differs from the activity's and has another source is left untouched.
	 * Otherwise the track index is the service's own index when that row matches the service's
	 * current item, or else a search of the new list by item and then by URI; a valid result
	 * becomes the new list's current index.
	 */
	private void applyToService(Playlist toPlaylist) {
		if (audioService != null && toPlaylist != null) {
			// If the service's playlist matches the activity's playlist,
			// retain that playlist object
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.checkState();
				if (!svcPlaylist.isEqualTo(playlist)) {
					if (!svcPlaylist.hasSameSource(toPlaylist)) {
						// Ignore playlist update
						return;
					}
					int index = svcPlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(svcPlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = toPlaylist.indexOf(current);
							if (index == -1) {
								index = toPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (toPlaylist.isValidIndex(index)) {
						// Preserve current track position
						toPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state so the rows show the right
				// state.
				toPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(toPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Validates and starts a SetRingtoneService request. External storage must be mounted and the
	 * index must point at a non-live item; the ringtone type also needs telephony, while
	 * notification and alarm sounds do not. Each failure shows a toast naming the sound type.
	 */
	private void setRingtoneFromItem(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra(
									"com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String result;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
	}

	/**
	 * Below API 23 the write-settings permission is granted at install time, so the check passes.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) :
				true;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
	 * absent.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE));
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stores the request code and the track index before any prompt, because the answer comes back
	 * later in onRequestPermissionsResult or a dialog callback. Despite its name,
	 * pendingTrackIndex receives the track index here, and the result handler passes it back as
	 * the index to setRingtoneFromItem.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// With the permission already held, the sound is set at once and the pending fields are
		// cleared. Otherwise a rationale dialog comes first when the system asks for one, or the
		// request goes straight out, and the answer arrives in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener yesNoCallback = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The stored pendingRequestCode is read at click time, so it must not
							// change while the dialog is open.
							ActivityCompat.requestPermissions(Audio303022.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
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
						message,
						yesNoCallback,
						cancelCallback);
			} else {
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			switch (requestCode) {
			case PERMISSIONS_REQUEST_RINGTONE:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSIONS_REQUEST_NOTIFICATION:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSIONS_REQUEST_ALARM:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the user to grant write-settings in the system screen for this package; the return
	 * lands in onActivityResult under WRITE_SETTINGS_REQUEST, which resumes the flow from the
	 * stored fields.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener yesNoCallback = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog,
					int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.koyal"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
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
		showConfirmDialog(message,
				yesNoCallback, cancelCallback);
	}

	/**
	 * Both buttons share one listener that tells them apart by the which argument; dismissing with
	 * back goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoCallback,
			DialogInterface.OnCancelListener cancelCallback) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesNoCallback)
				.setNegativeButton(android.R.string.cancel, yesNoCallback).setOnCancelListener(cancelCallback).create().show();
	}

	/**
	 * Looks up the seek bar on every call. It is enabled only while the service plays this
	 * playlist: max becomes the duration, progress and times come from the service, -1 values show
	 * 0:00, and the one-second updater starts while playing. An unprepared service leaves the bar
	 * at 0.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// User drags seek the service only for this playlist; the time label
						// follows the drag in every case.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				// Keeps play and pause in step with the service every time the bar is synced.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Fills the dialog fields from an item and optional stream stats. With stats, the title gains
	 * two line breaks and the stream's song title, and the stream status text lists online or
	 * offline followed by current and unique, peak and maximum listeners and bitrate, one per
	 * line. Without stats, only the item title and description are used; artist, album and year
	 * are blanked in both cases.
	 */
	private void setTrackInfo(AudioItem item, StreamStats stats) {
		if (stats != null && stats != StreamStats.empty()) {
			String newline = System.getProperty("line.separator");
			if (stats.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = (stats.streamStatus != 0 ? getString(
					R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
					+ newline
					+ getString(R.string.metadata_current_listeners,
							Integer.valueOf(stats.currentListeners),
							Integer.valueOf(stats.uniqueListeners))
					+ newline
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))
					+ newline + getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))
					+ newline + getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once, then on the UI thread swaps the loading dialog for the info
	 * dialog scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final StreamStats stats) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_LOADING_REQUEST);
					setTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_REQUEST);
					hasNewStatus(item.uri);
				}
			});
		}
	}

	/**
	 * Called by the tag callback and the fallback runnable before they fill the fields: the fetch
	 * is over, and no field from the previously shown track survives.
	 */
	void clearTrackInfo() {
		metadataTask = null;
		pendingItem = null;
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
	}

	/**
	 * Called once the fields are set: the info dialog opens scrolled to the top, and
	 * onPrepareDialog copies the fields into its views.
	 */
	void updateTrackLabels() {
		trackInfoScrollY = 0;
	}

	/**
	 * Called before the info dialog is shown; it needs nothing more here.
	 */
	void resetTrackViews() {
	}

	/**
	 * Empty or null messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// ContextMenuListener methods

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int i) {
		// Builds the row menu with the index as every item's id. Track info is offered only when
		// the row has an item, and the ringtone entry only on devices with telephony.
		if (playlist != null && playlist.isValidIndex(i)) {
			AudioItem item = playlist.getItem(i);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, i, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (allowRingtoneMenu && hasTelephony()) {
				menu.add(CONTEXT_MENU_SET_RINGTONE, i, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (allowNotificationMenu) {
				menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, i, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmMenu) {
				menu.add(CONTEXT_MENU_SET_ALARM, i, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShareMenu) {
				menu.add(CONTEXT_MENU_SHARE, i, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// AudioListAdapter.ItemClickListener methods

	@Override
	public final void onItemClick(int i) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (i >= 0) {
			playTrack(i);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

}
