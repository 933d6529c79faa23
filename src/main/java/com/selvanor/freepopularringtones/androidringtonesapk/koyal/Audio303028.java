/*
 * Shows one list of audio tracks, lets the user play it through a bound AudioService, and turns a
 * track into a ringtone, notification or alarm sound. The activity sends every playback command as
 * a startService intent carrying an action that the service itself supplies. It learns what
 * happened from broadcasts, which update the controls, the seek bar and the list. The playlist is
 * either built at once from resource arrays or loaded and expanded by Audio303028_PlaylistManager,
 * which answers by broadcast. Shuffle and repeat modes persist in shared preferences; the scroll
 * position persists in the activity's own preferences. onStart binds the service and registers the
 * receivers, and onStop unbinds and unregisters them.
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

public class Audio303028 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
    AudioListAdapter.ContextMenuListener {
    private static boolean firstRun = true;

    /**
     * Starts at -1, meaning not yet resolved; onCreate fills it from AppInfo.getAppNameId once.
     * The share actions use it to name the app in the fallback "listening to" text.
     */
    int appVariant = -1;

    /**
     * Static, so every instance shares one checker; isParentReachable passes it this activity and
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * While a permission request is outstanding, these hold the context menu group (1 ringtone, 2
     * notification, 3 alarm) and the playlist index it was chosen for. -1 in either field means
     * nothing is pending. Every decline, cancel or completion path resets both to -1, and
     * onActivityResult resumes only when both are set.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;

    /**
     * Filled from the binder in playerConnection and set to null in onDestroy. Most handlers test
     * it for null, so commands given before the bind completes are dropped rather than queued.
     */
    private AudioService audioService;

    /**
     * Filled by cacheConnection. When it is null, the cache context menu actions reach
     * AudioCacheService by starting it with an intent instead.
     */
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheCallback cacheCallback;
    /**
     * The list shown in the RecyclerView. It can be replaced by the service's own instance when
     * both share a source, or by the list the playlist manager broadcasts as loaded or expanded.
     */
    private Playlist playlist;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast is reused, so quick successive mode changes replace the text on screen
     * instead of queueing several toasts.
     */
    private Toast statusToast = null;

    /**
     * Both tints begin as the same ARGB value; applyThemeColors recomputes them in onCreate and
     * again whenever a toolbar swatch arrives.
     */
    private int activeTint = 0xdfffffff;      // highlights like active shuffle/repeat
    private int inactiveTint = 0xdfffffff;    // faded toolbar icons

    /**
     * Set only when onToolbarSwatchReady receives a vibrant colour other than -1.
     */
    private int controlsBackgroundColor;

    /**
     * Looked up lazily and cached; updatePlayPauseButtons keeps exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set to null in onStop and looked up again by updateSeekBar. progressUpdater checks for null,
     * so a posted update that runs after onStop does nothing.
     */
    private SeekBar seekBar;
    /**
     * Set to null in onStop and in playTrackAt. updateSeekBar treats null as a sign to reload the
     * title from the service's now-playing text.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Saved under "StatusText" and re-applied in onCreate, so the title survives recreation even
     * before the service reconnects.
     */
    private String statusText; // last track title applied to {@link #titleView}

    /**
     * Cleared by whichever of onServiceConnected and refreshTrackList first has both a playlist
     * and a service. That method decides whether to start track 0.
     */
    private boolean initialLoad;        // true during the activity startup following onCreate
    private boolean configChangePending; // set while a configuration change retains this activity
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource arrays describe a list that the playlist manager must expand. It
     * decides whether the refresh action appears, whether onRestart reloads, and whether onStop
     * saves the list to file.
     */
    private boolean playlistExpandable;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item. Until then, startRefreshAnimation
     * only records its request in refreshSpinning.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is saved across
     * recreation.
     */
    private boolean needRefreshAction;

    /**
     * The two flags together stop onStart and playTrackAt from binding twice. onStop unbinds when
     * either flag is set, because a bind counts as held while the connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceConnectRequested = false;
    private boolean cacheBound;

    /**
     * All five are true here. They gate both the context menu entries and the handlers for those
     * entries.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Flipped on every blinker tick; it picks the visibility applied on the next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Used to post dialog work from the track info callbacks, so the dialog changes run after the
     * current call returns.
     */
    private final Handler handler = new Handler();

    /**
     * Read from the default display in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * The item whose details are being fetched. It is set before showDialog(3), read in
     * onPrepareDialog, and cleared when the fetch ends or is cancelled. It is saved as the
     * parcelable "GettingTrackInfo".
     */
    AudioItem trackInfoItem;

    /**
     * onPrepareDialog copies these strings into the info dialog. A null or empty value hides that
     * row's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The info dialog's scroll offset. onSaveInstanceState reads it from the live view, and
     * onPrepareDialog restores it with a post, after the view has been laid out.
     */
    int trackInfoScrollY;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel. onCreate uses it to load
     * the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog(2) and kept, so onPrepareDialog and onSaveInstanceState can reach
     * the dialog's views.
     */
    private View trackInfoView;

    /**
     * isNewHtml compares against it. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;      // URI for which no metadata request is made

    /**
     * Each of the three receivers is non-null exactly while it is registered, that is from onStart
     * until onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be this app's ServiceBinder; the service reference is taken from it.
            // Any other binder type would make this cast throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Syncs the seek bar, times and play/pause buttons to whatever the service is already
            // doing before the playlists are reconciled.
            updateSeekBar();
            // A service that is already paused makes the current time blink straight away, as the
            // Paused broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // audioService was just assigned, so in practice this waits only for a playlist. If
            // onCreate's playlist is still loading, the playlist manager receiver reconciles it
            // later.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that already holds a non-empty list keeps it. The activity adopts the
                // service's instance only when both lists come from the same source, so the
                // current index and playback state shown match the service. Otherwise the service
                // is given this list without autoplay.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // An audio service already exists with a playlist.  Restore it, if it
                    // is the same one we're now displaying.
                    if (playlist.hasSameSource(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Only on the first connection after a fresh onCreate. Example: if the service is
                // paused on another list, track 0 of this list starts; if it is paused on this
                // list, it stays paused.
                if (initialLoad) {
                    boolean isCurrentPlaylist = playlist.hasSameSource(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }
            updateModeIcons();
        }

        @Override public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. The audioService reference is kept, so later calls still
            // reach the old object until onDestroy clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder cast as the player connection; the service must hand out a
            // ServiceBinder.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Points the cache service at this activity's own cache data file, so cache states are
            // kept per activity.
            cacheService.switchCache("Audio303028_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheCallback = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility, so two ticks make one on/off cycle. The null check
            // covers ticks that arrive before the time view has been looked up.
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

    // Moves the seek bar along with playback once a second.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself one second later only while the service reports playing, so the
            // loop ends by itself on pause or stop; updateSeekBar starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // The service reports -1 when the position is unknown; the time label then
                    // reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio303028.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private static String getEventName() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the activity's own title string.
        return getString(R.string.Audio303028_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onClick(View view) {
        // Dispatch is by view id against the music control buttons wired in onCreate.
        if (view == null) {
            return;
        }
        int i = view.getId();
        // Play hands the displayed list to the service first, so the service plays this list even
        // if it held another. It sends the play action with the list's current index (0 when there
        // is no list) and player type 0. Without a bound service the tap does nothing.
        if (i == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (i == R.id.pause) {
            // Pause and stop act on whatever the service is playing, even a list from elsewhere.
            if (audioService != null) {
                startService(new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass()));
            }
        } else if (i == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (i == R.id.prev) {
            // If the service holds this list, the service steps back. Otherwise only the displayed
            // selection moves and the list is redrawn. Without a list, a toast reports it.
            if (isPlaylistPlaying()) {
                startService(new Intent(
                                audioService.getPreviousAction(),
                                null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (i == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(
                    audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Same split as previous; the advance is tagged MANUAL for the playlist's own
                // rules.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (i == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and passes a toast text for each.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (i == R.id.indicator_repeat) {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // with a toast naming each new mode.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // 50 is the request code that requestWriteSettingsPermission uses for the system
        // write-settings screen. The outcome is decided by checking canWriteSettings again, not by
        // resultCode. With permission and a pending choice, the flow moves on to the storage
        // permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    setRingtoneWithPermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Composes the "listening to" text for a track, suitable for sharing.
    private String buildListeningText(AudioItem item) {
        // Stays empty for a null item, so the format string then gets an empty argument.
        String fmt = "";
        if (item != null) {
            fmt = item.title;
            if (fmt != null && fmt.length() > 0) {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                hasArtist = (artist != null && artist.length() > 0);
                hasAlbum = (album != null && album.length() > 0);
                hasYear = (year != null && year.length() > 0);
                // Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)".
                // With only an album it gives "Song (Alb)"; with none of the three it stays
                // "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    fmt += " (";
                    if (hasArtist) {
                        fmt += artist;
                        if (hasAlbum) {
                            fmt += ", " + album;
                        }
                        if (hasYear) {
                            fmt += ", " + year;
                        }
                    } else if (hasAlbum) {
                        fmt += album;
                        if (hasYear) {
                            fmt += ", " + year;
                        }
                    } else if (hasYear) {
                        fmt += year;
                    }
                    fmt += ")";
                }
                // Remote items get their URI appended after a space, so the shared text points to
                // the stream or file.
                if (item.isRemote()) {
                    if (fmt.length() > 0) {
                        fmt = fmt + " ";
                    }
                    fmt = fmt + item.uri;
                }
            } else {
                // With no title, the URI stands in its place; with neither, the text is empty.
                if (item.uri != null && item.uri.length() > 0) {
                    fmt = item.uri;
                } else {
                    fmt = "";
                }
            }
        }
        return getString(R.string.listening_to, fmt);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray () {
        // The possible parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    @Override
    protected boolean isParentReachable () {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate wires the controls and the list, restores saved state, and then starts or
        // builds the playlist. Theme colours are applied last.
        setToolbarTitle(R.string.Audio303028_activity_title);

        // The controls stub inflates the music_controls layout. With NO_ID, the inflated root
        // keeps the id from its own layout, and the stub is hidden if nothing was inflated.
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.music_controls);
            v.setInflatedId(View.NO_ID);
            View inflated = v.inflate();
            if (inflated == null) {
                v.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached, so they are looked up only when null.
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

        // The layout must contain R.id.recycler; it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (appVariant == -1) {
            appVariant = AppInfo.getAppNameId(this);
        }

        boolean hasTrackInfoItem = false;
        // The keys match onSaveInstanceState exactly; a renamed key on one side silently loses
        // that value.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // A pending fetch that survives recreation also forces a fresh playlist load
                // below.
                hasTrackInfoItem = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restores the title label, and setTrackTitle also stores statusText again.
            if ((statusText = savedInstanceState.getString("StatusText")) != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start counts as an initial load, so recreation after rotation never
        // auto-starts track 0.
        initialLoad = savedInstanceState == null;

        // When the playlist manager is idle, an expandable list is loaded from its saved file, and
        // any other list is built here from resources. The maximum age is 0 when the info dialog
        // was showing or a fetch was pending, otherwise one day (DateUtils.DAY_IN_MILLIS,
        // 86,400,000 ms).
        if (!Audio303028_PlaylistManager.isLoadingOrExpanding(Audio303028.this)) {
            playlistExpandable = Playlist.isExpandable(Audio303028.this,
                R.array.Audio303028_track_types,
                R.array.Audio303028_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || hasTrackInfoItem ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable list is built at once from four parallel resource arrays. It
                // gets a fixed id, the modes saved in preferences, and this class's name, and it
                // is shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio303028/playlist_785939_504518_303028";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio303028_track_files,
                        R.array.Audio303028_track_titles, R.array.Audio303028_track_descriptions,
                        R.array.Audio303028_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshTrackList();
            }
        } else {
            // While the manager is busy, its result arrives later by broadcast. The expandable
            // flag is recomputed only on a fresh start, since a restored value already exists
            // otherwise.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio303028.this,
                        R.array.Audio303028_track_types,
                        R.array.Audio303028_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Marks the refresh action as spinning so it reflects an expansion already in
            // progress.
            if (Audio303028_PlaylistManager.isExpanding(Audio303028.this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = windowManager.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
        // -1 asks applyThemeColors to take the tints from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog (int id) {
        // Dialog 2 shows track details and dialog 3 is the progress dialog shown during a fetch.
        // onPrepareDialog fills dialog 2 and starts the fetch for dialog 3.
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so onCreate does not force a fresh
                // load after the dialog has been dismissed.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and drops the item.
                // removeDialog discards the managed dialog, so the next showDialog(3) builds it
                // again and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is pinned to the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed. A spin requested before the menu existed,
        // recorded in refreshSpinning, starts now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The fetch is cancelled so its callback cannot reach a destroyed activity. The service
        // reference is dropped, and the blinker stops posting ticks.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinker.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        // Items handled here set processed; any item left unprocessed also goes to the superclass.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, because refreshTrackList restores
                // it once the expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            case R.id.share:
                String title = "";
                // The share text comes from the service's now-playing text while a track is
                // prepared, unless that text is the no-track placeholder. A remote current item
                // adds its URI. Without a prepared service, the text comes from the displayed
                // list's current item through buildListeningText.
                if (audioService != null && audioService.isPrepared()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                    } else {
                        title = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title = title +  " ";
                        }
                        title = title + currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = buildListeningText(playlist.getCurrentItem());
                    }
                }
                // An empty text falls back to "listening to" followed by the app name for this
                // variant.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appVariant));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                processed = true;
                break;

            case R.id.shuffle_mode_off:
                // processed stays false for both shuffle items, so they are also passed to
                // super.onOptionsItemSelected after the mode is set.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                 break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                 break;

            case R.id.repeat_mode_off:
                // Without a playlist, the repeat items change nothing and are passed to the
                // superclass.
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

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                processed = true;
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause saves the scroll position, the playback state and the current index, for
        // refreshTrackList and later runs.
        savePlaylistPosition();
        configChangePending = false;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields on every show. Each of the five optional
        // rows is hidden as a whole (heading, divider and text) when its field is null or empty.
        // Example: an empty trackInfoArtist hides all three artist views.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView;
                View artistHeading;
                View artistLine;
                TextView artistTextView;
                View albumHeading;
                View albumLine;
                TextView albumTextView;
                View yearHeading;
                View yearLine;
                TextView yearTextView;
                View shoutcastHeading;
                View shoutcastLine;
                TextView shoutcastTextView;
                View descriptionHeading;
                View descriptionLine;
                TextView descriptionTextView;

                titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A missing title shows a "no title" string rather than an empty line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }

                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }

                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }

                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }

                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the description's height is not laid
                            // out yet when the dialog is prepared, and scrolling now would be
                            // clamped.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for trackInfoItem. A local copy is used because the error
            // path clears the field but still passes the item on.
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                // For live streams, stream metadata is fetched unless this URI equals lastBadHtml,
                // in which case the dialog is shown at once with empty stream stats.
                if (trackInfoItem.trackType.isLiveStream()) {
                    final boolean newHtml = isNewHtml(trackInfoItem.uri);
                    if (newHtml) {
                        this.trackInfoItem = trackInfoItem;
                        MetadataTask.LoadListener metadataListener = new ShowTrackInfoListener(this, trackInfoItem);
                        MetadataTask metadataTask = new MetadataTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{trackInfoItem.uri});
                    } else {
                        showTrackInfo(trackInfoItem, StreamStats.empty());
                    }
                } else {
                    this.trackInfoItem = trackInfoItem;
                    InfoCallback fileInfoListener = new ShowTrackInfoCallback(this, trackInfoItem);
                    // Asset items are opened through the asset manager, under the playlist's
                    // folder when it has one. Example: folder "audio" and URI "a.mp3" give
                    // "audio/a.mp3"; an empty or null folder uses "a.mp3" as is.
                    if (trackInfoItem.isAsset()) {
                        AssetMetadataTask albumArtTask = new AssetMetadataTask(fileInfoListener);
                        trackInfoTask = albumArtTask;
                        try {
                            String relativeUri = trackInfoItem.uri;
                            String folderPrefix = (playlist != null ? playlist.folder : null);
                            String fullUri;
                            if (folderPrefix != null && !"".equals(folderPrefix)) {
                                fullUri = folderPrefix + "/" + relativeUri;
                            } else {
                                fullUri = relativeUri;
                            }
                            albumArtTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullUri)});

                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, trackInfoItem));
                            }
                        }
                    } else {
                        // Any other item is read by path or URI in a file metadata task.
                        FileMetadataTask fileMetadataTask = new FileMetadataTask(fileInfoListener);
                        trackInfoTask = fileMetadataTask;
                        fileMetadataTask.execute(new String[]{trackInfoItem.uri});
                    }
                }
            } else {
                // With no item to fetch (for example after recreation with nothing pending), the
                // progress dialog is removed and the failure reported by a post, so this runs
                // after this prepare call returns.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Before the menu shows, the shuffle and repeat submenu entries matching the saved modes
        // are checked.
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        // shuffle mode submenu
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                int checkedId;
                shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                } else {
                    checkedId = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // repeat mode submenu
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                repeatMode = getRepeatMode();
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
                        // An unrecognised repeat mode checks the "off" entry.
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request codes 1, 2 and 3 are the ringtone types that setRingtoneWithPermission
        // passes as the request code. Each maps to a RingtoneManager type. pendingTrack still
        // holds the index here because the reset comes after the switch.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, granted or not, including codes passed to
        // the superclass.
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists, a restart re-reads the manager's status: a list left expanded is
        // expanded again, and a saved one is reloaded with a one-day maximum age.
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio303028_PlaylistManager.readStatus(Audio303028.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configChangePending = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The in-flight item is saved so onCreate knows a fetch was pending and forces a fresh
        // playlist load.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart binds the service, registers the three receivers and syncs the seek bar, in that
        // order. onStop undoes each step.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates the
        // service if it is not running; playerConnection receives it.
        if (!serviceBound && ! serviceConnectRequested) {
            serviceConnectRequested = true;
            Intent i = new Intent(
                    "com.selvanor.freepopularringtones.androidringtonesapk.koyal.audio.action.START",
                    null, this, AudioService.class);
            i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The service broadcasts state, now-playing text, position, track and error changes
            // under these actions in the default category.
            IntentFilter filter = new IntentFilter(
                    "com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            // The ringtone service reports success or failure under these two actions.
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
            // The playlist manager reports the result of load, save and expand, plus errors.
            IntentFilter filter = new IntentFilter(
                    "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303028.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303028.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303028.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service connects too, so the seek bar starts disabled until
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is written to file on each stop, unless the manager is already saving
        // or expanding it.
        if (playlistExpandable &&
                !Audio303028_PlaylistManager.isSavingOrExpanding(Audio303028.this)) {
            savePlaylistToFile();
        }

        // The cache sync task reads activity fields from a background thread, so it is stopped
        // with the activity.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also happens while the connection is still pending. The receivers unregistered
        // below are the ones registered in `onStart`, so the two methods must stay paired.
        if (serviceBound || serviceConnectRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceConnectRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes the next updateSeekBar and setTrackTitle look them up again
        // and reload the title from the service.
        titleView = null;
        seekBar = null;

        // A spinning refresh action is collapsed, since the activity is no longer visible.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int overlayColor) {
        // -1 means the swatch has no vibrant colour, and the controls then keep their current
        // background. The overlay colour becomes the active tint unless it is -1 too.
        if (vibrantColor != -1) {
            controlsBackgroundColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(overlayColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Each entry's group id names the action and its item id carries the list position;
        // onContextItemSelected decodes both. Nothing is added for an invalid position, and the
        // track info entry appears only when the item exists.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony; notification and alarm entries do not.
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected (final MenuItem item) {

        boolean processed = false;
        AudioItem currentItem;
        int id = item.getItemId();

        // -1 is treated as an entry that carries no position and goes straight to the superclass.
        if (id != -1) {
            processed = true;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // The first gate is permission to write system settings. Example:
                        // notification (group 2) for position 5 calls setRingtoneWithPermission(2,
                        // 5) when writing is allowed; otherwise the user is sent to the settings
                        // screen with (2, 5) kept pending.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            currentItem = playlist.getItem(id);
                            if (currentItem != null) {
                                String title = buildListeningText(currentItem);
                                // Same fallback as the toolbar share: the app name replaces an
                                // empty text.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appVariant));
                                }
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                                intent = sendIntent;
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        currentItem = playlist.getItem(id);
                        if (currentItem != null) {
                            currentItem.trackType.isLiveStream();
                            // The item must be stored before showDialog(3), because
                            // onPrepareDialog reads it to start the fetch.
                            trackInfoItem = currentItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        currentItem = playlist.getItem(id);
                        // Groups 11 and 12 queue a download of a remote, non-live item, with
                        // autoplay on and off respectively. Without a bound cache service, the
                        // same request is sent as an intent, with the URI and autoplay flag as
                        // extras.
                        if (currentItem != null && currentItem.isRemote() &&
                                !currentItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(currentItem.uri, false, true);
                            } else {
                                Intent requestDownload = new Intent(
                                        "com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                requestDownload.putExtra(
                                        "com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI",
                                        currentItem.uri);
                                requestDownload.putExtra(
                                        "com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUTOPLAY", true);
                                startService(requestDownload);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        currentItem = playlist.getItem(id);
                        if (currentItem != null && currentItem.isRemote() && !currentItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(currentItem.uri, false, false);
                            } else {
                                Intent requestDownload = new Intent(
                                        "com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                requestDownload.putExtra(
                                        "com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI",
                                        currentItem.uri);
                                requestDownload.putExtra(
                                        "com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUTOPLAY", false);
                                startService(requestDownload);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs a bound cache service; without one this entry does nothing.
                    if (playlist != null && cacheService != null) {
                        currentItem = playlist.getItem(id);
                        if (currentItem != null) {
                            cacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    break;

                case 14:
                    // Groups 14 and 15 both start the chosen track through playTrackAt.
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause the selected track, if it is playing.
                    if (audioService != null && playlist != null &&
                            playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass())
                        );
                    }
                    break;

                case 17:
                    // Stop the selected track, if it is playing.
                    if (audioService != null && playlist != null &&
                            playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass())
                        );
                    }
                    break;

                case 18:
                    // Set the selected track to the default position. If the track is
                    // playing, do not stop.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            // The service is rewound only when it is playing this very item; in
                            // every case the item's cache priority is reset to 0 when a cache
                            // service is bound. The list is redrawn only if something changed.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPriority(playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPriority(playlist.getUri(id), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        currentItem = playlist.getItem(id);
                        if (currentItem != null) {
                            if (cacheService != null) {
                                // Deletes the item's cached file, directly or through an intent to
                                // the cache service.
                                cacheService.deleteCachedFile(currentItem.uri);
                            } else {
                                Intent requestDelete = new Intent(
                                        "com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                requestDelete.putExtra(
                                        "com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI",
                                        currentItem.uri);
                                startService(requestDelete);
                            }
                        }
                    }
                    break;

                default:
                    processed = super.onContextItemSelected(item);
                    break;
            }
        } else {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }

    void showTrackInfo(final AudioItem item, final StreamStats streamStats) {
        // Clears the fetch state at once; the dialog swap runs later on the handler.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // empty() is compared by identity, so only the shared empty instance counts as
                    // no stats. Example: item title "Radio" with song "Tune" gives "Radio", a
                    // blank line, then "Tune".
                    if (streamStats != null && streamStats != StreamStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (streamStats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                + streamStats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines are built: online or offline (any non-zero `streamStatus` means
                        // online), current and unique listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast = (streamStats.streamStatus != 0 ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                                streamStats.currentListeners, streamStats.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, streamStats.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, streamStats.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, streamStats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams show no artist, album or year, so those rows are cleared and hidden,
                    // while the item's own description is kept.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called by the tag callback and the fallback runnable before they fill the fields: the fetch
     * is over, and no field from the previously shown track survives.
     */
    void stopProgressTask() {
        trackInfoTask = null;
        trackInfoItem = null;
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    /**
     * Called once the fields are set: the info dialog opens scrolled to the top, and
     * `onPrepareDialog` copies the fields into its views.
     */
    void finalSetTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Called before the info dialog is shown; it needs nothing more here.
     */
    void sendMainScreenTrackInfoRequest() {
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL restores the shuffle drawable with the inactive tint. SHUFFLE keeps the
        // current drawable and only switches to the active tint.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The displayed list is shuffled first. The service's list is shuffled only when `hasSameOrder`
     * does not report it as the displayed list, which would already be shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        // Setting SEQUENTIAL changes only the mode field; the existing order of either list is
        // left as it is.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ?
                    !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        updateShuffleIcon(shuffleMode);
        // The mode is saved by name under "PLAYLIST_MODE" with commit, so getShuffleMode reads it
        // back at once. The toast appears only for non-empty text, so menu choices pass null and
        // show none.
        SharedPreferences preferences = getSharedPreferences(
                "com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                preferencesEditor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK is the only mode with its own drawable; ALL_TRACKS differs from OFF only by
        // tint.
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        // The service gets the mode as well as the displayed list, so a service playing another
        // list follows it too. The mode is saved under "REPEAT_MODE" for getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getSharedPreferences(
                "com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                preferencesEditor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updateModeIcons() {
        // Both icons follow the saved preferences, not the current playlist objects.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void showToast(String message) {
        // Empty or null messages are dropped.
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

    // Shows a message with confirm and cancel choices handled by the given listeners.
    private void showChoiceDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons use the same listener, which tells them apart by the button constant it
        // receives. Dismissing without a button goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    // Hands a newly loaded playlist to the service, carrying over the current track and
    // playback state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service already holds the displayed list, only the playback state is
                // copied across. When its list has another source, the method returns and the
                // service is left untouched.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.hasSameSource(newPlaylist)) {
                        return;
                    }
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    // The index is taken from the service's list when the item there is the
                    // service's current item. Otherwise the new list is searched for that item,
                    // then for its URI. Example: service at index 3 on "b.mp3", new list has
                    // "b.mp3" at 1, so index 1 is set.
                    if (playlistIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistIndex = newPlaylist.indexOf(currentItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // Carries the service's playback state into the new list, so rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // The time is left visible after stopping, whatever phase the blink was in.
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
        // Resets the label to 0:00 even when no seek bar is found.
        setCurrentTimeText("0:00");
    }

    private static boolean isCachedFile(Audio303028 activity, String uri) {
        // True only with a bound cache service, a non-empty URI and an existing file at the cache
        // path the service reports.
        return activity.cacheService != null && uri != null && uri.length() > 0
                && new File(activity.cacheService.getPath(uri)).exists();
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
            // Broadcasts are ignored unless the service holds the displayed list, so playback of
            // another list does not touch these controls.
            if (isPlaylistPlaying()) {
                if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackState = intent.getStringExtra(
                            "com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.STATE");
                    intent.getIntExtra(
                            "com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE", 0);
                    // The state arrives as the name of an AudioService.PlaybackState constant.
                    AudioService.PlaybackState newPlaybackState = AudioService.PlaybackState.valueOf(playbackState);

                    switch (newPlaybackState) {
                        // Preparing shows the new title and the pause button at once, and resets
                        // the position to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop, a real title is cleared, while the no-track placeholder is
                            // kept.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the list, so row indicators follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates arrive in the same units as the seek bar's progress and
                    // also update the time label.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    // Change the metadata text
                    String newTitle = intent.getStringExtra(
                            "com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows the no-track string. If the service is
                    // stopped and a real title is showing, the new text is blanked instead, which
                    // keeps the Stopped handling consistent.
                    if (newTitle == null || newTitle.length() == 0) {
                        newTitle = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                newTitle = "";
                            }
                        }
                    }
                    setTrackTitle(newTitle);

                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.ERROR".equals(action)) {
                    // Error messages are shown in the title line.
                    String errorMessage = intent.getStringExtra(
                            "com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303028.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes, so it compares against the list
                // displayed so far. Example: no service gives false; a service without a list
                // gives true; otherwise the result is whether the service's list shares the old
                // list's source.
                boolean pushToService = (audioService == null ? false
                        : (audioService.getPlaylist() == null ? true
                        : audioService.getPlaylist().hasSameSource(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the loaded list through a static holder, not through the
                // intent.
                Playlist loadedPlaylist = Audio303028_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Saved preferences override any modes stored in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    // Writes the loaded list back to file, which the manager answers with
                    // PLAYLIST_SAVED.
                    savePlaylistToFile();
                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved list falls back to expanding from resources.
                expandPlaylist();
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303028.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean pushToService = (audioService == null ? false
                        : (audioService.getPlaylist() == null ? true
                        : audioService.getPlaylist().hasSameSource(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio303028_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // Same steps as a load, except the file save, which the manager has already
                    // done because expandPlaylist asks for saving after expanding.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no expanded list is available.
                stopRefreshAnimation();
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303028.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303028.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The manager reports the failure by PlaylistStatus name; only ERROR_EXPANDING
                    // changes anything here, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    // Brings the cache states of the playlist's items in line with the player and preferences.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the background step reads the playlist and both services
         * through it.
         */
        Audio303028 activity;

        @Override
        protected final Object doInBackground(Object[] arguments) {
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCached = AudioPreferences.isCachingEnabled();
                boolean autoDownload = AudioPreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean currentTrack;
                    // currentTrack is true when the service holds this list. Otherwise
                    // AudioItem.empty() is compared, so no row matches as current.
                    AudioItem currentItem = (currentTrack = activity.playlist.hasSameSource(
                            activity.audioService.getPlaylist())) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    String listUri;
                    for (int listIndex = 0; listIndex < itemCount && !isCancelled(); listIndex++) {
                        AudioItem listItem = activity.playlist.getItem(listIndex);
                        if (listItem != null) {
                            listUri = listItem.uri;
                            boolean listItemIsCurrent = listItem.matches(currentItem);
                            if (activity.cacheService.contains(listUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(listUri);
                                if (cacheItem.downloaded) {
                                    boolean pinned = keepCached && (Audio303028.isCachedFile(activity, listUri));
                                    if (!pinned) {
                                        activity.cacheService.setDownloaded(listUri, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued remote non-live items are
                                // requested. Otherwise, rows left playing or streaming that are
                                // not the service's current item are set to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isRemote() &&
                                            !listItem.trackType.isLiveStream()) {
                                        activity.cacheService.requestDownload(listItem.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!currentTrack || !listItemIsCurrent) {
                                        activity.cacheService.setStatus(listUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current row is marked PLAYING or STREAMING, depending on whether
                            // the service streams it, or PAUSED. A stopped service leaves its
                            // state unchanged.
                            if (currentTrack && listItemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (!activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                listUri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    } else {
                                        activity.cacheService.setStatus(
                                                listUri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    }

                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(listUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the downloaded flags are reconciled.
                    int itemCount = activity.playlist.size();
                    String listUri;
                    for (int listIndex = 0; listIndex < itemCount && !isCancelled(); listIndex++) {
                        AudioItem listItem = activity.playlist.getItem(listIndex);
                        if (listItem != null) {
                            listUri = listItem.uri;
                            if (activity.cacheService.contains(listUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(listUri);
                                if (cacheItem.downloaded) {
                                    boolean pinned = keepCached && (Audio303028.isCachedFile(activity, listUri));
                                    if (!pinned) {
                                        activity.cacheService.setDownloaded(listUri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg) {
            Boolean result = (Boolean)arg;
            // The list is redrawn only when the task ran to completion, changed something, and the
            // activity still has its list.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void applyThemeColors(int overlayColor) {
        // -1 means no swatch colour: the active tint is then the primary text colour of the
        // toolbar theme, when the theme attribute exists. The inactive tint is derived from the
        // active one, and equals it when there is no toolbar theme.
        if (overlayColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeTint = overlayColor;
        }
        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
        }
        // The transport buttons, title and times take the active tint. Shuffle and repeat start
        // inactive here, and their update methods switch them to active for an active mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeTint);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeTint);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeTint);
        }
    }

    private void requestWriteSettingsPermission(final int ringtoneType, final int index) {
        // The choice is stored first, so onActivityResult can resume it after the system settings
        // screen returns.
        pendingType = ringtoneType;
        pendingTrack = index;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        switch (which) {
                            // OK opens the write-settings page for this app's package with request
                            // code 50; onActivityResult handles the return.
                            case DialogInterface.BUTTON_POSITIVE:
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.koyal"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    private void setRingtoneWithPermission(int ringtoneType, int index) {
        // The second gate is the storage permission. The ringtone type (1 to 3) is used as the
        // request code, matching the cases in onRequestPermissionsResult.
        pendingType = ringtoneType;
        pendingTrack = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a choice dialog explains the request first;
            // declining it clears the pending choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio303028.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // With storage already granted, the group maps straight to a RingtoneManager type and
            // the pending choice is cleared.
            switch (ringtoneType) {
                case 1:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the manager to load "Audio303028_playlist.json" if it is no older than the given
        // age. The answer is a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which leads to
        // expansion.
        Intent intent = new Intent(
                "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303028.PlaylistManager.action.LOAD",
                null, this, Audio303028_PlaylistManager.class);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME",
                "Audio303028_playlist.json");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    private void playTrackAt(int position) {
        if (playlist != null) {
            // The displayed index moves even when playback cannot start, so the selection still
            // follows the tap.
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        // Playback needs both an adapter item at the position and a service. The service gets the
        // displayed list before the play action carries the index.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playItemAt = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playItemAt.putExtra(
                    "com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TRACK_INDEX", position);
            startService(playItemAt);
            // Nulling the title view lets updateSeekBar reload the title from the service.
            titleView = null;
            // If the service is not bound yet, the play intent itself is used to bind.
            // onServiceConnected then updates the seek bar, which is why updateSeekBar runs here
            // only when already bound.
            if (!serviceBound) {
                serviceConnectRequested = true;
                bindService(playItemAt, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing and while the service holds this list; every other case
        // shows play.
        boolean showPause = playing && isPlaylistPlaying();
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

    private boolean isNewHtml(String uri) {
        // False for a null URI, or for the URI stored in lastBadHtml. Example: lastBadHtml "u1"
        // makes "u1" false and "u2" true.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when no title view exists, so the saved state still keeps it.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void startSetRingtone(int index, int ringtoneType) {
        // The checks run in order, and each failure ends with its own toast: storage mounted, a
        // playlist, a valid index, not a live stream, and telephony for the call ringtone type.
        // Only then is SetRingtoneService started with the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.trackType.isLiveStream()) {

                        // Don't attempt to set a call ringtone if the device has no phone.
                        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtone = new Intent(
                                    this,
                                    SetRingtoneService.class);
                            setRingtone.putExtra(
                                    "com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            setRingtone.putExtra(
                                    "com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtone.putExtra(
                                    "com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(setRingtone);
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types used here have names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    private void refreshTrackList() {
        if (recyclerView != null) {
            // The adapter is created on the first call; later calls only swap in the new list.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio303028));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls back to the row that savePlaylistPosition stored, 0 by default.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int position = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            // Start the first item if the service is not playing any track of this list.
            if (initialLoad && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.hasSameSource(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
                initialLoad = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            // The stored name is parsed with valueOf, so the preference must hold a RepeatMode
            // constant name; OFF is the default when nothing has been stored.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            // Same pattern for shuffle: the "PLAYLIST_MODE" name is parsed, with SEQUENTIAL as the
            // default.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row. -1, when no row is fully visible, is saved as 0.
            // The playback state name and current index are added when there is a list.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", position);
                    if (playlist != null) {
                        preferencesEditor.putString("playerState", playlist.playbackState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // True whenever the service's list shares its source with the displayed one, whether the
        // service is playing, paused or stopped.
        return audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 (Android 6.0), writing system settings needs explicit user permission;
        // earlier versions grant it at install.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as capable; only a reported PHONE_TYPE_NONE blocks
        // the ringtone entry.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        // With the menu item present, its action view is expanded now. Otherwise refreshSpinning
        // records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void updateSeekBar() {
        // The seek bar is always looked up again, since onStop may have dropped it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service holds this list. Its maximum is the track
            // duration, and the once-a-second updater is scheduled only while playing.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service still holds this list;
                        // the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylistToFile() {
        // The manager reads the list from its static holder, so setCurrentPlaylist must run before
        // the service starts. It writes the list to "Audio303028_playlist.json".
        Intent intent = new Intent(
                "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303028.PlaylistManager.action.SAVE",
                null, this, Audio303028_PlaylistManager.class);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME",
                "Audio303028_playlist.json");
        Audio303028_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // The application context is used for the intent. The manager is seeded with a list that
        // has the fixed id, the saved modes and this class's name. The four resource array ids let
        // it fill that list, and saving after expanding is requested. The result arrives as
        // PLAYLIST_EXPANDED.
        Intent intent = new Intent(
                "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303028.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio303028_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio303028/playlist_785939_504518_303028";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio303028_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio303028_track_files);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio303028_track_titles);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio303028_track_descriptions);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio303028_track_types);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME",
                "Audio303028_playlist.json");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }
}
