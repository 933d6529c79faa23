/*
 * Shows an audio playlist with play, pause, seek, shuffle and repeat controls, and lets the user
 * set a track as ringtone, notification or alarm sound, share it, cache it or view its info. The
 * playlist is either built straight from resource arrays or, when Playlist.isExpandable says so,
 * loaded or expanded by Audio303019_PlaylistManager. That manager's broadcasts replace the local
 * playlist and hand it to the bound AudioService through syncServicePlaylist. Playback commands go
 * to AudioService as intents. Playback state comes back through onServiceConnected,
 * AudioServiceReceiver broadcasts and a once-a-second progress runnable, which drive the seek bar,
 * time labels, buttons and title. Shuffle and repeat modes are kept in shared preferences and read
 * back wherever the UI needs them, while onStart binds the service and registers the receivers and
 * onStop saves the playlist, unbinds and unregisters them.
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
 * Acts as the click listener for the player buttons and, through the AudioListAdapter interfaces,
 * for row clicks and row context menus; refreshPlaylistView passes this activity to the adapter
 * for those roles.
 */
public class Audio303019 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    // Constants
    //

    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Key for pendingTrackItem, the parcelable track whose info lookup was running; onCreate
     * treats a restored item as an open lookup and, for an expandable playlist, forces the
     * playlist reload.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Key under which lastErrorHtml is saved and restored, so the comparison in isNewErrorHtml
     * carries over recreation.
     */
    private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";

    /**
     * Keys for the track info dialog's text fields and scroll offset, written in
     * onSaveInstanceState and read back in onCreate so onPrepareDialog has the same content after
     * recreation.
     */
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * These four keys are package-visible, unlike the ones above; they save the title text and the
     * refresh-menu flags.
     */
    static final String BUNDLE_STATUS_TEXT = "StatusText";
    static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Ids for the managed dialogs: showDialog and removeDialog take them, and onCreateDialog and
     * onPrepareDialog switch on them.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Request codes handed to requestPermissions; setRingtoneWithPermission and
     * onRequestPermissionsResult map 1, 2 and 3 to the ringtone, notification and alarm types
     * respectively.
     */
    private static final int RC_PERMISSION_SET_RINGTONE = 1;
    private static final int RC_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int RC_PERMISSION_SET_ALARM_SOUND = 3;
    /**
     * Code for the system write-settings screen started in requestSettingsPermission;
     * onActivityResult acts only on this code and passes every result on to super.
     */
    private static final int RC_SYSTEM_SETTINGS_PERMISSION = 50;

    // Static fields
    //

    private static boolean firstLaunch = true;

    /**
     * Static, so one helper serves every instance; isParentReachable asks it about this activity.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    // Instance fields
    //

    private String statusText;

    /**
     * -1 means not yet set; onCreate fills it, and both share paths pass it to AppInfo.getAppName
     * for the fallback text.
     */
    int themeColor = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Background color of the player controls, taken from onToolbarSwatchReady when that reports a
     * color other than -1.
     */
    private int toolbarColor;

    /**
     * Playlist shown in the list. After onServiceConnected adopts the service's object for a
     * matching source, this can be the very instance the service plays, so changes made here reach
     * playback too.
     */
    private Playlist playlist;
    /**
     * Replaced in onStart with the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * -1 in either field means no ringtone request is pending. pendingTrackIndex holds a
     * playlist position.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * One reused toast, so each message from showToast replaces the previous one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected, serviceBindRequested as soon as bindService
     * is called. onStart binds only when both are false, and onStop unbinds when either is true,
     * because a bind can be pending before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Filled only through cacheConnection. Every use of cacheService checks for null, and several
     * context menu actions fall back to starting AudioCacheService with an intent instead.
     */
    private CacheCallback cacheBinder;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Background reconciliation of cache flags; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retaining;
    private MenuItem refreshMenuItem;
    /**
     * Selects the playlist-manager path over building the playlist directly from resources; saved
     * in the bundle and checked by onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes that item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for a creation without saved state; allows one automatic start of track 0, after
     * which onServiceConnected or refreshPlaylistView clears it.
     */
    private boolean freshStart;

    /**
     * Switches for the context menu entries and the share action; onCreateItemContextMenu,
     * onContextItemSelected and onCreateOptionsMenu check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * showingTrackInfo is true while the info dialog is open, and its OK and cancel handlers clear
     * it. The strings below hold what onPrepareDialog shows, and a null or empty string hides that
     * section with its heading.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Root view of the info dialog, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView, restored by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * pendingTrackItem is the item whose info is being fetched and trackInfoTask the running
     * lookup; both are cleared once a result is shown, the lookup fails or it is cancelled.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a value written on one thread is seen by the thread that later reads it in
     * isNewErrorHtml.
     */
    volatile String lastErrorHtml;

    /**
     * Tints for the player controls and mode indicators; applyToolbarTheme replaces both starting
     * values.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Each run flips the current time label between visible and invisible, so repeated runs make
     * it blink. The timer is started when playback is paused and stopped on Preparing, Playing and
     * Stopped, and a null label makes a run do nothing.
     */
    private BlinkTimer timeBlinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Visibility the next blink run applies before inverting it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it touch views on that
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Playback binding. The service reaches the activity through ServiceBinder, so the cast only
     * holds for a service running in this process.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs on the main thread once bindService connects. The seek bar is refreshed first, then
        // a paused player starts the time blink, any playlist built before the connection is
        // reconciled with the service's, and finally both mode indicators are redrawn from the
        // saved preferences.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // Toggle time blink task according to playback state
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (timeBlinkTask != null) {
                    timeBlinkTask.start();
                }
            }

            // Move any restored playlist to the service
            if (playlist != null && audioService != null) {
                // A service with no playlist, or an empty one, receives the local playlist with
                // autoplay off, so connecting does not start sound by itself.
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // See if they are the same playlist
                    if (playlist.hasSameSource(p)) {
                        // Adopting the service's object shares its current index and playback
                        // state, and the adapter is pointed at it so the rows reflect what is
                        // playing.
                        playlist = p;

                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                // On a fresh start the first track plays when the service is stopped, or paused on
                // a different playlist; any other state is left alone. refreshPlaylistView makes
                // the same check, and whichever runs first with both a playlist and a service
                // clears freshStart, so it happens once.
                if (freshStart) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.hasSameSource(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    freshStart = false;
                }
            }

            // Update UI according to current shuffled state
            updateShuffleIndicator(getSavedPlaylistMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Called when the connection to the service is lost; only the flag is cleared here.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same in-process cast as the playback connection; switchCache then points the cache
            // service at the cache file named for this activity.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            cacheService.switchCache("Audio303019_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and cacheBinder; cacheService itself keeps its reference.
            cacheServiceBound = false;
            cacheBinder = null;
        }
    };

    /**
     * Builds the share text for one item. A non-empty title gets the non-empty album, artist and
     * year, comma-separated in that order inside parentheses, and a remote item also gets its uri.
     * For example title Song, no album, artist Band, year 1999 gives Song (Band, 1999), with a
     * space and the uri appended for a remote item. Without a title the uri alone is used, and a
     * null item gives an empty label; the result is always wrapped in the listening_to string.
     */
    private String formatTrackLabel(AudioItem item) {
        String label = "";

        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {

                    label += " (";
                    if (haveAlbum) {
                        label += album;
                        if (haveArtist) label += ", " + artist;
                        if (haveYear) label += ", " + year;

                    } else if (haveArtist) {
                        label += artist;
                        if (haveYear) label += ", " + year;

                    } else if (haveYear) {
                        label += year;
                    }
                    label += ")";
                }

                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }

            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                } else {
                    label = "";
                }
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Ringtone flow for the playlist item at trackIndex, which holds a playlist position and not
     * a RingtoneManager type. The code and position are stored first because the dialog and
     * permission callbacks read them back later.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Only the storage permission is checked here; Modify system settings is checked before
        // this method is reached, in onContextItemSelected and onActivityResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                // The positive button requests the permission with the stored
                                // code, so onRequestPermissionsResult resumes the flow. The
                                // negative button falls through to the default and drops the
                                // pending request.
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Yes button clicked
                                        ActivityCompat.requestPermissions(Audio303019.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // No button clicked
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the explanation with back or an outside tap also drops
                            // the pending request.
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // We already have the permission
            switch (requestCode) {
                // The request code picks the RingtoneManager type, and a code outside these three
                // sets nothing. The pending fields are cleared either way, because no callback
                // follows this path.
                case RC_PERMISSION_SET_RINGTONE:
                    setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case RC_PERMISSION_SET_NOTIFICATION_SOUND:
                    setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case RC_PERMISSION_SET_ALARM_SOUND:
                    setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sets the playlist item at trackIndex as the given RingtoneManager type. External storage
     * must be mounted, and every refusal is reported with a toast.
     */
    private void setRingtoneFromPlaylist(int trackIndex, int type) {
        // Every path below needs mounted external storage. Without it, the last branch reports the
        // failure naming the sound type, for example the alarm_sound string for TYPE_ALARM.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {

                AudioItem item = null;
                // An out-of-range position leaves item null, and the flow ends at the
                // could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Live streams are refused for every type. Without a phone radio only
                    // TYPE_RINGTONE is refused, so notification and alarm sounds can still be set.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();

                    } else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones are not set on devices without a phone radio
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    } else {
                        // Hand the item over to SetRingtoneService
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, the playlist folder and the type as
                        // extras. The activity's part ends here; SetRingtoneReceiver is registered
                        // for the service's result broadcasts.
                        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }

                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException, so callers pass only the three types above.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private boolean hasCellularRadio() {
        // Devices without a phone radio report PHONE_TYPE_NONE
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio, so the ringtone entry stays
        // available.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The view is looked up once and cached; onStop and playTrackAt reset the cache to null.
     * statusText is stored even when no view exists, so onSaveInstanceState still keeps the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks up the seek bar on every call, since onStop nulls it. The bar is enabled only when the
     * service plays this playlist. A prepared player sets the max to the duration, fills both time
     * labels and, while playing, schedules progressUpdater; an unprepared one leaves progress at
     * 0. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Set the seek bar's position
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null cached title view means onStop or playTrackAt reset it, so the title
                    // is refreshed from the service here.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 is shown as progress 0 and 0:00; the same rule applies to
                    // the total time below.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second refresh chain; progressUpdater reposts itself
                        // while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags act. Each progress change seeks the service if it still plays
                // this playlist, and it updates the time label either way. Each call installs a
                // new listener, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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

                // Pause shows only while the service is playing this playlist;
                // updatePlayPauseButtons rechecks the playlist match itself.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Runs on the UI thread through seekBar.postDelayed, about once a second. The chain ends when
     * playback stops, or when the seek bar or service reference has been cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Asks Audio303019_PlaylistManager to load the saved playlist JSON, passing maxAge through in
     * milliseconds. PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * broadcasts that report the outcome.
     */
    private void refreshPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.action.LOAD",
                null, this, Audio303019_PlaylistManager.class);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME",
                "Audio303019_playlist.json");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, passing this activity for its three listener roles, and
     * afterwards only swaps the adapter's playlist. The list then scrolls to the listIndex that
     * savePlaylistPosition stored, or to 0. On a fresh start it also makes the same one-time
     * autoplay check as onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // Set up the song list
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio303019));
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
            if (freshStart && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.hasSameSource(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                freshStart = false;
            }
        }
    }

    /**
     * Null stats, or the object StreamStats.empty() returns, give only the item title and no
     * stream section. Otherwise a non-empty song title follows after a blank line: Station with
     * song Live gives Station, two line separators, then Live. The stream section lists status,
     * listeners, peak, maximum and bitrate. Artist, album and year are always emptied, which hides
     * those sections.
     */
    private void populateTrackInfo(AudioItem item, StreamStats stats) {
        if (stats == null || stats == StreamStats.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String nl = System.getProperty("line.separator");

            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + stats.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A nonzero streamStatus counts as online. The listener counts and bitrate follow on
            // separate lines.
            trackInfoShoutcast =
                    (stats.streamStatus != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline))

                            + nl + getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners) + nl
                            + getString(R.string.metadata_peak_listeners, stats.peakListeners) + nl
                            + getString(R.string.metadata_max_listeners, stats.maxListeners) + nl
                            + getString(R.string.metadata_bitrate, stats.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The task and pending item are dropped at once, and the dialog swap is posted to handler, so
     * it runs on the main thread whichever thread calls this. The progress dialog is removed
     * before the info dialog opens scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    populateTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called by the tag callback and the fallback runnable before they fill the fields: the
     * lookup is over, and no field from the previously shown track survives.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
        trackInfoShoutcast = trackInfoDescription = "";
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
     * SHUFFLE only retints the current icon; SEQUENTIAL also resets the drawable before tinting it
     * inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which can be the same
     * object. It then refreshes the rows, the indicator and the PLAYLIST_MODE preference that
     * getSavedPlaylistMode reads. A null or empty status shows no toast, which is how the options
     * menu sets the mode quietly.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When hasSameOrder reports that the service's playlist already follows the
                // local order, a second shuffle is skipped. Otherwise the two orders would drift
                // apart.
                if (playlist == null || !p.hasSameOrder(playlist)) {
                    p.shuffle();
                }
            }
        }

        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs =
                getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the saved mode is in place before anything reads
                // it back.
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the repeat icon and differ only
     * in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, redraws the indicator and stores
     * REPEAT_MODE for getSavedRepeatMode. The status toast follows the same rule as in
     * setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs =
                getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible, in the activity's own
     * preferences, which refreshPlaylistView reads back. The playback state name and current index
     * are stored alongside when a playlist exists. The shuffle and repeat modes live in a separate
     * shared preferences file.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * Used when Modify system settings is missing. The pending fields are stored first. The
     * positive button opens the system screen for this package, and onActivityResult with
     * RC_SYSTEM_SETTINGS_PERMISSION resumes through setRingtoneWithPermission if access was
     * granted. Negative and cancel drop the request.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes button clicked
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.koyal"));
                                startActivityForResult(intent, RC_SYSTEM_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // No button clicked
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * True only when the service holds a playlist with the same source as the local one. Most
     * controls use this to choose between steering the service and moving the local list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.hasSameSource(audioService.getPlaylist()));
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this playlist, so playback of another playlist shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean play = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks for a file at the path the cache service gives for the uri; without a bound cache
     * service or a uri, nothing counts as cached.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Settings.System.canWrite is consulted from API 23 on; earlier versions are treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Null or empty messages are skipped; the toast is created once with LENGTH_SHORT and reused
     * for every later message.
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
     * Off the main thread, reconciles each playlist item's cache entry with the files on disk and
     * with what the service is playing, then refreshes the rows if anything changed. activity must
     * be set before execute, since doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio303019 activity;

        @Override
        protected final Object doInBackground(Object[] pa) {
            boolean changed = false;

            // Nothing is checked without both a playlist and a bound cache service, and the result
            // is then false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = AudioPreferences.isCachingEnabled();
                boolean autoCache = AudioPreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // cuePlaying is true when the service plays this playlist; otherwise a
                    // placeholder from AudioItem.empty stands in for the current item.
                    boolean cuePlaying = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
                    AudioItem current;
                    if (cuePlaying) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    int size = activity.playlist.size();

                    // The loop checks isCancelled on each step, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; (i < size && !isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean itemMatchesCurrent = item.matches(current);

                            if (activity.cacheService.contains(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                // Clear the downloaded flag when the cached file can't be used
                                if (cacheItem.downloaded
                                        && !(cachingEnabled && activity.isCachedFileAvailable(itemUri))) {
                                    activity.cacheService.setDownloaded(itemUri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued entry for a remote, non-live
                                // item gets a download request; this does not count as a change.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING is reset to STOPPED
                                    // unless it is the item the service is playing from this
                                    // playlist.
                                    if (!cuePlaying || !itemMatchesCurrent) {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item is marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused; other states leave its entry
                            // unchanged. Each such mark counts as a change, so the rows refresh on
                            // every run while something plays.
                            if (cuePlaying) {
                                // Update current track cache status
                                if (itemMatchesCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(itemUri,
                                                    CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setStatus(itemUri,
                                                    CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;

                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(itemUri,
                                                CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }

                } else {
                    // Without a playback service only the downloaded flags are checked.
                    int size = activity.playlist.size();

                    for (int i = 0; (i < size && !isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            // Clear the downloaded flag when the cached file can't be used
                            if (activity.cacheService.contains(itemUri)
                                    && activity.cacheService.getItem(itemUri).downloaded
                                    && !(cachingEnabled && activity.isCachedFileAvailable(itemUri))) {
                                activity.cacheService.setDownloaded(itemUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The flag is returned boxed because the task uses raw Object types; onPostExecute
            // casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task or an unchanged cache leaves the list alone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A color of -1 means take the primary text color of the toolbar theme; if there is no toolbar
     * theme, activeTint keeps its previous value. The inactive tint is derived from the active one
     * when a toolbar theme exists and otherwise equals it. Play, pause, previous, next, the title
     * and both time labels get the active tint, and the two mode indicators get the inactive one.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeTint = color;
        }

        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
        }

        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView status = (TextView) findViewById(R.id.track_title);
        if (status != null) {
            status.setTextColor(activeTint);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeTint);
        }

        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeTint);
        }
    }

    /**
     * Builds the event name audio_event from the fixed word Audio.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Activity lifecycle events
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the player controls and the list, restores dialog and title state, then picks
        // how the playlist is obtained; binding and receivers are left to onStart.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio303019_activity_title);

        // The controls layout is inflated into the stub before the button lookups below, so
        // controls from that layout can be found. A null result hides the stub.
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout instead of
            // taking one from the stub.
            controlsView.setInflatedId(-1);
            View inflated = controlsView.inflate();
            if (inflated == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields; the other buttons are looked up only to attach this
        // listener. A missing view is skipped.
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

        // The list is set up before the playlist step below, because refreshPlaylistView needs the
        // recycler and its layout manager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor starts at -1 in every new instance, so this runs on each creation.
        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameId(this);
        }

        boolean restoredTrackInfo = false;

        // Dialog and title state are restored first, so the playlist step below can tell whether
        // track info was open or being fetched.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastErrorHtml = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            // A restored pending item means a track info lookup was running before recreation.
            if (pendingTrackItem != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        // Only a creation without saved state may auto-play track 0.
        freshStart = (savedInstanceState == null);
        // When no load is running, the resource arrays decide the path: an expandable playlist
        // goes through the playlist manager, and any other is built here at once.
        if (!Audio303019_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio303019_track_types, R.array.Audio303019_track_files);

            if (playlistExpandable) {
                // Keeps the refresh menu item, since an expandable playlist can be expanded again.
                // DAY_IN_MILLIS is 86,400,000 ms and is passed whenever track info is neither open
                // nor being fetched.
                needRefreshAction = true;
                // Load the saved playlist file; a max age of 0 forces a reload
                refreshPlaylistFile((showingTrackInfo || restoredTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Build the playlist directly from the resource arrays
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                // expandPlaylist builds the same id, so both paths describe one playlist.
                builder.id = "Audio303019" + '/' + "playlist_785939_504518_303019";
                Playlist.PlaylistExpander expander = builder.withResources(this,
                        R.array.Audio303019_track_files,
                        R.array.Audio303019_track_titles,
                        R.array.Audio303019_track_descriptions,
                        R.array.Audio303019_track_types);
                // Shuffle and repeat come from the saved preferences, so the built playlist
                // matches the indicators.
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getSavedPlaylistMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.activityClassName = getClass().getName();

                // refreshPlaylistView follows at once, so the rows appear before the service
                // connects.
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running, so the receiver will supply the playlist. The flags are
            // recomputed only on a fresh start, since a restored bundle already holds them, and
            // the spinner starts if the manager is expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio303019_track_types, R.array.Audio303019_track_files);
            }

            if (Audio303019_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The stream volume is adjusted using the volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load Ad Helper
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation of the default display.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Tint the playback controls
        applyToolbarTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the fixed argument material.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio303019_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls as they are. The foreground color goes to
        // applyToolbarTheme, where -1 falls back to the toolbar theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The pending item is written only while a lookup is running, so onCreate reads its
        // absence as no lookup.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(BUNDLE_LAST_BAD7_HTML, lastErrorHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise
        // nothing is written, and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving the list position on every pause lets refreshPlaylistView scroll back to it
        // later.
        savePlaylistPosition();

        retaining = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only the playlist-manager path reacts. An EXPANDED status expands again, a SAVED one
        // reloads the file with a one-day age limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refreshAds();

            PlaylistStatus status = Audio303019_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Rebinds the service, re-registers the three receivers and refreshes the seek bar; onStop
     * undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Fetch the player type from the podcast preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Guarded so a second onStart before onStop does not bind twice; onServiceConnected sets
        // serviceBound.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // Create the connection - bindService() will create and start service as needed
            Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only after onStop has cleared it, so
        // registrations stay paired with the unregister calls there.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.TRACK_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.ERROR");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.RINGTONE_SET");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.ERROR");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.broadcast.ERROR");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // This usually runs before the service connects; with no service the bar is disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    /**
     * Reverses onStart and ends background work: the playlist is saved, the cache task cancelled,
     * the service unbound, the receivers unregistered and the cached views dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist session
        if (playlistExpandable &&
                !Audio303019_PlaylistManager.isSaving(this)) {
            // Skipped while a save is already running or when the playlist is built from
            // resources.
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            // Called even for a bind that has not connected yet; both flags are reset so the next
            // onStart binds again.
            unbindService(playbackConnection);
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

        // Nulling the title view makes the next updateSeekBar refresh the title from the service.
        trackTitleView = null;

        // A null seek bar also ends any pending progressUpdater chain at its next run, and
        // updateSeekBar looks it up again.
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A lookup still running is cancelled and dropped together with its pending item.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Dropping the service reference and stopping the blink timer end the remaining UI
        // updates.
        audioService = null;
        timeBlinkTask.stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // If access is now granted and a request is pending, the flow resumes through
        // setRingtoneWithPermission, which may still ask for the storage permission. Without the
        // grant the pending request is dropped.
        if (requestCode == RC_SYSTEM_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Now that we have "Modify system settings" permission, set the ringtone
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Permission to modify system settings was not granted
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code picks the type. A denial, or an empty result array from an interrupted
        // request, sets nothing. The pending fields are cleared after every result, including
        // codes passed to super.
        switch (requestCode) {
            case RC_PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case RC_PERMISSION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case RC_PERMISSION_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Click events
    //

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the local playlist to the service and starts it at the playlist's
                    // current index, or at 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                // Pause and stop send their action to the service whichever playlist it is
                // playing.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous goes to the service; otherwise
                // only the local cursor moves and the rows refresh, with no sound.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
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

            } else if (id == R.id.next) {
                // Same choice as previous, using a manual advance for the local cursor.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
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

            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle/sequential
                if (getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Set new mode to SHUFFLE
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));

                } else {
                    // Set new mode to SEQUENTIAL
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycle through the repeat modes
                Playlist.RepeatMode currentMode = getSavedRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                // saved mode rather than the playlist's field.
                switch (currentMode) {
                    case OFF:
                        // Change mode to ONE_TRACK
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // Change mode to ALL_TRACKS
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // Change mode to OFF
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    // Options menu
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is forced onto the toolbar with the share icon; otherwise
        // it is removed.
        if (shareActionEnabled) {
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

        // The refresh item is kept only when needRefreshAction is set; a spinner requested before
        // the menu existed starts now that the item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload receives the inflater and menu along with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, checks the submenu entries that match the saved shuffle and
        // repeat modes.
        MenuItem submenuParent = menu.findItem(R.id.shuffle_mode);
        if (submenuParent != null) {
            SubMenu submenu = submenuParent.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getSavedPlaylistMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        submenuParent = menu.findItem(R.id.repeat_mode);
        if (submenuParent != null) {
            SubMenu submenu = submenuParent.getSubMenu();
            if (submenu != null) {
                int id;
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * getString falls back to OFF, and valueOf never returns null, so the fallback to the playlist
     * or service below runs only if getSharedPreferences returned null. A stored name that is not
     * a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getSavedRepeatMode, using PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {

            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat entries act only when a playlist exists; without one they fall through to
            // super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first, so the list returns to it when
                // PLAYLIST_EXPANDED triggers refreshPlaylistView.
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            case R.id.share:
                String label = "";

                // With a prepared player the text comes from the service: its now-playing text
                // unless that is the no_track placeholder, plus the uri of a remote item.
                // Otherwise the playlist's current item is formatted, and an empty label falls
                // back to the app name text.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (label.length() > 0) {
                            label += " ";
                        }
                        label += item1.uri;
                    }
                } else if (playlist != null) {
                    int savedIndex = playlist.getCurrentIndex();
                    if (savedIndex != -1) {
                        label = formatTrackLabel(playlist.getCurrentItem());
                    }
                }

                if (label.length() == 0) {
                    label = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(sharingIntent);
                processed = true;
                break;

            // Reported as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * If the refresh item exists the spinner starts now. Otherwise the request is kept in
     * startProgressWhenReady, which onCreateOptionsMenu and onSaveInstanceState pick up.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any remembered request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // Playlist Context Menu
    //

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action, and its item id carries the playlist position,
        // which onContextItemSelected reads back. Nothing is added for an invalid position, and
        // the ringtone entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id with the position taken from the item id. Groups 1 to 3 check
     * Modify system settings first, then go through setRingtoneWithPermission. Every handled group
     * returns true even when its action was skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean selected = false;

        int menuItemIndex = item.getItemId();
        // An item id of -1 carries no position, so the base class handles it.
        if (menuItemIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RC_PERMISSION_SET_RINGTONE, menuItemIndex);
                        } else {
                            requestSettingsPermission(RC_PERMISSION_SET_RINGTONE, menuItemIndex);
                        }
                    }
                    selected = true;
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RC_PERMISSION_SET_NOTIFICATION_SOUND, menuItemIndex);
                        } else {
                            requestSettingsPermission(RC_PERMISSION_SET_NOTIFICATION_SOUND, menuItemIndex);
                        }
                    }
                    selected = true;
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RC_PERMISSION_SET_ALARM_SOUND, menuItemIndex);
                        } else {
                            requestSettingsPermission(RC_PERMISSION_SET_ALARM_SOUND, menuItemIndex);
                        }
                    }
                    selected = true;
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        // Builds the text for that row with formatTrackLabel and falls back to the
                        // app name text when it is empty; a missing playlist or item is reported
                        // by toast instead.
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(menuItemIndex);
                            if (item1 != null) {
                                String text = formatTrackLabel(item1);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeColor));
                                }
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    selected = true;
                    break;

                // Stores the item and shows the progress dialog; onPrepareDialog for that dialog
                // starts the lookup from pendingTrackItem.
                case 6:
                    // Open track info dialog
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(menuItemIndex);
                        if (item1 != null) {
                            item1.trackType.isLiveStream();
                            pendingTrackItem = item1;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    selected = true;
                    break;

                // Groups 11 and 12 request a download of a remote, non-live item. The request goes
                // to the bound cache service, or to AudioCacheService through a DOWNLOAD intent.
                // Group 11 sets the autoplay extra to true and group 12 to false.
                case 11:
                    // Cache track before "Play" action
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(menuItemIndex);
                        if (item1 != null && item1.isRemote()) {
                            if (!item1.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(item1.uri, false, true);

                                } else {
                                    Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI",
                                            item1.uri);
                                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUTOPLAY",
                                            true);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    selected = true;
                    break;

                case 12:
                    // Cache track
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(menuItemIndex);
                        if (item1 != null && item1.isRemote()) {
                            if (!item1.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(item1.uri, false, false);

                                } else {
                                    Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI",
                                            item1.uri);
                                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    selected = true;
                    break;

                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    // Cancel the cache download
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(menuItemIndex);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    selected = true;
                    break;

                // Groups 14 and 15 both restart playback at the selected row through playTrackAt.
                case 14:
                    // Switch playback to local file
                    playTrackAt(menuItemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    selected = true;
                    break;

                case 15:
                    // Switch playback to stream
                    playTrackAt(menuItemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    selected = true;
                    break;

                // Pause and stop act only when the service plays this playlist and the row is its
                // current track; autoplay is turned off first.
                case 16:
                    // Pause playback at selected track
                    if (audioService != null && playlist != null) {
                        if (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    selected = true;
                    break;

                case 17:
                    // Stop playback at selected track
                    if (audioService != null && playlist != null) {
                        if (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    selected = true;
                    break;

                case 18:
                    // Reset the bookmark of the selected track
                    if (audioService != null && playlist != null) {
                        boolean matchingCuePlaying =
                                (playlist.hasSameSource(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(menuItemIndex));
                        boolean updatedLocalSetting = false;

                        // When the service is playing this playlist and the track is the current one,
                        // playback is also moved back to 0. Otherwise only the stored bookmark is
                        // reset.
                        if (matchingCuePlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPriority(playlist.getUri(menuItemIndex), 0);
                            }
                            updatedLocalSetting = true;

                        } else {
                            if (cacheService != null) {
                                cacheService.setPriority(playlist.getUri(menuItemIndex), 0);
                                updatedLocalSetting = true;
                            }
                        }
                        if (updatedLocalSetting) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    selected = true;
                    break;

                // Deletion goes to the bound cache service, or to AudioCacheService through a
                // DELETE intent.
                case 19:
                    // Delete cached copy
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(menuItemIndex);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item1.uri);
                            } else {
                                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI",
                                        item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    selected = true;
                    break;

                default:
                    selected = super.onContextItemSelected(item);
                    break;
            }

        } else {
            selected = super.onContextItemSelected(item);
        }

        return selected;
    }

    // Dialogs
    //

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds each managed dialog once; onPrepareDialog fills it before every showing. The info
        // view is kept in trackInfoView, and OK or cancel clears showingTrackInfo.
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Track Info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent, since the dialog supplies its own container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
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
                break;

            // Cancelling the progress dialog cancels a running lookup and removes the dialog, so
            // the next request builds it afresh; with no task running, cancel only dismisses it.
            case GETTING_TRACK_INFO_DIALOG:
                // Getting track info dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            }
                        });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, each section shows its text or hides with its heading and divider when
     * the text is null or empty, and a missing title shows track_has_no_title. For the progress
     * dialog, this is where the lookup for pendingTrackItem starts, so each showDialog call starts
     * a new one.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                boolean show;

                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View line = trackInfoView.findViewById(R.id.artist_heading);
                View view = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                show = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                if (show) {
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                line = trackInfoView.findViewById(R.id.album_heading);
                view = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                show = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                if (show) {
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                line = trackInfoView.findViewById(R.id.year_heading);
                view = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                show = (trackInfoYear != null && trackInfoYear.length() > 0);
                if (show) {
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                line = trackInfoView.findViewById(R.id.shoutcast_heading);
                view = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                show = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                if (show) {
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                line = trackInfoView.findViewById(R.id.description_heading);
                view = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                show = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                if (show) {
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scroll =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll runs after layout, when the content height is
                            // known; the scroll is restored only in the branch that shows a
                            // description.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }

        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Query the server for track info
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams query stream metadata through MetadataTask, unless the uri equals
                // lastErrorHtml, in which case empty stats are shown at once.
                if (item.trackType.isLiveStream()) {
                    final String url = item.uri;
                    if (isNewErrorHtml(url)) {
                        pendingTrackItem = item;
                        MetadataTask.LoadListener listener =
                                new Audio303019_MetadataCallback(this, item);
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamStats.empty());
                    }
                } else {
                    // Other items read their tags, assets through AssetMetadataTask on a file
                    // descriptor and anything else through FileMetadataTask on the uri; both
                    // report to the album-art callback.
                    pendingTrackItem = item;
                    InfoCallback listener = new Audio303019_AlbumArtCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;

                            // A non-empty playlist folder prefixes the asset path; folder sounds
                            // with uri a.mp3 gives sounds/a.mp3.
                            if (playlist != null && playlist.folder != null
                                    && !"".equals(playlist.folder)) {
                                path = playlist.folder + '/' + path;
                            }

                            // openFd throws an IOException for a missing asset and also for one
                            // stored compressed. Either way, the catch below closes the progress
                            // dialog and shows the item's own info.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});

                        } catch (IOException e) {
                            // The fallback is posted rather than run here, so its dialog changes
                            // happen after this prepare call returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio303019_ErrorRunnable(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // No track was selected; close the progress dialog and report it
                    handler.post(new Audio303019_NoItemRunnable(this));
                }
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button id; back or an outside
     * tap goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for any non-null string that differs from lastErrorHtml, and null is never new. While
     * lastErrorHtml is null, every non-null string counts as new.
     */
    private boolean isNewErrorHtml(String html) {
        return (html != null && !html.equals(lastErrorHtml));
    }

    // Service event receivers
    //

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives SetRingtoneService's result broadcasts; neither branch changes the UI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                // Nothing to show once the ringtone is set
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.ERROR"
                    .equals(action)) {
                // Errors are not shown
            }
        }
    }

    /**
     * The playlist reaches the manager through a static setter called just before the service
     * starts, not through an extra; the file name matches the one refreshPlaylistFile loads.
     */
    private void savePlaylistFile() {
        Intent intent =
                new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.action.SAVE", null,
                        this, Audio303019_PlaylistManager.class);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME",
                "Audio303019_playlist.json");
        Audio303019_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Publishes a playlist with the same id and saved modes as onCreate's direct build, and passes
     * the four resource array ids and the file name as extras with saving after expansion
     * requested. It then starts the spinner, which PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * stops.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio303019_PlaylistManager.class);

        // Describe the playlist that the manager should expand from the resource arrays
        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.id = "Audio303019" + '/' + "playlist_785939_504518_303019";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getSavedPlaylistMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio303019_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio303019_track_files);
        intent.putExtra(
                "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio303019_track_titles);
        intent.putExtra(
                "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio303019_track_descriptions);
        intent.putExtra(
                "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio303019_track_types);

        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME",
                "Audio303019_playlist.json");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshAnimation();
    }

    // Hands the new playlist to the service, keeping the current track where the playlists match
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no current service playlist, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // Compares with the playlist field, which both callers have already pointed at
                // newPlaylist; an equal playlist skips the index mapping.
                if (!current.isEqualTo(playlist)) {
                    // If the service is playing some other playlist, it keeps playing it.
                    // Returning here also skips the setPlaylist call at the end, so the new
                    // playlist reaches the service only when hasSameSource says they match.
                    if (!current.hasSameSource(newPlaylist)) {
                        return;
                    }
                    // Update index of currently-playing cue and keep it that way
                    int savedIndex = current.getCurrentIndex();
                    // The service's index is kept if it still names the playing item; otherwise
                    // the playing item is looked up in the new playlist, first as an item, then by
                    // uri. If the track sat at index 4 before and at 2 after a reload, the new
                    // current index becomes 2; if it is not found, the index is left unchanged.
                    if (savedIndex == -1 || !AudioItem.areSame(
                            current.getItem(savedIndex),
                            audioService.getCurrentItem())) {
                        // Current index is not set in playlist, so try track item
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            savedIndex = newPlaylist.indexOf(item);
                            if (savedIndex == -1) {
                                savedIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            savedIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(savedIndex)) {
                        newPlaylist.setCurrentIndex(savedIndex);
                    }
                }
                // The new playlist takes the service's playback state, so its rows show what the
                // service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Turns the manager's broadcasts into playlist swaps, service updates and spinner changes; it
     * is registered only between onStart and onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Determine how to handle the message
            if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Checked before the playlist is replaced, so it compares against the old one; it
                // is also true when the service holds no playlist.
                boolean playingCurrentPlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().hasSameSource(playlist)));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();

                Playlist p = Audio303019_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;

                    // The saved modes override whatever the loaded playlist held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedPlaylistMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    savePlaylistFile();

                    // A service that was on the old playlist, or on none, is moved onto the new
                    // object.
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Toggle time blink task according to playback state
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        // As in onServiceConnected, the time blinks while the service is paused on
                        // this playlist.
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (timeBlinkTask != null) {
                                timeBlinkTask.start();
                            }
                        }
                    }
                }

            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Playlist wasn't saved and needs to be expanded
                expandPlaylist();

            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playingCurrentPlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().hasSameSource(playlist)));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();

                Playlist p = Audio303019_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedPlaylistMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();

            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303019.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusExtra = intent.getStringExtra(
                        "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING stops the spinner; valueOf throws for a status name that is
                // not a PlaylistStatus constant.
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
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

    /**
     * Moves the local cursor to position, then plays only if the adapter yields an item and a
     * service reference exists, so without an adapter nothing plays. Nulling trackTitleView makes
     * the next updateSeekBar refresh the title, and when not bound the same play intent is reused
     * to bind again.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TRACK_INDEX", position);
                startService(intent);

                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this playlist, so events from another
     * playlist leave this screen untouched. After any state change the rows are also refreshed.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                // Determine how to handle the message
                if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.STATE_CHANGED".equals(action)) {
                    String extra =
                            intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.STATE");
                    intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
                    switch (state) {
                        // Preparing shows the service's title and the pause button, stops the
                        // blink and resets the bar and time to 0.
                        case Preparing:
                            // Get track name from service
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            // Reset and show the time
                            if (timeBlinkTask != null && currentTimeView != null) {
                                timeBlinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // Playing recomputes the seek bar, which restarts the progress chain.
                        case Playing:
                            // Update for newly-playing track
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            // Reset and show the time
                            if (timeBlinkTask != null && currentTimeView != null) {
                                timeBlinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows play and blinks the time until a later state stops the
                        // timer.
                        case Paused:
                            updatePlayPauseButtons(false);

                            // Blink the time until service leaves Paused state
                            if (timeBlinkTask != null) {
                                timeBlinkTask.start();
                            }
                            break;

                        // The seek bar may have been nulled in onStop, so it is looked up again.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            // Reset and show the time
                            if (timeBlinkTask != null && currentTimeView != null) {
                                timeBlinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Reset the status bar message
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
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
                        int position =
                                intent.getIntExtra(
                                        "com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }

                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text =
                            intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. Real text is blanked while the
                    // service is stopped and the title is not already the placeholder.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        // Reset the status bar message
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);

                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.ERROR".equals(action)) {
                    String text =
                            intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.ERROR_MESSAGE");
                    // A null message leaves the title as it is.
                    if (text != null) {
                        setTrackTitle(text);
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
}
