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
 * The activity is its own click listener for the control bar buttons (wired in onCreate), and
 * refreshList hands it to AudioListAdapter as the item-click and context-menu listener, so row
 * taps arrive in onItemClick and row menus in onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio303041 extends AndromoActivity implements
        View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * File name the playlist manager uses for loading, saving and expanding this screen's
     * playlist; loadPlaylist, savePlaylistOnExit and expandPlaylist all pass the same value, so
     * they read and write one file.
     */
    private final static String PLAYLIST_FILENAME = "Audio303041_playlist.json";
    /**
     * Cache file name handed to AudioCacheService.switchCache as soon as the cache service
     * connects.
     */
    private final static String CACHE_FILENAME = "Audio303041_cache.dat";
    /**
     * Used as the expander id both in expandPlaylist and in the direct build in onCreate, so a
     * playlist has the same id whichever path produced it.
     */
    private final static String PLAYLIST_KEY = "Audio303041/playlist_785939_504518_303041";
    /**
     * These feature switches start true and nothing in this class changes them;
     * onCreateItemContextMenu checks them to decide which rows to add, and onContextItemSelected
     * checks them again before acting on a group.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Read only by onCreateOptionsMenu: when true the share action is pinned to the toolbar, when
     * false the share item is removed from the inflated menu.
     */
    private boolean shareMenuEnabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. It stays null until onCreate builds it or a PLAYLIST_LOADED
     * or PLAYLIST_EXPANDED broadcast delivers it. It can be swapped for the service's own object
     * when both have the same source, so later changes through either reference affect the same
     * list.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays say the playlist needs expansion by the manager service; it
     * gates the manager calls in onRestart and onStop and survives recreation through the saved
     * instance state.
     */
    private boolean playlistExpandable;
    private static boolean scrollToCurrent = true;
    /**
     * Set only in onCreateOptionsMenu and only when needRefresh is true; otherwise it is null, and
     * showRefreshAction and hideRefreshAction fall back to the progressWhenReady flag.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist is expandable; it keeps the refresh item in the options menu and is
     * saved and restored with the instance state.
     */
    private boolean needRefresh;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True only on a fresh launch (no saved state). It makes the first track start once, and is
     * cleared by whichever of onServiceConnected and refreshList first sees both a playlist and a
     * connected service.
     */
    private boolean loadPending;
    /**
     * One Toast is kept and its text replaced, so a quick run of mode changes shows the latest
     * message instead of queuing several toasts.
     */
    private Toast statusToast = null;
    /**
     * 0xffffffff is treated as "no colour given" here and in applyThemeColors and
     * onToolbarSwatchReady; onCreate replaces this default with AppInfo.getAppNameId before it is
     * used for sharing text.
     */
    int accentColor = 0xffffffff;

    /**
     * Both start equal; applyThemeColors recomputes them, normalColor for active controls and
     * dimmedColor for shuffle and repeat indicators that are off.
     */
    private int normalColor = 0xdfffffff;
    private int dimmedColor = 0xdfffffff;
    /**
     * serviceBound becomes true in onServiceConnected; serviceStarting is set as soon as
     * bindService is called so onStart and playTrack do not bind twice while the connection is
     * pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheServiceBound;
    /**
     * Display rotation recorded at the end of onCreate, -1 until then.
     */
    private int lastRotation = -1;

    private CacheCallback cacheNotifier;
    /**
     * Cancelled and cleared in onStop so a background pass does not outlive the started state.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * the track info tasks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, saved in
     * onSaveInstanceState and re-applied in onCreate, and compared with the no_track string to
     * decide when a stopped player blanks the title.
     */
    private String statusText;
    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop, which is how both methods know whether to act.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Service object taken from the binder in onServiceConnected. It is null before the first
     * connection and after onDestroy; most methods check it before sending commands.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set true when the framework asks for a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Lower-cases the literal, so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Routes control bar clicks by view id. Play, pause and stop need a connected service.
     * Previous and next fall back to moving the local playlist cursor. Shuffle and repeat toggle
     * stored modes.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play gives the service this activity's playlist and then sends the play action with
            // the current index (0 without a playlist). startService on an already bound service
            // delivers the command without creating a second instance.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, Audio303041.this, audioService.getClass());
                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, Audio303041.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, Audio303041.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, the service moves and reports back by
                // broadcast. Otherwise only the local cursor moves and the list is redrawn so the
                // highlighted row follows, without starting playback.
                if (isServicePlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, Audio303041.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio303041.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous: service command when the service holds this playlist,
                // otherwise a manual advance of the local cursor and a redraw.
                if (isServicePlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, Audio303041.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio303041.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other stored mode becomes
                // SEQUENTIAL; setShuffleMode stores the choice and shows the toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Audio303041.this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    Audio303041.this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, e.g. a stored ONE_TRACK
                // becomes ALL_TRACKS with the "repeating all songs" toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        Audio303041.this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        Audio303041.this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        Audio303041.this.setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Connection to AudioService. On connect it reconciles the service's playlist with the
     * activity's, refreshes the controls and may start the first track on a fresh launch.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceReference holds the
            // AudioService; the cast fails with ClassCastException for any other binder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The seek bar is refreshed first so it reflects the service's duration and position
            // as soon as the service is known.
            updateSeekBar();
            // If the service was already paused before this screen bound, the current time starts
            // blinking right away instead of waiting for the next state broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no or an empty playlist gets this one, with autoplay off, so
                    // binding alone starts nothing.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.hasSameSource(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // A fresh launch starts the first track once the service is connected, under
                    // the same rule as refreshList. Whichever of this callback and refreshList sees
                    // both playlist and service first decides and clears loadPending, so it happens once.
                    if (loadPending) {
                        final boolean isThisPlaylist = playlist.hasSameSource(audioService.getPlaylist());
                        // For example, a stopped service plays track 0; a service paused on this
                        // same playlist stays paused; a service paused on another playlist
                        // switches to track 0 of this one.
                        if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                            playTrack(0);
                        }
                        loadPending = false;
                    }
                }
            }
            // Indicators are drawn from the stored modes, which getShuffleMode and getRepeatMode
            // read from preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared; onStart checks it to decide whether to bind again.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it points the cache at this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            cacheServiceBound = false;
            // cacheNotifier is dropped together with the connection flag.
            cacheNotifier = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility; with blinkOn starting false, the first tick hides the
            // time and the next shows it.
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time from the service and reposts itself every 1000 ms
     * while the service is playing. Once playback stops or pauses the chain ends, and
     * updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 from the service is shown as "0:00" instead of being
                    // formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar view runs the next tick on the UI thread.
                        seekBar.postDelayed(Audio303041.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Listens to the playback service's broadcasts. Every broadcast is ignored unless the service
     * holds a playlist from the same source as this screen, so another screen's playback never
     * drives these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (isServicePlayingPlaylist()) {
                if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateText = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.STATE");
                    intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException if the STATE extra does not name a
                    // PlaybackState constant, and NullPointerException if the extra is missing.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch (state) {
                        // Playing refreshes the seek bar, which also restarts the progress loop,
                        // shows the pause button and stops the blink with the time left visible.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts blinking the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // Preparing means a new track: the title comes from the service, and the
                        // bar and time are reset to zero before the duration is known.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // onStop sets seekBar to null, so the view is looked up again before
                        // resetting it to zero.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already shows the no-track
                            // text, which is left in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Any state change redraws the list so the row markers follow the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts move the bar and the time label; a missing extra reads
                    // as 0.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.ERROR".equals(action)) {
                    // Error text from the service replaces the track title; a broadcast without a
                    // message changes nothing.
                    final String message = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text shows the no-track string. Non-empty text is blanked
                    // while the service is stopped and the title shows something other than
                    // no-track; e.g. a stopped service sending "Song" over a title of "Song"
                    // leaves the title empty.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Re-reads the seek bar view on every call, because onStop clears the field. The bar is
     * enabled and filled only when the service holds this playlist; otherwise it is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Before the service is prepared the duration is not used and the bar sits at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is pulled from the service only when no title view is cached;
                    // playTrack and onStop clear the cache to force this refresh.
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
                    // A duration of -1 is shown as "0:00".
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-per-second progress loop when playback is running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call. Only user drags are acted on, so the
                // setProgress calls in this class do not feed back into seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Seeking is sent only when the service holds this playlist; the time
                            // label still follows the drag.
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // Button state follows the service's playing flag, filtered again by
                // isServicePlayingPlaylist inside updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Stores the text and caches the title view on first use; if the view is not in the layout,
     * only statusText changes.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Lazily looks up and caches the current-time label; onStop does not clear this cache, unlike
     * the title and seek bar.
     */
    private void setCurrentTime(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Shows exactly one of the play and pause buttons: pause only while playing and the service
     * holds this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean showPause = (playing && isServicePlayingPlaylist()) ? true : false;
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

    /**
     * True when the service exists, this playlist exists, and the service's playlist has the same
     * source. It does not look at whether audio is actually playing.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist());
    }

    /**
     * Counts the device as phone-capable unless TelephonyManager reports PHONE_TYPE_NONE; if the
     * manager is unavailable the answer stays true.
     */
    private boolean isPhoneCapable() {
        boolean capable = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                capable = false;
            }
        }
        return capable;
    }

    /**
     * Below Android 6.0 (API 23) the write-settings check always passes; from API 23 it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean hasWritePermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasWritePermission = Settings.System.canWrite(this);
        } else {
            hasWritePermission = true;
        }
        return hasWritePermission;
    }

    /**
     * Checks that the cache service is connected, the uri is non-empty, and the file at the cache
     * service's path for that uri exists on disk.
     */
    private boolean isCachedFileAvailable(final String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Hold the requested sound type (1 ringtone, 2 notification, 3 alarm) and the list index while
     * a permission dialog, the system settings screen or the permission callback is pending; -1 in
     * both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;

    /**
     * Second permission step before setting a sound. With storage permission granted it acts at
     * once. Otherwise it asks, showing a rationale dialog first when the platform says one is due.
     * The type doubles as the permission request code, which onRequestPermissionsResult maps back.
     */
    private void ensureStoragePermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, so
                                        // onRequestPermissionsResult can tell ringtone,
                                        // notification and alarm requests apart.
                                        ActivityCompat.requestPermissions(Audio303041.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio303041.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Menu types map to setAsSound codes: 1 stays 1 (ringtone), 2 stays 2 (notification),
            // and 3 becomes 4 (alarm), the code getSoundTypeName expects.
            switch (type) {
                case 1:
                    setAsSound(index, 1);
                    break;
                case 2:
                    setAsSound(index, 2);
                    break;
                case 3:
                    setAsSound(index, 4);
                    break;
                default:
                    break;
            }
            // The pending state is cleared once the action has been handed off, so a later
            // callback cannot repeat it.
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * First permission step when the app may not change system settings. It remembers type and
     * index, asks the user, and on OK opens the system write-settings screen for this package with
     * request code 50. onActivityResult then continues with ensureStoragePermission.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.koyal"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button constant;
     * dismissing the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Ignores null or empty messages; otherwise reuses the single Toast so a new message replaces
     * the one on screen.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
     * and the track is not a live stream. Each failed check gets its own toast. Passing items go
     * to SetRingtoneService with the item, the playlist folder and the sound type; its results
     * arrive as broadcasts for SetRingtoneReceiver.
     */
    private void setAsSound(final int index, final int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Type 1 (ringtone) is refused on devices without a phone radio;
                        // notification and alarm sounds are still allowed.
                        if (!isPhoneCapable() && type == 1) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio303041.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the setAsSound codes 1, 2 and 4. Any other value, including the menu type 3,
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * 0xffffffff means "use the toolbar theme's primary text colour"; any other value is used as
     * is. dimmedColor is derived from normalColor through the toolbar theme and equals it when no
     * toolbar theme is set. Active controls get normalColor and the shuffle and repeat indicators
     * dimmedColor, until the indicator update methods re-tint them by mode.
     */
    private void applyThemeColors(final int color) {
        if (color == 0xffffffff) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.normalColor = color;
        }
        this.dimmedColor = this.normalColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimmedColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), normalColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(normalColor);
        }
        TextView curTime = (TextView) findViewById(R.id.time_current);
        if (curTime != null) {
            curTime.setTextColor(normalColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(normalColor);
        }
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playback state name and the current index, into this activity's private preferences. commit
     * writes synchronously; refreshList reads listIndex back to restore the scroll position.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleIndex == -1) {
                visibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the list position even if the activity is not resumed again.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before delegating so it is already true while the configuration change
        // proceeds.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only for expandable playlists, it refreshes ads and asks the manager for its last status. An
     * expanded playlist is expanded again; a saved one is reloaded if its file is at most
     * 24*60*60*1000 = 86,400,000 ms (one day) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus playlistState = Audio303041_PlaylistManager.readStatus(this);
            if (playlistState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistState == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Asks the manager service to load the saved playlist file; maxAge is in milliseconds. The
     * answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the playlist itself
     * through Audio303041_PlaylistManager.getCurrentPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303041.PlaylistManager.action.LOAD", null,
                this, Audio303041_PlaylistManager.class);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The playlist is published through the static setter before the SAVE action starts, so the
     * manager finds the current list when it handles the intent. The outcome arrives as a
     * PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylistOnExit() {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303041.PlaylistManager.action.SAVE", null,
                this, Audio303041_PlaylistManager.class);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio303041_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves the track info dialog state and the menu and playlist flags under the same keys
     * onCreate reads back; a key renamed on one side only is silently lost on recreation.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while the info dialog is showing; otherwise
        // the last stored offset is saved unchanged.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service unless it is already bound or binding; BIND_AUTO_CREATE creates
     * the service if it is not running. It then registers the playback, ringtone and playlist
     * manager receivers, each only if not already registered, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.STATE_CHANGED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.POSITION_CHANGED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.TRACK_CHANGED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.ERROR");
            // The filters add CATEGORY_DEFAULT, so broadcasts must carry that category to match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303041.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303041.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303041.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start the service is not yet connected, so the bar is disabled until
        // onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    /**
     * Mirror of onStart. It saves an expandable playlist unless the manager is busy saving or
     * expanding, cancels the cache pass, unbinds, unregisters all three receivers and drops cached
     * views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio303041_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistOnExit();
            }
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinding is also needed while only binding is in progress, since bindService has
        // already been called.
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // These views are looked up again after the next start, which also makes updateSeekBar
        // refresh the title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Background pass that reconciles cache entries with what is on disk and with playback. Its
     * owner field must be set before execute. The pass returns whether any entry changed, and
     * onPostExecute redraws the list only in that case.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio303041 owner;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed;
            // Nothing is checked without both a playlist and a connected cache service; the result
            // is then false.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean cacheEnabled = AudioPreferences.isCachingEnabled();
                boolean queueDownloads = AudioPreferences.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    final boolean playingThisPlaylist = owner.playlist.hasSameSource(owner.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used, so no row
                    // matches as current.
                    AudioItem currentItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = owner.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step, so cancel(true) from onStop ends
                    // the pass at the next track.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (owner.cacheService.contains(uri)) {
                                final CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // A downloaded flag is cleared when caching is off or the cached
                                // file is gone; e.g. caching enabled but the file deleted gives
                                // isCachedFileAvailable false, so the flag is reset.
                                if (cacheItem.downloaded && !(cacheEnabled && owner.isCachedFileAvailable(uri))) {
                                    owner.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries for remote, non-live
                                // tracks are requested again. Entries still marked playing or
                                // streaming that are not the current item are reset to STOPPED.
                                if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        owner.cacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentItem)) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's entry is set from the service's state: STREAMING
                            // or PLAYING while playing, PAUSED while paused.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flags are reconciled.
                    final int trackCount = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (owner.cacheService.contains(uri) && owner.cacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && owner.isCachedFileAvailable(uri))) {
                                owner.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            // A cancelled task never redraws, even if it finished the loop.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative indexes, such as a row that no longer has a position, are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Points the playlist at the chosen index and hands the playlist to the service, then sends
     * play with that index. Nothing happens if the adapter has no item there or the service is not
     * yet connected.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, Audio303041.this, audioService.getClass());
                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar pull the new title
                // from the service.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStarting = true;
                    // serviceStarting keeps onStart from binding a second time.
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Publishes an empty playlist with this screen's id, modes and activity class through the
     * static holder, then asks the manager to fill it from the four resource arrays and save it
     * afterwards. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and refresh
     * progress shows until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303041.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio303041_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_KEY;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio303041_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILES_RES_ID", R.array.Audio303041_track_files);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio303041_track_titles);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio303041_track_descriptions);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio303041_track_types);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call, passing this activity for all three listener roles;
     * later calls only swap in the current playlist. It restores the saved scroll row (0 if none),
     * then applies the one-time start rule while loadPending is set.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio303041));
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

            if (loadPending) {
                if (playlist != null) {
                    if (audioService != null) {
                        final boolean isThisPlaylist = playlist.hasSameSource(audioService.getPlaylist());
                        // The first track starts only if the service is stopped or is
                        // paused on another playlist. loadPending stays set until a service is
                        // connected.
                        if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                            playTrack(0);
                        }
                        loadPending = false;
                    }
                }
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared audio preferences, defaulting to OFF. valueOf either
     * returns a constant or throws IllegalArgumentException for an unknown name, so the later
     * fallbacks apply only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", MODE_PRIVATE);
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
     * Applies the mode to the service and the playlist, redraws the indicator, stores the name
     * under REPEAT_MODE and shows the message if there is one.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", MODE_PRIVATE);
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
     * Expands the refresh action view when the menu item exists; otherwise sets progressWhenReady
     * so onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears progressWhenReady, so a hide before the menu exists also cancels a pending
     * show.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio303041_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // Hands the freshly loaded playlist to the service, keeping the current track if it is the same list.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Runs only when the service holds a different list object. A list from another
                // source stops the sync here and the service keeps its own playlist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.hasSameSource(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it points at the service's current item.
                    // Otherwise the item is searched for in the new list, first as an item, then
                    // by uri. For example, service index 3 while its current item sits at 5 in the
                    // new list gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so the rows show the right
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the current
     * one, the modes are re-applied from preferences, and the service is synced. A missing saved
     * playlist triggers expansion, and an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303041.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before playlist is replaced: sync when the service has no playlist or
                // one from the same source as the old list.
                boolean synchronizeService = false;
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.hasSameSource(playlist)) {
                        synchronizeService = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The playlist itself comes from the manager's static holder, not from the intent.
                Playlist expandedPlaylist = Audio303041_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    // The stored modes win over whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again through the manager.
                    savePlaylistOnExit();
                    if (synchronizeService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // If the service is paused on this playlist, the time display starts blinking.
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A saved playlist that is missing or older than the requested age is rebuilt from
                // the resource arrays.
                expandPlaylist();
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303041.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as PLAYLIST_LOADED but without a save, since expandPlaylist asks
                // the manager to save after expanding; the refresh progress is hidden at the end
                // in every case.
                boolean sync = false;
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.hasSameSource(playlist)) {
                        sync = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio303041_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303041.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303041.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusText = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a STATUS that is not a
                    // PlaylistStatus name; only ERROR_EXPANDING has an effect here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int vibrantColor) {
        // A swatch colour of 0xffffffff leaves the control bar background as is; the vibrant
        // colour is then applied, and that same value makes applyThemeColors use the toolbar
        // theme's text colour.
        if (swatchColor != 0xffffffff) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels any running track info fetch, drops the service reference and stops the blink timer
     * so it no longer touches views of this instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkTimer.stop();
    }

    /**
     * The menu depends on flags set earlier: shareMenuEnabled keeps or removes share, and
     * needRefresh keeps the refresh item and replays a progress request made before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar menu. Shuffle entries return false after acting so the base class also
     * sees them; repeat entries count as handled only with a playlist. Anything not handled here
     * goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        final int id = item.getItemId();

        if (id == R.id.refresh) {
            // The scroll position is saved before re-expanding so refreshList can restore it once
            // the new list arrives.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.share) {
            String text = "";
            // Share text: "listening to" plus the service's title, with the remote uri appended.
            // Without a prepared service the playlist's current item is used instead, and with
            // neither the app name. For example, a remote current item gives the title, a space
            // and its uri.
            if (audioService != null && audioService.isPrepared()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio303041.this, audioService.getClass());
                startService(intent);
            }
        } else {
            handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the text inside the listening_to string. A titled item gives the title, followed by
     * artist, album and year in parentheses when present, and the uri for remote items. An
     * untitled item falls back to its uri. For example, title "Song", artist "A" and album "B"
     * give "Song (A, B)".
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String info = title + " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) {
                            info += ", " + album;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasAlbum) {
                        info += album;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                    nowPlayingText = info;
                }
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Inflates the control bar, wires its buttons and sets up the list. It restores track info and
     * menu state from a saved bundle, then either asks the manager for the playlist or builds it
     * from resources. Theme colours are applied last.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio303041_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's.
            stub.setInflatedId(ViewStub.NO_ID);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that item changes do not resize the list itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == 0xffffffff) {
            accentColor = AppInfo.getAppNameId(this);
        }

        boolean pending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch is treated as pending when a track info request was in progress or the info
            // dialog was showing.
            pending = pendingTrackItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            pending = false;
        }
        // Only a fresh launch may start the first track automatically; a recreated activity never
        // does.
        loadPending = savedInstanceState == null;

        // When the manager is not already loading or expanding, the playlist is requested here:
        // expandable lists from the saved file, others built at once from the four resource
        // arrays.
        if (!Audio303041_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio303041_track_types,
                    R.array.Audio303041_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The saved file may be up to 86,400,000 ms (one day) old; with track info pending
                // or showing the age passed is 0.
                loadPlaylist(!showingTrackInfo && !pending ? 24 * 60 * 60 * 1000 : 0);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_KEY;
                expander = expander.withResources(this, R.array.Audio303041_track_files,
                        R.array.Audio303041_track_titles,
                        R.array.Audio303041_track_descriptions,
                        R.array.Audio303041_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // If the manager is already busy, this activity waits for its broadcast. Only on a
            // fresh launch are the flags recomputed, and refresh progress is shown if an expansion
            // is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio303041_track_types,
                        R.array.Audio303041_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio303041_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(0xffffffff);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The request code is the menu type from ensureStoragePermission (1, 2 or 3), mapped to the
     * setAsSound codes 1, 2 and 4. An empty or denied result sets nothing, and the pending state
     * is cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. The result code is not used;
        // write permission is checked again, and if granted the storage step runs with the
        // remembered type and index.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    ensureStoragePermission(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Off (SEQUENTIAL or any other mode) shows the shuffle icon in dimmedColor; SHUFFLE keeps the
     * icon and tints it normalColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimmedColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(normalColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimmedColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the dimmed repeat icon, ONE_TRACK the repeat-one icon in normalColor, and
     * ALL_TRACKS the repeat icon in normalColor. The later SRC_IN filter is the one left in
     * effect.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimmedColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(normalColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimmedColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this playlist, shuffling it on SHUFFLE. The service's playlist is
     * updated the same way, then the list is redrawn, the indicator updated, the mode stored under
     * PLAYLIST_MODE and the message shown.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when it does not hold this playlist's order.
                // When it does, it may be this very object, already shuffled above.
                boolean alreadyShuffled = playlist != null
                        ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!alreadyShuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean hasNewBadHtml(String uri) {
        // False for a null uri or one equal to lastBadHtml; onPrepareDialog skips the metadata
        // fetch for a live stream whose uri matches.
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Track info state: the running task and its item, whether the info dialog is showing, the
     * text shown in each section and the scroll offset, all saved and restored across recreation.
     */
    TrackInfoTask pendingTrackTask;
    volatile String lastBadHtml;
    AudioItem pendingTrackItem;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Dialog 2 is the info view, and both OK and cancel clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog; cancelling it cancels the task and removes the dialog, so the
     * next showDialog(3) builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 shows the gathered track info. Dialog 3 is the progress dialog, and preparing it
     * starts the fetch for pendingTrackItem. The fetch ends in onTrackInfoLoaded, the
     * Audio303041_AlbumArtCallback or TrackInfoFallbackTask, which close dialog 3 and open dialog 2
     * on the main thread.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fields are copied only while the info dialog is meant to show and its view has been
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                ScrollView scrollView;
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, rule and text are shown only when its field is non-empty
                // and hidden otherwise; the same pattern repeats for album, year, stream stats and
                // description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView fScrollView = scrollView;
                            // The scroll is posted so it runs after the text has been laid out and
                            // the target offset exists.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    fScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrackItem, picking by track kind: live streams
            // use MetadataTask, assets AssetMetadataTask and other files FileMetadataTask. Without
            // an item a failure task is posted.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml is shown at once with empty stats
                    // instead of fetching again.
                    if (hasNewBadHtml(item.uri)) {
                        final AudioItem fItem = item;
                        pendingTrackItem = item;
                        MetadataTask.LoadListener listener = new TrackInfoLoadListener(this, fItem);
                        MetadataTask task = new MetadataTask(listener);
                        pendingTrackTask = task;
                        task.execute(new String[]{fItem.uri});
                    } else {
                        onTrackInfoLoaded(item, StreamStats.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    final AudioItem fItem = item;
                    InfoCallback listener = new Audio303041_AlbumArtCallback(this, fItem);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        pendingTrackTask = task;
                        try {
                            String uri = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            // A playlist folder is prefixed to the asset name, e.g. folder "tones"
                            // and uri "a.mp3" open "tones/a.mp3"; an empty or missing folder opens
                            // the uri alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new TrackInfoFallbackTask(this, fItem));
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        pendingTrackTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (mainHandler != null) {
                mainHandler.post(new TrackInfoFailureTask(this));
            }
        }
    }

    /**
     * Ends a live stream fetch. It clears the pending task at once and, on the main thread,
     * removes the progress dialog, fills the fields from the item and the stats, and opens the
     * info dialog.
     */
    void onTrackInfoLoaded(final AudioItem item, final StreamStats stats) {
        pendingTrackTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            final Runnable showInfo = new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Stats are compared by reference with StreamStats.empty(), so only that
                    // shared empty object or null skips the stats lines.
                    if (stats == null || stats == StreamStats.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        // A non-empty song title is appended after a blank line, e.g. station "X"
                        // and song "Y" give "X", two line separators, then "Y".
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // streamStatus 0 reads as offline and any other value as online. One line
                        // each follows for listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = (stats.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, stats.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    // Artist, album and year are not known for a stream, so they are emptied and
                    // their sections hide in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewBadHtml(item.uri);
                }
            };
            mainHandler.post(showInfo);
        }
    }

    /**
     * Called by the tag callback and the fallback task before they fill the fields: the fetch is
     * over, and no field from the previously shown track survives.
     */
    void resetTrackInfoProgress() {
        // Clearing the task and item here means a later cancel of dialog 3 finds nothing to
        // cancel.
        pendingTrackTask = null;
        pendingTrackItem = null;
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
        trackInfoShoutcast = trackInfoDescription = "";
    }

    /**
     * Called once the fields are set: the info dialog opens scrolled to the top, and
     * onPrepareDialog copies the fields into its views.
     */
    void updateTrackInfoViews() {
        // The offset reset makes the posted scroll in onPrepareDialog go to the top.
        trackInfoScrollY = 0;
    }

    /**
     * Called before the info dialog is shown; dialog 3 is already removed, so nothing more is
     * needed here.
     */
    void hideTrackInfoProgress() {
    }

    /**
     * Context menu items carry the action in the group id and the list index in the item id, as
     * set up in onCreateItemContextMenu. An item id of -1 goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();

        boolean handled;

        if (index != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a sound. Write-settings permission comes first and storage
                // permission second; the type (1, 2 or 3) travels through both steps.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // Group 4 shares the row's text; when the built text is empty the app name is used
                // instead.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String title = buildNowPlayingText(audioItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Group 6 stores the item and shows dialog 3, whose onPrepareDialog starts the
                // metadata fetch.
                case 6:
                    if (playlist != null) {
                        final AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            item1.trackType.isLiveStream();
                            pendingTrackItem = item1;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download remote, non-live tracks, with and without autoplay.
                // They go through the bound cache service, or send a DOWNLOAD intent to it when it
                // is not bound.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it the item is
                // ignored.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of a playlist the
                // service holds from the same source.
                case 16:
                    if (audioService != null && playlist != null) {
                        final boolean samePlaylist = playlist.hasSameSource(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio303041.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        final boolean samePlaylist = playlist.hasSameSource(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio303041.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Restart seeks the current track to 0 and resets its cache priority. Another row
                // only gets its priority reset, which needs the cache service. The list is redrawn
                // when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated;
                        final boolean samePlaylist = playlist.hasSameSource(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPriority(playlist.getUri(index), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setPriority(playlist.getUri(index), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound cache service, or with a DELETE intent
                // when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the base class's answer directly instead of counting
                    // as handled.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the row menu only for a valid index. The item id is always the row index and the
     * group id the action that onContextItemSelected reads back. The track info row is added only
     * when the item exists, and the ringtone row only on phone-capable devices.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            final AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }
}
