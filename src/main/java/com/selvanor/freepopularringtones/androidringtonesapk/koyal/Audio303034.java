/*
 * Lists audio tracks in a RecyclerView, controls playback through a bound AudioService, and offers
 * per-row actions: set a track as ringtone, notification or alarm sound, share it, or show its
 * track info. onStart binds the service and registers the receivers, and onStop undoes both.
 * Service broadcasts update the seek bar, times, title and play/pause buttons while the service
 * plays a playlist of the same source. The playlist is built from resource arrays, or loaded,
 * expanded and saved by Audio303034_PlaylistManager, which returns it through a static getter and
 * a broadcast. Repeat and shuffle modes live in shared preferences. Setting a sound passes a
 * write-settings check, then a storage permission check.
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
 * Serves as its own row-click and context-menu listener for AudioListAdapter and as the click
 * listener of the control buttons wired in onCreate. onItemClick, onCreateItemContextMenu,
 * onContextItemSelected and onClick therefore all act on the same playlist and audioService
 * fields.
 */
public class Audio303034 extends AndromoActivity
        implements View.OnClickListener,
                   AudioListAdapter.ItemClickListener,
                   AudioListAdapter.ContextMenuListener {
    
    /**
     * Group ids for row context menu items. onCreateItemContextMenu passes the row position as the
     * item id, so onContextItemSelected picks the action from getGroupId() and the track from
     * getItemId(). The values must stay distinct from each other, since one switch tells them
     * apart.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACKINFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE = 19;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. They are separate
     * from the context menu group ids, so DIALOG_TRACK_INFO sharing the value 2 with
     * CONTEXT_MENU_NOTIFICATION causes no clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int PROGRESS_TRACK_INFO = 3;

    /**
     * Codes for the three sound targets. Each is stored in pendingPermissionRequest and used as
     * the request code of ActivityCompat.requestPermissions, so onRequestPermissionsResult can
     * tell from requestCode which target was asked for. They are not RingtoneManager types and are
     * mapped explicitly: for example, ALARM_MENU_CODE 3 becomes TYPE_ALARM, whose value is 4.
     */
    private static final int RINGTONE_MENU_CODE = 1;
    private static final int NOTIFICATION_MENU_CODE = 2;
    private static final int ALARM_MENU_CODE = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult matches it before resuming the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Keys in the shared AudioActivity preferences file. Values are stored as enum constant names
     * and parsed back with valueOf by getRepeatMode and getShuffleMode, so renaming a RepeatMode
     * or ShuffleMode constant makes a previously stored value fail to parse.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Registered in onStart for the five AudioService broadcasts and unregistered in onStop, so it
     * runs only while the activity is started. As an inner class it reads and writes the
     * activity's view and service fields directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless this screen's playlist has the same source as the
            // service's. Playback of another playlist therefore leaves these controls, the title
            // and the list untouched.
            if (isPlayingCurrentPlaylist()) {
                if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.STATE");
                    intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE", 0);
                    // The state extra must hold the exact name of a PlaybackState constant. A
                    // missing or unknown name makes valueOf throw, and the remaining steps for
                    // this broadcast do not run.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // A new track is starting: the title comes from the service, the pause
                        // button shows, any blinking left from a pause stops, and progress and the
                        // time label reset to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // seekBar may be null here because onStop clears it, so it is looked
                            // up again before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it currently shows the no_track
                            // text, which then stays visible. statusText holds the last title set
                            // through setTrackTitle.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar reads the duration and position from the service and,
                            // while playing, schedules progressUpdater, which keeps the seek bar
                            // moving once a second.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // The time label blinks while paused; the other states stop the blinker and
                        // show the label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // After any state change the whole list is rebound with notifyDataSetChanged.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the seek bar and the current time label together. The
                    // position is in the same units as the seek bar maximum, which updateSeekBar
                    // sets from audioService.getDuration().
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // A null or empty text falls back to the no_track string. A non-empty text is
                    // replaced by an empty title when the service is stopped and the screen is not
                    // already showing no_track, matching what the Stopped case does.
                    String nowPlayingText = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.TRACK_CHANGED".equals(action)
                        && "com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED broadcasts match no branch and are ignored. For ERROR, the
                    // message extra replaces the title when it is present.
                    String errorMessage = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
    /**
     * Receives the outcome of requests sent to Audio303034_PlaylistManager by loadPlaylist,
     * expandPlaylist and savePlaylist. A loaded or expanded playlist replaces this screen's
     * playlist, a failed load falls back to expansion, and an expansion error collapses the
     * refresh action view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, while the field still refers to the old
                // object. It is true when the service holds no playlist or one with the same
                // source as the old one, and only then is the service switched to the new playlist
                // further down.
                boolean was_current =
                    (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().hasSameSource(playlist));
                // The modes are read from preferences and imposed on the loaded playlist, so the
                // user's current repeat and shuffle choice wins over whatever the loaded file
                // holds.
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                // The manager hands over the playlist through a static getter rather than the
                // broadcast intent. A null result leaves the current playlist in place.
                Playlist current_playlist = Audio303034_PlaylistManager.getCurrentPlaylist();
                if (current_playlist != null) {
                    playlist = current_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    // syncServicePlaylist carries the service's current index and playback state
                    // over to the new object and installs it in the service. setupTrackList then
                    // binds it to the list and restores the saved scroll position.
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again, so the file is rewritten from this object
                    // with the modes imposed above.
                    savePlaylist();
                    // startIndex is reset to 0 each time the service receives a playlist from this
                    // screen, here as well as in playTrackAt, onClick, onServiceConnected and
                    // syncServicePlaylist.
                    if (was_current) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                            // After the swap, a paused session of this playlist restarts the
                            // blinking time label.
                            if (playbackState == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager did not load the saved file, so the playlist is rebuilt from the
                // resource arrays. The PLAYLIST_EXPANDED branch handles the result.
                expandPlaylist();
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist, but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding. There is also
                // no seek bar update here.
                boolean was_current =
                    (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().hasSameSource(playlist));
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist current_playlist = Audio303034_PlaylistManager.getCurrentPlaylist();
                if (current_playlist != null) {
                    playlist = current_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (was_current) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh action view is collapsed whether or not a playlist came back.
                hideRefreshAction();
            }
            else if (!"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303034.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR broadcast reaches here, and PLAYLIST_SAVED needs no reaction. The
                // status extra must be a PlaylistStatus constant name, or valueOf throws.
                // ERROR_EXPANDING collapses the refresh action view opened by expandPlaylist.
                String status = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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
    /**
     * Each receiver is created and registered in onStart only when its field is null, then
     * unregistered and nulled in onStop. A start-stop cycle therefore registers each one exactly
     * once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 means no sound request is pending. While dialogs or permission requests are open,
     * pendingPermissionRequest holds a menu code (1 to 3) and pendingPermissionAction holds the
     * playlist index of the chosen row. The paths that finish or abandon a request reset both to
     * -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionAction = -1;
    /**
     * Set when showRefreshAction runs before the options menu exists, so that onCreateOptionsMenu
     * expands the refresh item later. It is kept in saved instance state so a recreated activity
     * still shows the action.
     */
    private boolean startProgressWhenReady;
    /**
     * Controls whether the options menu keeps the refresh item. onCreate sets it from
     * playlistExpandable, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays. It decides whether
     * onCreate loads through the manager, whether onRestart reloads or re-expands, and whether
     * onStop saves.
     */
    private boolean playlistExpandable;
    private static boolean firstRun = true;
    /**
     * True only after a creation without saved state. Whichever of setupTrackList and
     * onServiceConnected first has both a playlist and a connected service may start track 0, and
     * it clears the flag.
     */
    private boolean initialRefresh;
    private boolean retainingInstance;
    private boolean cacheServiceBound;
    private View trackInfoView;
    /**
     * Track info dialog state. showingTrackInfo is true from showTrackInfo until the dialog's OK
     * or cancel. The text fields feed onPrepareDialog and, like trackInfoScrollY, are written to
     * the saved state so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. The context menu sets it before showing the progress
     * dialog, onPrepareDialog starts the lookup from it, and showTrackInfo and resetTrackInfo
     * clear it. It is parcelled into saved state so onCreate can tell that a lookup was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream uri by isNewBadHtml. When they match, onPrepareDialog skips the
     * metadata fetch and shows the item with empty stream stats. It is saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;
    /**
     * All five flags start true here. They gate the matching context menu entries, their handlers,
     * and the share action in the toolbar menu.
     */
    private boolean alarmMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private Playlist playlist;
    private Toast toast = null;
    /**
     * Tint for active controls and text. applyThemeColors replaces it, along with inactiveColor,
     * from the toolbar theme or from the swatch title color; until then the initial value is used.
     */
    private int activeColor = -536870913;
    /**
     * -1 means not yet set. onCreate fills it from AppInfo.getAppNameId, and the share actions
     * pass it to AppInfo.getAppName for the fallback share text.
     */
    int accentColor = -1;
    private int toolbarColor;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is set when bindService is called, and serviceBound when the connection
     * reports in. onStart binds only when both are false, and onStop unbinds when either is true,
     * so a bind still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Connection to AudioService. On connect it adopts or seeds the service's playlist, refreshes
     * the seek bar and indicators, and may start the first track on a fresh launch.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service whose get() yields the instance, which
            // is cast to AudioService.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A session that was already paused when this screen bound restarts the blinking time
            // label.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is seeded with this screen's playlist, with
                // auto-play turned off.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.hasSameSource(newPlaylist)) {
                    // When the sources match, the screen adopts the service's own Playlist object,
                    // so its current index, order and state are those the service is using. The
                    // adapter is pointed at that object too.
                    playlist = newPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }
                // A fresh launch (no saved state) plays the first track at most once, after the
                // service is connected and under the same rule as setupTrackList. Clearing the
                // flag stops it from repeating on rebinding.
                if (initialRefresh) {
                    boolean isCurrentPlaylist = playlist.hasSameSource(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                        playTrackAt(0);
                    }
                    initialRefresh = false;
                }
            }
            // Indicators are refreshed last, from the stored preference values, after the playlist
            // may have been replaced.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it points the service at this screen's cache
     * file. cacheService is then used by CacheUpdateTask and by the download, cancel, restart and
     * delete menu actions.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio303034_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // cacheBinding is dropped along with the connection.
            cacheBinding = null;
        }
    };
    /**
     * Shared helper that isParentReachable asks.
     */
    private static AndromoActivity.ParentChecker navigationHelper =
            new AndromoActivity.ParentChecker();
    // Toggles the current time view on every tick.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // blinkVisible starts false, so the first tick hides the label and the next shows
                // it again, alternating until blinker.stop. The receiver makes the label visible
                // itself after stopping the blinker.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and the current time label to the service position, then reposts itself
     * after 1000 ms on the seek bar's queue while the service reports playing. A -1 position shows
     * 0:00. It stops reposting once playback stops or the service or seekBar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private boolean blinkVisible = false;
    private String statusText;
    /**
     * Created on the thread that constructs the activity, which is the main thread. Runnables
     * posted by showTrackInfo and onPrepareDialog therefore touch dialogs and views there.
     */
    private final Handler handler = new Handler();
    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;
    private CacheUpdateTask cacheTask;
    private CacheCallback cacheBinding;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Background pass that brings cache entries in line with disk and playback. Downloaded flags
     * are cleared for missing files or when caching is off, queued remote tracks may be sent for
     * download, and the current track's cache state follows the service. The activity field must
     * be set before execute, since doInBackground dereferences it. The result tells onPostExecute
     * whether anything changed.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio303034 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean allowCleanup = AudioPreferences.isCachingEnabled();
                boolean autoDownload = AudioPreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
                    // Only a service playing this playlist has a current item that can match a
                    // row; otherwise rows are matched against AudioItem.empty().
                    AudioItem currentItem =
                        isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop also checks isCancelled, so the cancel(true) in onStop ends the
                    // pass between items.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                boolean isDownloaded = cacheItem.downloaded; 
                                if (isDownloaded) {
                                    // A downloaded flag survives only if caching is enabled and
                                    // the file exists. For example, with caching disabled every
                                    // downloaded entry is reset, even if its file is still on
                                    // disk.
                                    if (!(allowCleanup && activity.cachedFileExists(uri))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued entry is requested for download
                                // when it is remote and not a live stream. The PLAYING and
                                // STREAMING check below runs only when this condition is false.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.requestDownload(
                                            item.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                         state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on a row that is not the
                                    // service's current item of this playlist is reset to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current row gets STREAMING or PLAYING from the service while
                            // playing, or PAUSED while paused. This runs whether or not the uri is
                            // already in the cache.
                            if (isCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                            updated = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service there is no current item to reconcile, so only the
                    // downloaded flags are checked.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                boolean isDownloaded = cacheItem.downloaded; 
                                if (isDownloaded) {
                                    if (!(allowCleanup && activity.cachedFileExists(uri))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed for AsyncTask's Object type and unboxed in onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean wasUpdated = (Boolean) result;
            // A cancelled task leaves the list alone. Otherwise the list is rebound only when some
            // entry changed.
            if (!isCancelled()) {
                if (wasUpdated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
    /**
     * Builds share text: the title, then album, artist and year in parentheses separated by
     * commas, then the uri for remote items, all inside the listening_to format. Example: title T,
     * album A, year Y, no artist and remote uri U give listening_to of "T (A, Y) U". With no
     * title, the description is the uri or empty. A null item gives listening_to with an empty
     * description.
     */
    private String formatTrackLabel(AudioItem playlistItem) {
        String description = "";
        if (playlistItem != null) {
            String title = playlistItem.title;
            if (title != null && title.length() > 0) {
                String album = playlistItem.album;
                String artist = playlistItem.artist;
                String year = playlistItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear){
                            title = title + ", " + year;
                        }
                    }
                    else {
                        if (hasArtist) {
                            title = title + artist;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                title = title + year;
                            }
                        }
                    }
                    title = title + ")";
                }
                // The uri is appended only when a title exists; for an untitled item the uri is
                // already the whole description.
                if (playlistItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + playlistItem.uri;
                }
            }
            else {
                String url = playlistItem.uri;
                if (url != null && url.length() > 0) {
                    title = playlistItem.uri;
                }
                else {
                    title = "";
                }
            }
            description = title;
        }
        return getString(R.string.listening_to, description);
    }
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    /**
     * Every entry uses the row position as its item id. The header is the track title, or a
     * generic title when the row holds no item. The track info entry needs an item, while the
     * sound and share entries are added for any valid index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(
                        CONTEXT_MENU_TRACKINFO,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs isNonGsmOrNoPhone to return true; see that method
                // for when it does.
                if (ringtoneMenuEnabled) {
                    if (isNonGsmOrNoPhone()) {
                        menu.add(
                            CONTEXT_MENU_RINGTONE,
                            position,
                            0,
                            R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(
                        CONTEXT_MENU_NOTIFICATION,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(
                        CONTEXT_MENU_ALARM,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(
                        CONTEXT_MENU_SHARE,
                        position,
                        0,
                        R.string.audio_context_menu_share);
                }
            }
        }
    }
    /**
     * Storage-permission step of setting a sound. The request is recorded first, because the
     * rationale dialog and the permission result arrive in later callbacks that read it back. If
     * permission is already granted, the menu code is mapped to a RingtoneManager type and
     * SetRingtoneService is started at once.
     */
    private void checkPermissionAndSetTrack(final int ringtoneType, int index) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionAction = index;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the platform suggests a rationale, a confirm dialog explains the need first. OK
            // sends the request with pendingPermissionRequest as request code, so
            // onRequestPermissionsResult finds the menu code there.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio303034.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                    break;
                                // Cancel, like any other button, abandons the request.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionAction = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionAction = -1;
                        }
                    }
                );
            }
            else {
                // Without a rationale the request goes out directly, with the menu code as request
                // code.
                ActivityCompat.requestPermissions(
                    Audio303034.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            }
        }
        else {
            switch (ringtoneType) {
                case RINGTONE_MENU_CODE:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_MENU_CODE:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_MENU_CODE:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is finished here, so the pending values are reset.
            pendingPermissionRequest = -1;
            pendingPermissionAction = -1;
        }
    }
    /**
     * Asks Audio303034_PlaylistManager to load the saved playlist file, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra; onCreate passes one day or 0, and onRestart passes one day. The
     * receiver's PLAYLIST_LOADED and PLAYLIST_NOT_LOADED branches handle the outcome.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303034.PlaylistManager.action.LOAD",
                null, this, Audio303034_PlaylistManager.class);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME",
                "Audio303034_playlist.json");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }
    /**
     * Fills the dialog fields for an item. With stream stats other than StreamStats.empty(),
     * compared by reference, a non-empty song title is appended after a blank line, and the stats
     * block lists status, current and unique listeners, peak, maximum and bitrate on separate
     * lines. Otherwise only the item title is used. Artist, album and year are cleared, and the
     * description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StreamStats stats) {
        if (stats != null && stats != StreamStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // streamStatus 0 reads as offline; any other value reads as online.
            trackInfoShoutcast = new StringBuilder()
                    .append(stats.streamStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    /**
     * Ends a track info lookup by clearing the task and pending item, then, on the handler's
     * thread, replacing the progress dialog with the info dialog scrolled to the top.
     * showingTrackInfo is set before showDialog so that onPrepareDialog fills the views.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_TRACK_INFO);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
    /**
     * The track info helpers call this before they fill the fields: the lookup is over, and no
     * field of the previously shown track survives.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }
    // Called once the fields are set; the dialog opens scrolled to the top.
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }
    // Called before the track info dialog is shown.
    void updateTrackInfoMenu() {
        supportInvalidateOptionsMenu();
    }
    /**
     * SHUFFLE only changes the tint and keeps the current drawable. SEQUENTIAL and any other mode
     * reset the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Applies a shuffle mode to both playlists. The activity's playlist is shuffled first. The
     * service's playlist is shuffled only if its order then differs from this one, so when both
     * fields refer to the same object it is not shuffled twice. The choice is then shown, stored
     * and, if a message is given, toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // With no activity playlist, the service playlist is shuffled without the order check.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, and getShuffleMode reads this value back on every later
        // call.
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * OFF shows the plain repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Applies a repeat mode to the service and the playlist, updates the indicator and stores the
     * mode name. The stored value is what getRepeatMode returns afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or a
     * touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Exactly one of play and pause is visible: pause appears only when playing is true and the
     * service holds a playlist of the same source. The buttons are looked up lazily because the
     * fields may not be set yet.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    // True when the cache service has a file for this uri on disk.
    private boolean cachedFileExists(String uri) {
        // A missing cache service or a null or empty uri counts as no file. Otherwise the path
        // given by the cache service is checked on disk.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }
    /**
     * True for a non-null url that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null url counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
    /**
     * Write-settings step of setting a sound. It is reached when canWriteSettings is false, which
     * can happen only on API 23 and later. OK opens the system screen for this package, and the
     * result comes back to onActivityResult with REQUEST_WRITE_SETTINGS, which resumes the storage
     * step with the stored codes.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionAction = index;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri names this app, so the system screen shows the
                            // setting for it.
                            intent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.koyal"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionAction = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionAction = -1;
                }
            }
        );
    }
    // Carries the service's current track and playback state over to a reloaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service already plays an equal playlist, the index search is skipped.
                // When it plays a playlist of another source, nothing is handed over. Otherwise
                // the service's current index is kept if it still points at the service's current
                // item; if not, that item is searched in the new playlist, first with indexOf and
                // then by uri. Example: index 3 holding the current item makes the new playlist
                // current at 3, if 3 is valid there.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.hasSameSource(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the index was not changed.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The new playlist is installed even when the service had no playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    /**
     * One Toast is kept and its text replaced, so a new message reuses that toast instead of
     * creating another.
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
    /**
     * Derives active and inactive tints and applies them to the player controls. A color of -1
     * means none was given, so the active tint becomes the primary text color of the toolbar
     * theme. The inactive tint comes from ThemeUtils.getInactiveColor, and equals the active one
     * when no toolbar theme is set. Shuffle and repeat keep the inactive tint until their
     * indicator updates run.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }
    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the index is
     * valid and the track is not a live stream. For ringtones it also checks that
     * isNonGsmOrNoPhone is true. Each failure shows its own toast. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtoneService(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!isNonGsmOrNoPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones are refused when a telephony service reports PHONE_TYPE_NONE;
                        // notification and alarm sounds are not affected by this check.
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    /**
     * The playlist's current index is set first, even if nothing is played. Playback starts only
     * when the adapter has an item at the index and a service is known: the playlist is handed
     * over and the play action is sent with the index. Clearing trackTitleView makes the next
     * updateSeekBar set the title from the service. An unbound service is bound again, and the
     * connection then refreshes the seek bar.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    /**
     * Builds "audio_event" from the fixed type name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException, so callers pass only the three types used here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }
    /**
     * statusText keeps the last title, so the receivers can tell whether the no_track text is
     * showing and onSaveInstanceState can save it for restoring.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    /**
     * Rebuilds the playlist from the resource arrays through the manager. A descriptor with this
     * playlist's id, the current modes and the activity class is registered as the manager's
     * current playlist before the EXPAND request, which names the four arrays and asks for a save
     * afterwards. The refresh action view stays open until PLAYLIST_EXPANDED or an expansion
     * error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303034.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio303034_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio303034/playlist_785939_504518_303034";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio303034_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio303034_track_files);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio303034_track_titles);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio303034_track_descriptions);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio303034_track_types);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME",
                "Audio303034_playlist.json");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshAction();
    }
    /**
     * Binds the playlist to the list, creating the adapter on first use and swapping its playlist
     * later. It then scrolls to the listIndex that saveListPosition stored in the activity's own
     * preferences, or to 0 if none is stored.
     */
    private void setupTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio303034));
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (initialRefresh && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.hasSameSource(audioService.getPlaylist());
                // && binds tighter than ||, so track 0 plays when the service is stopped, or when
                // it is paused on a playlist of another source; a paused session of this playlist
                // is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrackAt(0);
                }
                initialRefresh = false;
            }
        }
    }
    /**
     * The stored name decides, with OFF when nothing is stored; the playlist, service and OFF
     * fallbacks apply only when getSharedPreferences returns null. A stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Same lookup as getRepeatMode, for the shuffle mode and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    sharedPreferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
     * -1, in the activity's own preferences. It also stores the playlist's playback state name and
     * current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Checks only that the service's playlist has the same source as this screen's; it does not
     * look at whether playback is running.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist());
    }
    /**
     * Before API 23 there is no runtime write-settings grant, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }
    /**
     * True when the telephony service is absent or the phone type is anything but PHONE_TYPE_NONE;
     * false only when a telephony service reports PHONE_TYPE_NONE.
     */
    private boolean isNonGsmOrNoPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Expands the refresh menu item's action view. Before the menu exists, it sets a flag so that
     * onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Collapses the action view if the menu exists and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * Syncs the seek bar with the service. The view is looked up on every call because onStop
     * clears the field. With the service on this playlist the bar is enabled; once the service is
     * prepared it gets the duration as maximum plus the current position and total time, and
     * progressUpdater is scheduled while playing. The title is set from the service only when
     * trackTitleView is null, which playTrackAt and onStop arrange.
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
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it plays this playlist; the time label
                // follows the drag in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }
    /**
     * The manager reads the playlist from its static current playlist, so that is set before the
     * SAVE request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303034.PlaylistManager.action.SAVE",
                null, this, Audio303034_PlaylistManager.class);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME",
                "Audio303034_playlist.json");
        Audio303034_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Inflates the player controls, wires the buttons to onClick and sets up the list. It then
     * restores track info and title state and obtains the playlist. The recycler view must exist
     * in the layout, because it is used without a null check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio303034_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio303034.this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameId(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup or an open dialog means track info is being restored, which affects
            // the load age chosen below.
            gettingTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A fresh launch may auto-play track 0 later; a recreated activity does not.
        initialRefresh = savedInstanceState == null;
        // When the manager is idle, an expandable playlist is loaded from its saved file, while a
        // fixed one is built directly from the resource arrays and shown at once. When the manager
        // is still busy, the receiver takes the playlist from its broadcast, so only the flags are
        // set here and the refresh action view is shown during expansion.
        if (!Audio303034_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Audio303034_track_types,
                    R.array.Audio303034_track_files
                );
            if (playlistExpandable) {
                needRefreshAction = true;
                // A cached playlist may be up to one day old unless a track info dialog is being restored.
                long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio303034/playlist_785939_504518_303034";
                expander = expander.withResources(
                        this,
                        R.array.Audio303034_track_files,
                        R.array.Audio303034_track_titles,
                        R.array.Audio303034_track_descriptions,
                        R.array.Audio303034_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                setupTrackList();
            }
        }
        else {
            if (savedInstanceState == null) {
                // The chained assignment sets both flags from one isExpandable call. On recreation
                // the saved values are kept instead.
                playlistExpandable =
                    needRefreshAction =
                    Playlist.isExpandable(
                        this,
                        R.array.Audio303034_track_types,
                        R.array.Audio303034_track_files
                    );
            }
            if (Audio303034_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Sets the initial tints from the theme; onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * Binds the playback service with the START action unless a bind is done or under way,
     * registers the receivers and refreshes the seek bar. The PLAYER_TYPE extra is 0, as in
     * onClick.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303034.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303034.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303034.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }
        updateSeekBar();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Only expandable playlists are refreshed. An EXPANDED status expands again from the
     * resources. A SAVED status reloads the file, accepting a copy up to 24 * 60 * 60 * 1000 =
     * 86,400,000 ms old, which fits in an int before widening to long. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio303034_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
            }
        }
    }
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // A background color of -1 means none was given; otherwise the player controls take the
        // toolbar color. titleColor goes to applyThemeColors, where -1 again means deriving the
        // tint from the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void onPause() {
        // Saves the scroll position for setupTrackList. retainingInstance is cleared here and set
        // again by onRetainCustomNonConfigurationInstance.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }
    /**
     * Releases what onStart acquired. It saves an expandable playlist unless the manager is saving
     * or expanding, cancels the cache task and unbinds the service. It unregisters and nulls the
     * receivers so onStart registers fresh ones, drops cached views so later lookups find them
     * again, and collapses the refresh action view.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio303034_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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
        hideRefreshAction();
    }
    @Override
    protected void onDestroy() {
        // Cancels a running track info lookup and drops the pending item and the service
        // reference; blinker.stop ends the blinking.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        blinker.stop();
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio303034_activity_title);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen. If writing is now allowed and a request is
        // pending, the storage step resumes with the stored menu code and index. If writing is
        // still not allowed, the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionAction != -1) {
                    checkPermissionAndSetTrack(pendingPermissionRequest, pendingPermissionAction);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Keeps the share item as an always-shown action with an icon, or removes it. The refresh item
     * is kept only when needRefreshAction is set. Keeping its reference lets showRefreshAction
     * expand it, and a deferred request is carried out now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes: shuffle off for SEQUENTIAL and
        // on otherwise, and repeat off, single or all.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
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
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Shows the no_current_track toast and does nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion so that setupTrackList can restore
                // it when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items need a playlist; without one they fall through to the superclass.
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
            case R.id.share: {
                // Share text prefers the service: its now-playing text inside listening_to, unless
                // it is the no_track text, plus the uri of a remote current item. Example: text T
                // and remote uri U give listening_to of T, then a space, then U. Without a
                // prepared service, the playlist's current item is formatted instead, and the app
                // name is the last fallback.
                String promoText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        promoText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (promoText.length() > 0) {
                            promoText = promoText + " ";
                        }
                        promoText = promoText + item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    promoText = formatTrackLabel(playlist.getCurrentItem());
                }
                if (promoText.length() == 0) {
                    promoText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, promoText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // handled stays false, so the superclass also receives the shuffle items.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // The stop request is sent only when a service is known, but the item counts as
                // handled either way.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    /**
     * Request codes are the menu codes set in checkPermissionAndSetTrack. A grant starts the sound
     * service for the stored index; a denial does nothing. The pending values are reset for every
     * code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_MENU_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_MENU_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_MENU_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionAction = -1;
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isParentReachable() {
        // The shared navigation helper decides parent reachability, given the material style key.
        return navigationHelper.isReachable(this, "material");
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Saves what onCreate restores. The scroll offset is read from the live dialog view only while
     * the dialog is shown. Otherwise no offset is written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a retain across a configuration change; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Handles the player control buttons wired in onCreate.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts at its current index, or
                    // at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // With the service on this playlist, previous and next go to the service.
                // Otherwise only the screen's playlist moves its current index and the list is
                // redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for
                // the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
                // toast at each step.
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
            }
        }
    }
    /**
     * The group id selects the action, and the item id is the row position set by
     * onCreateItemContextMenu. Known groups return true; unknown groups and items with id -1 go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Each sound target first needs write-settings access, then storage permission.
                // Example: alarm on row 4 leads to checkPermissionAndSetTrack(ALARM_MENU_CODE, 4),
                // which, once both grants are in place, calls startSetRingtoneService(4,
                // TYPE_ALARM).
                case CONTEXT_MENU_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetTrack(
                                RINGTONE_MENU_CODE,
                                itemId);
                        }
                        else {
                            requestWriteSettingsPermission(
                                RINGTONE_MENU_CODE,
                                itemId);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetTrack(
                                NOTIFICATION_MENU_CODE,
                                itemId);
                        }
                        else {
                            requestWriteSettingsPermission(
                                NOTIFICATION_MENU_CODE,
                                itemId);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ALARM: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetTrack(
                                ALARM_MENU_CODE,
                                itemId);
                        }
                        else {
                            requestWriteSettingsPermission(
                                ALARM_MENU_CODE,
                                itemId);
                        }
                    }
                    break;
                }
                // Shares the row's formatted label as plain text, using the app name fallback when
                // the label is empty.
                case CONTEXT_MENU_SHARE: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(itemId);
                            if (item1 != null) {
                                String promoText = formatTrackLabel(item1);
                                if (promoText.length() == 0) {
                                    promoText =
                                        getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, promoText);
                            }
                            else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Records the row's item and shows the progress dialog; onPrepareDialog then
                // starts the metadata lookup for it.
                case CONTEXT_MENU_TRACKINFO: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemId);
                        if (item1 != null) {
                            item1.trackType.isLiveStream();
                            pendingTrackInfoItem = item1;
                            showDialog(PROGRESS_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Only remote, non-live tracks are downloaded. A bound cache service gets the
                // request directly; otherwise a DOWNLOAD intent with auto-play on starts the
                // service.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemId);
                        if (item1 != null && item1.isRemote() && !item1.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item1.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent(
                                    "com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI",
                                        item1.uri);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Same as download-and-play, but with auto-play off.
                case CONTEXT_MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemId);
                        if (item1 != null && item1.isRemote() && !item1.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item1.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent(
                                    "com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI",
                                        item1.uri);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(itemId);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                }
                // Play and resume share playTrackAt for the row.
                case CONTEXT_MENU_PLAY:
                case CONTEXT_MENU_RESUME: {
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXT_MENU_PAUSE: {
                    // Pause and stop act only on the row that is current in the playlist the
                    // service is playing.
                    if (audioService != null && playlist != null
                            && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case CONTEXT_MENU_STOP: {
                    if (audioService != null && playlist != null
                            && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // For the current row of the service's playlist, playback seeks to 0. With a cache
                // service, the row's cache priority is set to 0 in either case. The list is
                // redrawn when something changed.
                case CONTEXT_MENU_RESTART: {
                    if (audioService != null && playlist != null) {
                        boolean refreshList;
                        if (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPriority(
                                    playlist.getUri(itemId),
                                    0);
                            }
                            refreshList = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setPriority(
                                playlist.getUri(itemId),
                                0);
                            refreshList = true;
                        }
                        else {
                            refreshList = false;
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the row's cached file directly through a bound cache service, or through
                // a DELETE intent otherwise.
                case CONTEXT_MENU_DELETE: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemId);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item1.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                    "com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI",
                                        item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    /**
     * Builds the managed dialogs. The track info layout is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and closing that dialog by OK or cancel clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater factory = null;
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
                break;
            case PROGRESS_TRACK_INFO: {
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup, clears the pending item
                // and removes the dialog, so the next showDialog builds a fresh one.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(PROGRESS_TRACK_INFO);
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
     * Runs on each showDialog, so each time the progress dialog is shown a new lookup starts for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream stats, description) shows its heading,
                // line and text only when its field is non-empty. A missing title shows
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView;
                    titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        }
                        else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied after layout, by posting to the
                            // scroll view, and only when the description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case PROGRESS_TRACK_INFO:
                if (pendingTrackInfoItem != null) {
                    // Live streams get a metadata task unless the uri equals lastBadHtml, in which
                    // case the dialog shows at once with empty stats.
                    if (pendingTrackInfoItem.trackType.isLiveStream()) {
                        boolean newBadHtml = isNewBadHtml(pendingTrackInfoItem.uri);
                        if (newBadHtml) {
                            AudioItem infoItem = pendingTrackInfoItem;
                            pendingTrackInfoItem = infoItem;
                            Audio303034_MetadataCallback callback =
                                new Audio303034_MetadataCallback(this, infoItem);
                            MetadataTask shoutcastTask = new MetadataTask(callback);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(infoItem.uri);
                        }
                        else {
                            showTrackInfo(pendingTrackInfoItem, StreamStats.empty());
                        }
                    }
                    else {
                        // Other tracks use the album art callback: assets go through
                        // AssetMetadataTask with a file descriptor, and other uris through
                        // FileMetadataTask.
                        AudioItem infoItem = pendingTrackInfoItem;
                        pendingTrackInfoItem = infoItem;
                        Audio303034_AlbumArtCallback callback =
                            new Audio303034_AlbumArtCallback(this, infoItem);
                        if (infoItem.isAsset()) {
                            AssetMetadataTask artTask = new AssetMetadataTask(callback);
                            trackInfoTask = artTask;
                            try {
                                String uri = infoItem.uri;
                                // A non-empty playlist folder prefixes the asset path, so folder f
                                // and uri a.mp3 open f/a.mp3.
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    uri = playlist.folder + "/" + uri;
                                }
                                // openFd throws an IOException when the asset is missing or stored
                                // compressed. The handler below then clears the lookup and posts
                                // the error runnable.
                                artTask.execute(getAssets().openFd(uri));
                            }
                            catch (IOException exc) {
                                exc.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio303034_ErrorRunnable(this, infoItem));
                                }
                            }
                        }
                        else {
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(infoItem.uri);
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to look up, so the no-item runnable is
                    // posted instead.
                    if (handler != null) {
                        handler.post(new Audio303034_NoItemRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }
}
