/*
 * Runs the audio playlist screen. It builds or loads a playlist of tracks, shows it in a list, and
 * drives a bound AudioService for playback, while an AudioCacheService keeps per-track download
 * and play status. Playback commands go out as intents to the service, and state comes back as
 * broadcasts, which AudioServiceReceiver turns into seek bar, time, title and play/pause updates.
 * Expandable playlists are loaded or rebuilt by Audio303016_PlaylistManager, which answers through
 * PlaylistManagerReceiver; the new list is then put into the adapter and synced with the service.
 * Binding and receiver registration happen in onStart and are undone in onStop, and the context
 * menu routes per-track actions such as ringtones, sharing, track info and downloads.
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

public class Audio303016 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    private static boolean isFirstRun = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    /**
     * Last text passed to setStatusText. It is kept even when the title view is missing, so
     * onSaveInstanceState can save it and the receiver can compare it with the no-track string.
     */
    private String statusText;
    /**
     * Content view of the info dialog (dialog 2), inflated in onCreateDialog. onPrepareDialog
     * fills its rows from the trackInfo fields, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved and restored across recreation and
     * reset to 0 whenever new info is filled in, so fresh info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog rows. For artist, album, year, stream stats and description, a null
     * or empty value hides that row's heading, divider line and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. The context menu sets it before opening the progress
     * dialog, onPrepareDialog reads it to start the fetch, and it is cleared when the fetch ends
     * or is cancelled. If it is present in saved state, onCreate treats track info as being
     * restored.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata fetch. It is kept so that cancelling the progress dialog or destroying the
     * screen can cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a live stream's URI against this value; on a match, onPrepareDialog skips
     * the fetch and shows empty stream stats. Volatile, so a write on one thread is seen by reads
     * on any other.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources call for expansion through the playlist manager. It decides
     * whether the list is loaded, saved and refreshed through the manager or built directly from
     * resources.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate from whether there was saved state. It is used up by whichever of
     * refreshTrackList or the service connection first sees both a playlist and the service.
     */
    private boolean pendingRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * True from the first bindService until onStop unbinds. It is not reset on connect or
     * disconnect, so together with serviceBound it stops onStart from binding a second time.
     */
    private boolean serviceBinding = false;
    /**
     * Records a refresh animation asked for while refreshMenuItem was still null.
     * onCreateOptionsMenu replays it once the item is found, and stopRefreshAnimation drops it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It follows playlistExpandable on a fresh
     * launch and is restored from saved state otherwise.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item whose action view is expanded and collapsed as the refresh animation. It is
     * null before the menu is built and when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the info dialog is meant to be up. The dialog's OK and cancel handlers clear it,
     * and it is saved across recreation so onPrepareDialog refills the views.
     */
    boolean showingTrackInfo;
    /**
     * Track index and request code of a ringtone action waiting on a permission step; -1 means
     * nothing is waiting. The permission callbacks read both and reset both to -1 once the step
     * ends.
     */
    private int pendingTrackIndex = -1;
    private int pendingRequestCode = -1;
    /**
     * Tint for the play, pause, prev and next buttons, the title and the times, and for the
     * shuffle and repeat indicators when they are on. applyThemeColors replaces this starting
     * value.
     */
    private int themeColor = -536870913;
    /**
     * -1 means not yet set. onCreate fills it from AppInfo.getAppNameId, and both share paths pass
     * it to AppInfo.getAppName as the fallback share text.
     */
    int defaultColor = -1;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyThemeColors derives
     * it from themeColor.
     */
    private int accentColor = -536870913;
    /**
     * Background given to the music controls when the toolbar swatch arrives with a color.
     */
    private int toolbarColor;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Each key has to be the
     * same on both sides, or the restored value falls back to null, false or 0.
     */
    private static final String LAST_BAD_7_HTML_TAG = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_TAG = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_TAG = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_TAG = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_TAG = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_TAG = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_TAG = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_TAG = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_TAG = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_TAG = "TrackInfoScrollY";
    private static final String STATUS_TEXT_TAG = "StatusText";
    private static final String START_PROGRESS_WHEN_READY_TAG = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_TAG = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_TAG = "PlaylistIsExpandable";
    /**
     * File name sent to the playlist manager with every load, expand and save request.
     */
    private static final String PLAYLIST_FILE = "Audio303016_playlist.json";
    /**
     * Cache name handed to the cache service through switchCache as soon as it connects.
     */
    private static final String CACHE_FILE = "Audio303016_cache.dat";
    /**
     * The list's adapter is an AudioListAdapter created in refreshTrackList. Several places cast
     * getAdapter() to that type, so it must not be replaced by any other adapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown in the list. It can be replaced by the service's own copy when both share a
     * source, or by the list the manager loads or expands.
     */
    private Playlist playlist;
    private CacheCallback playlistLoader;
    /**
     * Views looked up lazily by the setters and updateSeekBar. onStop nulls seekBar and
     * trackTitleView so that they are looked up again, and so that progressUpdater stops
     * rescheduling.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read again in each onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the toast on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    private boolean serviceBound = false;
    /**
     * Switches for the per-track ringtone, notification, alarm and share entries and for the share
     * action. Each gates both building its menu entry and handling it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the pause blink; each timer tick applies it to the time view and then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so the runnables posted to it (info dialogs,
     * error and no-item handlers) run on the UI thread after the current callback returns.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService cacheService;
    private CacheStatusTask cacheStatusTask;
    private boolean cacheServiceBound;
    /**
     * Rotation of the default display as read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Handles the connection to AudioService. On connect it reconciles this screen's playlist with
     * the one the service holds, refreshes the seek bar, blink, buttons and mode indicators, and
     * may start the first track of a fresh launch.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            shouldLogSeekBar();
            // A service that is already paused when the screen binds gets the blinking time
            // display at once; without this the time would look frozen rather than paused.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            // The service keeps its own playlist between screens. If it holds one from the same
            // source, that list replaces this one so the screen shows the live order and current
            // track. If it holds none, this screen's list is handed over. A list from another
            // source is left alone, so its playback continues.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.hasSameSource(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        // Autoplay is set from updatePlaylistCacheStatus, which returns false, so
                        // attaching a playlist does not start playback by itself; only the
                        // pendingRefresh step below or a user action starts a track.
                        audioService.setAutoPlay(updatePlaylistCacheStatus());
                        updatePlaylistCacheStatus();
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(updatePlaylistCacheStatus());
                }
                updatePlaylistCacheStatus();
                // pendingRefresh is true only when onCreate had no saved state. A fresh launch
                // therefore starts track 0 once the service connects, unless playback is already
                // running, and the flag is cleared so a reconnect does not start it again.
                if (pendingRefresh)
                {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() &&
                                    !playlist.hasSameSource(audioService.getPlaylist())))
                    {
                        playTrack(0);
                    }
                    pendingRefresh = false;
                }
            }
            // Refreshes both mode indicators, since the stored modes may have changed while the
            // screen was away.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes. audioService keeps its reference until onDestroy clears it,
            // and serviceBinding stays true, so onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Handles the connection to AudioCacheService. Once connected, it points the service at this
     * screen's cache file and recomputes cache status.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // switchCache runs before the status update, so the first status pass works on this
            // screen's cache file rather than whatever file the service had selected.
            cacheService.switchCache(CACHE_FILE);
            updatePlaylistCacheStatus();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // playlistLoader is cleared with the connection, since it belongs to the cache service
            // that went away.
            playlistLoader = null;
            updatePlaylistCacheStatus();
        }
    };

    /**
     * Turns playback broadcasts into UI updates. It ignores all of them unless the service plays a
     * playlist from the same source as this one, so another screen's playback never moves these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist())
            {
                if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra(
                            "com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.STATE");
                    intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE",
                            0);
                    // The STATE extra must be a PlaybackState name; Enum.valueOf throws on any
                    // other string, including null.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        // Preparing means a track is about to play: the pause button is shown,
                        // blinking stops, and position and time reset to zero so the old track's
                        // position is not shown.
                        case Preparing:
                            if (audioService != null)
                            {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // onStop nulls seekBar, so a Stopped broadcast that arrives before
                        // updateSeekBar runs again looks the bar up before resetting it to zero.
                        // The status line is cleared unless it already shows the no-track text,
                        // which is kept.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track)))
                            {
                                setStatusText("");
                            }
                            break;
                        // updateSeekBar reads the new duration and position and, since the service
                        // is playing, posts progressUpdater so the position advances every second.
                        case Playing:
                            shouldLogPlayback();
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows the play button and starts the blinking time, which
                        // stopBlinking ends on the next Preparing, Stopped or Playing broadcast.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the whole list so each row's play state matches
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra(
                                "com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        shouldLogSeekBar();
                    }
                }
                else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    shouldLogNowPlaying();
                    String nowPlayingText = intent.getStringExtra(
                            "com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no-track string. If the player is
                    // stopped and the status shows anything other than the no-track string, a
                    // non-empty text is blanked instead. For example, stopped with status "Song A"
                    // and new text "Song B" gives an empty status.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                    setStatusText(nowPlayingText);
                }
                else if (!"com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.TRACK_CHANGED".equals(action) &&
                        "com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra(
                            "com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Each BlinkTimer tick shows or hides the current-time text according to blinkOn and then
     * flips it, which makes the paused time blink. Nothing happens until the time view has been
     * found.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reconciles the cache service's per-item records with the current playlist and playback on a
     * background thread. It returns whether anything changed, so onPostExecute redraws the list
     * only then. The audio field must be set before execute, because every read in doInBackground
     * goes through it.
     */
    final class CacheStatusTask extends AsyncTask
    {
        Audio303016 audio;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;

            if (audio.playlist != null && audio.cacheService != null)
            {
                boolean isCachingEnabled = AudioPreferences.isCachingEnabled();
                boolean isQueuingEnabled = AudioPreferences.isAutoDownloadEnabled();
                // With a player bound, each item's play mark is matched to what is playing.
                // Without one, only stale downloaded marks are cleared.
                if (audio.audioService != null)
                {
                    boolean isPlaylistPlaying = audio.playlist.hasSameSource(audio.audioService.getPlaylist());
                    // The current item comes from the service only when it plays this playlist.
                    // Otherwise the empty item is compared, so no row of this list counts as
                    // playing.
                    AudioItem currentItem = isPlaylistPlaying ? audio.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = audio.playlist.size();
                    changed = false;
                    // The scan checks for cancellation before each item, so onStop's cancel ends
                    // it between items rather than after the whole list.
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isItemPlaying = item.matches(currentItem);

                            if (audio.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = audio.cacheService.getItem(uri);
                                // A downloaded mark stays only while caching is on and the file exists
                                if (cacheItem.downloaded && !(isCachingEnabled && audio.isCachedFileAvailable(uri)))
                                {
                                    audio.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued items turn into download requests only while auto
                                // download is enabled, and only for remote files that are not live
                                // streams. Other queued items keep their QUEUED mark.
                                if (isQueuingEnabled && cacheStatus == CacheItem.CacheState.QUEUED)
                                {
                                    // Exclude live streams from queued downloads
                                    if (item.isRemote() && !item.trackType.isLiveStream())
                                    {
                                        audio.cacheService.requestDownload(item.uri, false, false);
                                    }
                                }
                                else if ((cacheStatus == CacheItem.CacheState.PLAYING ||
                                        cacheStatus == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaylistPlaying || !isItemPlaying))
                                {
                                    audio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing item's mark follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. A stopped player leaves the
                            // mark as it is. These writes set changed on every pass while a track
                            // plays or is paused, so each such pass ends with a list redraw.
                            if (isPlaylistPlaying && isItemPlaying)
                            {
                                if (audio.audioService.isPlaying())
                                {
                                    if (audio.audioService.isStreaming())
                                    {
                                        audio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        audio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audio.audioService.isPaused())
                                {
                                    audio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No player is bound: stale downloaded marks are cleared with the same rule as
                    // above, but play marks are left alone because there is nothing to compare
                    // them with.
                    int trackCount = audio.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (audio.cacheService.contains(uri) &&
                                    audio.cacheService.getItem(uri).downloaded &&
                                    !(isCachingEnabled && audio.isCachedFileAvailable(uri)))
                            {
                                audio.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (audio.playlist != null)
                {
                    AudioCacheService service = audio.cacheService;
                }
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled task leaves the list alone even if it finished its scan, and a screen
            // whose list is gone is skipped.
            if (!isCancelled() && changed && audio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Any cache broadcast starts a cache status update, the same step the connection
            // callbacks take.
            updatePlaylistCacheStatus();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the playlist manager. A loaded or expanded playlist replaces the
     * current one and is synced to the service, a failed load starts an expansion, and an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303016.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the swap. The service counts as playing this list when it
                // exists and either has no playlist or has one from the same source as the old
                // list; with no service bound it does not count.
                boolean isPlayingPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameSource(playlist))
                {
                    isPlayingPlaylist = false;
                }

                // Repeat and shuffle are read from preferences and put on the new Playlist object,
                // so the user's choice survives a reload that builds a fresh list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio303016_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync happens before the list is redrawn, so the service's current track
                    // is already marked in the new list when rows are bound.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateModeIndicators();
                    // The loaded list is saved back right away, which also makes it the manager's
                    // current playlist.
                    savePlaylist();
                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    shouldLogPlayback();
                    updateSeekBar();
                    shouldLogSeekBar();

                    // A paused service playing this list gets the blinking time again, since the
                    // reload redrew the controls.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                    updatePlaylistCacheStatus();
                }
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Initiate playlist expansion
                expandPlaylist();
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303016.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same check as for a loaded list, made before the expanded list replaces the old
                // one.
                boolean isPlayingPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameSource(playlist))
                {
                    isPlayingPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio303016_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateModeIndicators();
                    // Unlike the loaded case, no save is requested here, because expandPlaylist
                    // asks the manager to save after expanding.
                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaylistCacheStatus();
                }

                // The animation stops even when the manager has no current playlist, so a failed
                // expansion does not leave it running.
                stopRefreshAnimation();
            }
            else if (!"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303016.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303016.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra(
                        "com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The STATUS extra must be a PlaylistStatus name, because Enum.valueOf throws
                    // on any other string. Only ERROR_EXPANDING acts, by ending the refresh
                    // animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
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
     * Builds the "listening to" text for one item: the title, then artist, album and year in
     * parentheses with whatever parts exist, then the URI for remote items. For example, title
     * "Rain", artist "A" and year "1998" on a local file give "Rain (A, 1998)". Without a title,
     * the URI alone is used, remote or not, and a null item gives an empty value inside the format
     * string.
     */
    private String getListeningText(AudioItem item)
    {
        String playingText = "";
        if (item != null)
        {
            String path = item.title;
            if (path != null && path.length() > 0)
            {
                playingText = path;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    playingText += " (";

                    if (hasArtist)
                    {
                        playingText += artist;
                        if (hasAlbum)
                        {
                            playingText += ", " + album;
                        }
                        if (hasYear)
                        {
                            playingText += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        playingText += album;
                        if (hasYear)
                        {
                            playingText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        playingText += year;
                    }

                    playingText += ")";
                }

                // The URI is added only when there is a title; the no-title branch below already
                // uses the URI as the whole text.
                if (item.isRemote())
                {
                    if (playingText.length() > 0)
                    {
                        playingText += " ";
                    }
                    playingText += item.uri;
                }
            }
            else
            {
                // No track name, use URI
                path = item.uri;
                if (path != null && path.length() > 0)
                {
                    playingText += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, playingText);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    private static String getEventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio303016_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Inflates the player controls, wires the buttons and list, restores saved state, and then
     * either starts the playlist manager or builds the list directly from resources. It ends by
     * recording the display rotation and applying theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio303016_activity_title);

        // The controls layout replaces the stub. setInflatedId(NO_ID) keeps the inflated layout's
        // own id, so later lookups such as R.id.play and R.id.seekbar find its children.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsLayout = musicControlsStub.inflate();
            if (musicControlsLayout == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is wired only if the layout has it, and all of them route to onClick. Play
        // and pause are also cached in fields, because updatePlayPauseButtons toggles them.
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // defaultColor is filled only once; an instance that already has a value keeps it.
        if (defaultColor == -1)
        {
            defaultColor = AppInfo.getAppNameId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_TAG);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_TAG);
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_TAG);
            // Track info counts as being restored when a fetch was pending or the dialog was
            // showing. This decides the maximum age of the playlist load below.
            restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_TAG);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_TAG);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_TAG);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_TAG);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_TAG);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_TAG);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_TAG, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_TAG);
            if (statusText != null)
            {
                // The restored status is shown right away, before the service connects and sends
                // fresh text.
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_TAG);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_TAG);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_TAG);
        }
        else
        {
            restoringTrackInfo = false;
        }

        // Only a fresh launch may auto-start track 0, which happens later in refreshTrackList or
        // when the service connects.
        pendingRefresh = (savedInstanceState == null);
        // If the manager is already loading or expanding, no second load is started; the broadcast
        // from the running job will deliver the list.
        if (!Audio303016_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio303016_track_types,
                    R.array.Audio303016_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A normal launch passes 86400000 ms (24 hours) as the maximum playlist age. When
                // track info is showing or being restored, 0 is passed instead.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable list is built straight from the track resource arrays with the
                // stored modes, so the list can be filled right away without waiting for the
                // manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio303016/playlist_785939_504518_303016";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this,
                        R.array.Audio303016_track_files,
                        R.array.Audio303016_track_titles,
                        R.array.Audio303016_track_descriptions,
                        R.array.Audio303016_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.activityClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshTrackList();
            }
        }
        else
        {
            // With saved state, the flags were restored above, so only a fresh launch recomputes
            // them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio303016_track_types,
                        R.array.Audio303016_track_files);

                needRefreshAction = playlistExpandable;
            }
            // The refresh animation is shown while the manager is expanding, so a screen recreated
            // mid-expansion still shows the animation.
            if (Audio303016_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its colors from the toolbar theme;
        // onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The metadata fetch is cancelled and the blink timer stopped, so neither keeps working for
     * this destroyed screen; the service reference is dropped too.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        blinkTask.stop();
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground, so
     * refreshTrackList can scroll back later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * On return from the background, ads are refreshed and, for expandable playlists, the
     * manager's state is picked up. An EXPANDED list is expanded again, and a SAVED one is
     * reloaded with the same one-day maximum age as a fresh launch.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio303016_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that this instance is being retained for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate needs to rebuild the track info dialogs and the player flags.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when one exists, so a restore without it reads null and
        // does not restart a fetch.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO_TAG, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML_TAG, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_TAG, showingTrackInfo);
        // The scroll offset is read live only while the info dialog shows; otherwise no offset is
        // saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY  = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_TAG, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_TAG, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_TAG, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_TAG, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_TAG, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_TAG, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_TAG, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_TAG, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_TAG, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_TAG, playlistExpandable);
        outState.putString(STATUS_TEXT_TAG, statusText);
    }

    /**
     * Binds the playback service and registers the three broadcast receivers, then refreshes the
     * seek bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again on each start, so a changed preference applies when the
        // user returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // Skipped while a bind is already connected or still pending, so one start never binds
        // twice.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so each onStart and onStop pair registers and unregisters each
        // receiver once.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter(
                    "com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                this.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter setIntentFilter = new IntentFilter(
                    "com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.RINGTONE_SET");
            setIntentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.ERROR");
            setIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, setIntentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303016.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303016.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303016.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303016.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                this.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Before the service connects this only disables the seek bar; the connection callback
        // runs it again with the service.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist, cancels the cache task, unbinds the service, unregisters the
     * receivers, and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // No save is sent while the manager is saving or expanding, since that job stores the list
        // itself (expansion is started with save-after-expanding).
        if (playlistExpandable && !Audio303016_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // A bind still waiting for its connection, or one whose service disconnected, is unbound
        // too; only a screen that never called bindService skips this.
        if (serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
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

        // Dropping the cached views makes the next updateSeekBar and setStatusText look them up
        // again. It also makes progressUpdater stop rescheduling once it sees seekBar as null.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a parked animation does not replay after the
        // screen returns.
        stopRefreshAnimation();
    }

    /**
     * A defaultColor of -1 means the swatch has no color, and the controls keep their background.
     * selectedColor goes to applyThemeColors, where -1 likewise means take it from the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int selectedColor)
    {
        if (defaultColor != -1)
        {
            toolbarColor = defaultColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(selectedColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * True only when the service and a playlist both exist and the service's playlist has the same
     * source. This gates playback UI updates, seeking, prev and next.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist()));
    }

    /**
     * Posts the switch from the progress dialog to the info dialog onto the UI thread. It runs
     * after the current callback returns: the progress dialog is removed, the fields are filled,
     * and the info dialog opens at the top. The fetch bookkeeping is cleared at once, before the
     * post.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamStats streamStats)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(trackItem, streamStats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Non-null stats that are not the StreamStats.empty() instance (compared by identity) add the
     * song title below the item title, separated by a blank line, plus a five-line stream summary.
     * For example, "Radio" with song "Tune" gives "Radio", a blank line, then "Tune". A nonzero
     * streamStatus reads as online. Without stats, only the item title is used and the summary is
     * empty.
     */
    private void fillTrackInfo(AudioItem trackItem, StreamStats streamStats)
    {
        if (streamStats != null && streamStats != StreamStats.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if (streamStats.getSongTitle().length() > 0)
            {
                trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + streamStats.getSongTitle();
            }
            else
            {
                trackInfoTitle = trackItem.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(streamStats.streamStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamStats.currentListeners),
                            Integer.valueOf(streamStats.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamStats.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamStats.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(streamStats.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked on every path, so those rows stay hidden in this
        // dialog; the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Called by the tag callback and the fallback runnable before they fill the fields: the fetch
     * is over, and no field from the previously shown track survives.
     */
    void resetTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        // All six fields become empty rather than null. onPrepareDialog then hides every optional
        // row and shows the no-title text until the caller fills them.
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    /**
     * Called once the fields are set: the info dialog opens scrolled to the top, and
     * onPrepareDialog copies the fields into its views.
     */
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Called before the info dialog is shown; it needs nothing more here.
     */
    void prepareTrackInfoDialog()
    {
    }

    /**
     * Gives newPlaylist to the service and makes its current index follow the track being played.
     * If the service is playing a list from a different source, it returns without touching the
     * service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // Callers assign playlist before calling, so in practice this compares the
                // service's list with newPlaylist itself. Equal lists skip the index search but
                // still get the playback state copied.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.hasSameSource(newPlaylist))
                    {
                        return;
                    }
                    // Keep the track being played current in the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when the item there is the one being
                    // played. Otherwise the item is looked up in newPlaylist by equality and then
                    // by URI. For example, if the service's index 3 holds a different item, and
                    // the playing item is found at 5 in newPlaylist, index 5 becomes current.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(serviceItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // -1 or any out-of-range index leaves newPlaylist's current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copy the service's playback state so code reading playbackState on this list, such
                // as savePlaylistState, sees the live state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached whenever the service has no playlist or has one from the same source. In
            // both cases the service now plays from newPlaylist, and the start position starts
            // over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * False without a cache service or with a null or empty URI. Otherwise true only when a file
     * exists at the path the cache service gives for that URI. CacheStatusTask uses this to clear
     * downloaded marks whose files are gone.
     */
    private boolean isCachedFileAvailable(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 &&
                new File(cacheService.getPath(uri)).exists();
    }

    // Always reports true.
    private static boolean shouldLogPlayback()
    {
        return true;
    }

    // Always reports false.
    private static boolean shouldLogSeekBar()
    {
        return false;
    }

    // Always reports true.
    private static boolean shouldLogNowPlaying()
    {
        return true;
    }

    // Always reports false.
    private static boolean updatePlaylistCacheStatus()
    {
        return false;
    }

    /**
     * Starts the pause blink; the timer toggles the time view on each tick.
     */
    private void startBlinking()
    {
        if (blinkTask != null)
        {
            blinkTask.start();
        }
    }

    /**
     * Acts only once the time view exists. The view is set back to visible, so stopping during an
     * off phase does not leave the time hidden.
     */
    private void stopBlinking()
    {
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators are redrawn from the stored modes, not from the playlist objects.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Expanding the refresh item's action view shows the animation. Without the item, the request
     * is parked for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the animation if the item exists, and always drops any parked request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * With -1, themeColor becomes the primary text color of the toolbar theme, or keeps its value
     * when the theme attribute resolves to 0. accentColor is the theme's inactive shade of
     * themeColor, or themeColor itself without a toolbar theme. Transport buttons, title and times
     * get themeColor; shuffle and repeat get accentColor until their update methods recolor them
     * by mode.
     */
    private void applyThemeColors(int selectedColor)
    {
        if (selectedColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            themeColor = selectedColor;
        }

        accentColor = themeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null)
        {
            button.setColorFilter(themeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
        {
            button.setColorFilter(themeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }

        button = (ImageView)findViewById(R.id.prev);
        if (button != null)
        {
            button.setColorFilter(themeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.next);
        if (button != null)
        {
            button.setColorFilter(themeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with themeColor to show it is on. SEQUENTIAL
     * and any other mode reset the drawable and tint it with accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(themeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * When both buttons exist, one of play and pause is visible: pause only while isPlaying is
     * true and the service plays this playlist, play otherwise. A missing button is looked up
     * again on each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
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
            if (showPause)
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
     * Looks the seek bar up again on every call, since onStop nulls it. The bar is disabled unless
     * the service plays this playlist. When the service is prepared, max becomes the duration, and
     * a position or duration of -1 shows as 0:00. An unprepared service resets progress to 0.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
            }
            else
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The status is filled from the service only when the title view has not been
                    // looked up yet, for example after onStop or playTrack nulled it.
                    if (trackTitleView == null)
                    {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int trackLength = audioService.getDuration();
                    if (trackLength != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(trackLength));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // While playing, progressUpdater is posted for one second later, and it keeps
                    // posting itself from then on.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only user drags seek; the setProgress
                // calls from the receiver and progressUpdater pass fromUser false and are ignored
                // here. The time text follows a drag whenever the service exists, but the seek is
                // sent only for this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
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

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Runs about once a second while playing. It stops rescheduling when the service is no longer
     * playing, or when onStop has nulled seekBar. A -1 position is passed to setProgress, which
     * clamps it to 0, and the time shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    shouldLogSeekBar();
                }
            }
        }
    };

    /**
     * Finds the time view on first use and keeps it; without the view, the text is dropped.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * The text is stored even when the title view is missing, so it can still be saved and
     * compared later.
     */
    private void setStatusText(String statusText)
    {
        this.statusText = statusText;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Marks position as current in the playlist, gives the whole list to the service, and sends
     * the play action with that index as TRACK_INDEX. The item comes from the adapter, so nothing
     * plays when the list has no adapter yet or the service is not bound.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropped so that the next updateSeekBar fills the title from the service's new
            // now-playing text.
            trackTitleView = null;
            // Without a binding, the same intent is used to bind, and the connection callback
            // refreshes the controls. With one, the seek bar is refreshed right away.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
     * and for type 1 a phone radio. Each failure shows its own long toast. Only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == 1)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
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
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Types 1, 2 and 4 name ringtone, notification and alarm. Any other value throws
     * IllegalArgumentException, so callers must pass one of these three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String result;
        switch (ringtoneType)
        {
            case 1:
                result = getString(R.string.ringtone);
                break;
            case 2:
                result = getString(R.string.notification_sound);
                break;
            case 4:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                    ringtoneType);
        }
        return result;
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4. The code and index are parked
     * first, because both the rationale dialog and the system request finish later in callbacks.
     * With storage permission already granted, the action runs now and the parked values are
     * cleared.
     */
    private void requestTrackPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation request
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Result is handled in onRequestPermissionsResult(),
                                        // where pendingRequestCode is reset.
                                        ActivityCompat.requestPermissions(Audio303016.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Cancel or any other button drops the parked action, so a
                                    // later permission result finds nothing waiting.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Have permission, do what was postponed
            switch (requestCode)
            {
                case 1:
                    setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    setAsRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener handles both OK and Cancel and tells them apart by which. Back or a tap outside
     * goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
    }

    /**
     * Before API 23 there is no separate write-settings grant, so the result is true.
     */
    private boolean canWriteSettings()
    {
        boolean response = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (!Settings.System.canWrite(this))
            {
                response = false;
            }
        }
        return response;
    }

    /**
     * True unless a TelephonyManager reports PHONE_TYPE_NONE; a missing manager counts as having a
     * phone. This hides the ringtone entry and blocks ringtone type 1 on devices without a phone
     * radio.
     */
    private boolean hasPhoneService()
    {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * Parks the action and explains the need. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult then rechecks and continues with the
     * storage step.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // Need to request "change system settings" permission
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Show an explanation request
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.koyal"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Share becomes an always-shown action with its own icon, or is removed. The refresh item
     * stays only when needRefreshAction is set, and keeping it replays any animation asked for
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem  = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens and checks the submenu entries that match the stored modes.
     * Any shuffle mode other than SEQUENTIAL checks "on", and an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null)
            {
                int menuItemId = R.id.shuffle_mode_on;

                Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();
                if (playlistShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    menuItemId = R.id.shuffle_mode_off;
                }

                MenuItem menuItem = shuffleModeSubMenu.findItem(menuItemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null)
            {
                int menuItemId = R.id.repeat_mode_off;

                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                switch (playlistRepeatMode)
                {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = repeatModeSubMenu.findItem(menuItemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu (menu);
    }

    /**
     * These are named preferences shared with setShuffleMode and getRepeatMode, separate from the
     * activity's getPreferences file that holds the list position. With a preferences object, a
     * mode is read, defaulting to SEQUENTIAL; a stored name that is not a ShuffleMode makes
     * valueOf throw. The playlist and service fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity",
                MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            String modeString = sharedPrefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to this list and to the service's list, redraws, updates the indicator, and
     * stores the mode. Switching to SEQUENTIAL only sets the field; neither list is reordered
     * here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when its order differs from this list's, which
            // avoids shuffling a second time when it already has the order just made. Without a
            // local list, it is shuffled unconditionally.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (!servicePlaylist.hasSameOrder(playlist))
                    {
                        servicePlaylist.shuffle();
                    }
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        if (recyclerView.getAdapter() != null)
        {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity",
                MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is on disk before a toast shows and
                // before the next getShuffleMode reads it.
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Mirrors getShuffleMode with the REPEAT_MODE key and OFF as the default; a stored name that
     * is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity",
                MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            String modeString = sharedPrefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Unlike shuffle, the service gets the mode through its own setter, and the playlist field is
     * set as well. The indicator and stored preference follow, and the toast shows only for a
     * non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity",
                MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString ("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in accentColor, ONE_TRACK the repeat-one icon in themeColor,
     * and ALL_TRACKS the plain icon in themeColor. In the ALL_TRACKS case the second
     * setColorFilter call replaces the first, so themeColor is what shows.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(themeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    image.setColorFilter(themeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
     * resultCode is not consulted; the grant is judged by canWriteSettings. If it now holds and an
     * action is parked, the storage step runs next. Otherwise the parked action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestTrackPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Codes 1, 2 and 3 run the parked action on the saved track index when the first result is
     * granted. An empty results array, as from an interrupted request, counts as denied. The
     * pending values are cleared on every path, including other codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Dialog 2 is the info dialog, built around trackInfoView; its OK button and its cancel both
     * clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling it cancels
     * the running fetch and removes the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        ProgressDialog progressDialog;
        Dialog dialog = null;
        switch(id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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

    /**
     * Runs each time a managed dialog is shown, including re-showing after recreation, so both
     * dialogs are filled from fields rather than from arguments.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
            case 2:
                // Filled only while showingTrackInfo is set and the view exists. An empty title
                // falls back to the no-title string.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            textView.setText(trackInfoTitle);
                        }
                        else
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional row's heading, divider and text are shown together when its
                    // field has text, and hidden together otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll offset is applied only in the description branch, and
                            // posted so it runs after layout, when the content height is known.
                            // Without a description, the dialog opens at the top.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Showing the progress dialog is what starts the fetch. This also holds when it is
                // re-shown after recreation with a restored pendingTrackInfoItem.
                final AudioItem trackInfoItem = pendingTrackInfoItem;
                if (trackInfoItem != null)
                {
                    if (trackInfoItem.trackType.isLiveStream())
                    {
                        // A live stream whose URI matches lastBadHtml gets empty stream stats
                        // straight away instead of a fresh metadata fetch.
                        if (isNewHtml(trackInfoItem.uri))
                        {
                            pendingTrackInfoItem = trackInfoItem;
                            MetadataTask.LoadListener listener = new Audio303016_MetadataCallback(this, trackInfoItem);
                            MetadataTask task = new MetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{trackInfoItem.uri});
                        }
                        else
                        {
                            showTrackInfo(trackInfoItem, StreamStats.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = trackInfoItem;
                        InfoCallback listener = new Audio303016_AlbumArtCallback(this, trackInfoItem);
                        // Asset paths are joined with the playlist folder when there is one. For
                        // example, folder "tones" and URI "a.mp3" open "tones/a.mp3".
                        if (trackInfoItem.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;
                            try
                            {
                                String fileName = trackInfoItem.uri;
                                String path = (playlist != null ? playlist.folder : null);
                                if (path != null && !"".equals(path))
                                {
                                    fileName = path + "/" + fileName;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                // If the asset cannot be opened, the fetch is dropped and the item's
                                // own data is shown. This is posted, so it runs after the current
                                // dialog callback returns.
                                if (handler != null)
                                {
                                    handler.post(new Audio303016_ErrorRunnable(this, trackInfoItem));
                                }
                            }
                        }
                        else
                        {
                            // Items that are not assets are read by URI through FileMetadataTask.
                            FileMetadataTask task = new FileMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{trackInfoItem.uri});
                        }
                    }
                }
                else
                {
                    // No pending item, for example after a restore without one, so the progress
                    // dialog is closed and the failure is reported.
                    if (handler != null)
                    {
                        handler.post(new Audio303016_NoItemRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Null is never new. Any other string is new unless it equals lastBadHtml; for example, with
     * lastBadHtml null, every non-null URI counts as new.
     */
    private boolean isNewHtml(String html)
    {
        boolean isNewHtml = false;
        if (html != null)
        {
            isNewHtml = !html.equals(lastBadHtml);
        }
        return isNewHtml;
    }

    /**
     * Routes the transport and mode buttons. Play hands this playlist to the service and starts
     * from its current index, or from 0 without a playlist; pause and stop go to the service only
     * while it is bound.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this list, prev and next go to the service. Otherwise
                // they only move the list's current index and redraw, without starting playback;
                // with no list, an error toast is shown.
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, reading the stored
                // mode each time.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new
                // mode.
                switch (repeatMode)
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

    /**
     * The menu item id carries the list position and the group id names the action. Groups 1, 2
     * and 3 set the ringtone, notification and alarm; 4 shares; 6 shows info; 11 and 12 download
     * with and without autoplay; 13 cancels a download; 14 and 15 play; 16 pauses; 17 stops; 18
     * rewinds; 19 deletes a download.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = true;
        int position = item.getItemId();
        // Entries whose id is -1 carry no list position and go to the superclass unhandled.
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        // The write-settings grant is asked for first where it is missing; its
                        // result chain then asks for storage permission. Each step parks the
                        // request code and the position.
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(1, position);
                        } else {
                            requestTrackPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, position);
                        } else {
                            requestTrackPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, position);
                        } else {
                            requestTrackPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                // Uses the same text builder as the share action, falling back to
                                // the app name if the text comes out empty.
                                String shareText = getListeningText(audioItem);

                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.trackType.isLiveStream();
                            // This only stores the item and opens the progress dialog;
                            // onPrepareDialog then starts the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case  11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        // Downloads apply only to remote files that are not live streams. Group 11
                        // asks for autoplay after download and group 12 does not. Without a bound
                        // cache service, the same request goes out as an intent carrying the
                        // matching autoplay flag.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.requestDownload(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case  12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.requestDownload(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // Cancelling needs the bound cache service; there is no intent
                            // fallback here.
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null)
                    {
                        // Pause and stop act only when the chosen row is this list's current track
                        // and the service plays a list from the same source; otherwise the entry
                        // does nothing.
                        boolean isPlayingSelectedTrack = false;
                        if (playlist.hasSameSource(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position))
                        {
                            isPlayingSelectedTrack = true;
                        }

                        if (isPlayingSelectedTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean isPlayingSelectedTrack = false;
                        if (playlist.hasSameSource(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position))
                        {
                            isPlayingSelectedTrack = true;
                        }
                        if (isPlayingSelectedTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean processedCacheStatus = false;
                        boolean isPlayingSelectedTrack = false;

                        if (playlist.hasSameSource(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position))
                        {
                            isPlayingSelectedTrack = true;
                        }

                        // Rewinding the current track seeks to 0. In both cases, a bound cache
                        // service gets priority 0 for the row's URI, and the list redraws only
                        // when one of these steps ran.
                        if (isPlayingSelectedTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setPriority(playlist.getUri(position), 0);
                            }
                            processedCacheStatus = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setPriority(playlist.getUri(position), 0);
                                processedCacheStatus = true;
                            }
                        }
                        if (processedCacheStatus)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                // Deleting goes through the bound cache service, or as a DELETE
                                // intent when none is bound.
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Handles the options menu. The method returns true when an item was handled here; otherwise
     * it asks the superclass, which is called only in that case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(Audio303016.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshTrackList can scroll back
                // to it when the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share:
                String shareText = "";

                // A prepared service's now-playing text is preferred, unless it is the no-track
                // string, with the URI added for remote items. Otherwise the playlist's current
                // item is described, and as a last resort the app name.
                if (audioService != null && audioService.isPrepared())
                {
                    String text = audioService.getNowPlayingText();
                    if (text != null &&
                            text.length() > 0 &&
                            !text.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, text);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += item1.uri;
                    }
                }
                else if (playlist != null &&
                        playlist.getCurrentIndex() != -1)
                {
                    shareText = getListeningText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;
            // The shuffle entries leave result false, so the superclass also sees them after the
            // mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only with a playlist; without one they fall through to the
                // superclass.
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
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            default:
                break;
        }

        return (result == true || super.onOptionsItemSelected(item));
    }

    /**
     * Asks the manager to load PLAYLIST_FILE, passing maxAge in milliseconds.
     * PlaylistManagerReceiver handles the answer: LOADED swaps in the list, and NOT_LOADED starts
     * an expansion.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303016.PlaylistManager.action.LOAD",
                null, this, Audio303016_PlaylistManager.class);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Unlike the direct build in onCreate, withResources is not called on the expander; the track
     * resource ids travel in the intent for the manager to expand from, with a request to save
     * afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303016.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio303016_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio303016/playlist_785939_504518_303016";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        // The manager reads its current playlist statically, so this has to be set before the
        // service is started.
        Audio303016_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio303016_track_files);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio303016_track_titles);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio303016_track_descriptions);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio303016_track_types);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The playlist reaches the manager through its static current playlist, not the intent, so it
     * is set just before the service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303016.PlaylistManager.action.SAVE",
                null, this, Audio303016_PlaylistManager.class);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);

        Audio303016_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the
     * position saved by savePlaylistState (0 when none is saved).
     */
    private void refreshTrackList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new AudioListAdapter(
                        this, this, this, playlist,
                        R.layout.audio_list_row_audio303016));
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null)
            {
                int listIndex = sharedPrefs.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Same fresh-launch rule as in the service connection: track 0 starts when the service
            // is stopped, or paused on another playlist, and the flag is cleared so it happens
            // once.
            if (pendingRefresh && playlist != null && audioService != null)
            {
                boolean isPlayingPlaylist = playlist.hasSameSource(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !isPlayingPlaylist))
                {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * A list with no fully visible row (NO_POSITION) is stored as index 0. Playback state and
     * current track are written only when a playlist exists; commit writes them before onPause
     * returns.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
            {
                firstVisiblePosition = 0;
            }

            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null)
            {
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Empty or null text shows nothing. The one toast is created on first use and then reused.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Negative positions are ignored; any other position plays that row.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's id is the list position and its group names the action, matching
     * onContextItemSelected. The info entry needs an existing item, and the ringtone entry also
     * needs a phone radio. An invalid position adds no header or entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null)
            {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled)
            {
                if (hasPhoneService())
                {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }
}
