/*
 * Drives an audio playlist screen: it builds or loads a Playlist, lists it in a RecyclerView, and
 * controls playback through a bound AudioService by sending it action intents. Loading, expanding
 * and saving the playlist run in Audio303024_PlaylistManager, which hands playlists over through
 * its static current playlist and reports back by broadcast to PlaylistManagerReceiver, which
 * swaps the new playlist in and syncs it with the service. AudioServiceReceiver turns playback
 * broadcasts into seek bar, time, title and play/pause updates. A row's context menu sets a track
 * as ringtone, notification or alarm sound after permission steps, shares it, or shows its
 * metadata in a dialog. Binding and receiver registration happen in onStart and are undone in
 * onStop.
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
 * Acts as the click listener for the player buttons and as both the row-click and context-menu
 * listener of the AudioListAdapter that refreshList creates, so every user action on the screen
 * ends up in one of this class's callbacks.
 */
public class Audio303024 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Context menu group ids; onContextItemSelected switches on the group id and reads the row
     * position back from the item id, because onCreateItemContextMenu adds every entry with its
     * row position as the item id. The first three values match the type codes 1, 2 and 3 that
     * setRingtoneWithPermission and onRequestPermissionsResult use.
     */
    private static final int MENU_RINGTONE_GROUP = 1;
    private static final int MENU_NOTIFICATION_GROUP = 2;
    private static final int MENU_ALARM_GROUP = 3;
    private static final int MENU_SHARE_GROUP = 4;
    private static final int MENU_TRACK_INFO_GROUP = 6;
    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog
     * refreshes it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Cache file the cache service is switched to as soon as its connection comes up.
     */
    private static final String AUDIO_CACHE_FILE_NAME = "Audio303024_cache.dat";
    /**
     * Keys in the activity's own getPreferences store, written by savePlaylistState; only the list
     * index is read back, by refreshList to restore the scroll position.
     */
    private static final String INT_LIST_INDEX = "listIndex";
    private static final String INT_CURRENT_TRACK = "currentTrack";
    private static final String STRING_PLAYER_STATE = "playerState";
    /**
     * Keys in the saved instance Bundle, written in onSaveInstanceState and read in onCreate so
     * the track info dialog, its pending lookup, the status text and the refresh action survive
     * recreation.
     */
    private static final String LAST_ERROR_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String START_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes; getShuffleMode
     * and getRepeatMode treat these entries as the source of truth, ahead of the playlist or the
     * service.
     */
    private static final String SHARED_PREFERENCE_NAME = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Id given to every playlist this screen builds through a PlaylistExpander, both from
     * resources in onCreate and before expanding.
     */
    private static final String PLAYLIST_ID = "Audio303024/playlist_785939_504518_303024";
    /**
     * File the playlist manager loads from and saves to; the same name goes into the LOAD, EXPAND
     * and SAVE intents.
     */
    private static final String PLAYLIST_FILENAME = "Audio303024_playlist.json";
    /**
     * Maximum age in milliseconds passed with a LOAD request: 86,400,000 ms is 24 hours. onCreate
     * passes 0 instead while a track info dialog is shown or its lookup is pending.
     */
    private static final long PLAYLIST_EXPIRATION = 86400000L;

    private static boolean firstRun = true;

    /**
     * Shared by all instances; isParentReachable delegates to it.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set in onCreate from Playlist.isExpandable over the track type and file arrays, or restored
     * from the Bundle; when true the playlist comes from the manager service, onStop saves it and
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state. Whichever of refreshList and
     * onServiceConnected first sees both a playlist and a service may start track 0, then clears
     * this so it happens at most once per fresh start.
     */
    private boolean needsInitialLoad;
    private boolean retainingInstance;
    /**
     * Records a request to expand the refresh action that arrived before the options menu existed;
     * onCreateOptionsMenu replays it once the menu item is found.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the info dialog is requested until its OK button or cancel; saved so
     * that after recreation onPrepareDialog refills the restored dialog instead of leaving it
     * blank.
     */
    boolean showingTrackInfo;

    /**
     * The screen's own playlist. It may be replaced by the service's instance when both come from
     * the same source, or by the manager's freshly loaded playlist, so other code must not keep a
     * reference to an old value.
     */
    private Playlist playlist;
    private CacheCallback cacheMonitor;

    /**
     * Looked up lazily on first use and then cached.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppNameId, and the share paths pass
     * it to AppInfo.getAppName for the fallback text.
     */
    int accentColor = -1;
    /**
     * Ringtone type code (1 ringtone, 2 notification, 3 alarm) and row waiting for a permission
     * decision; -1 in both means nothing is pending. They must be set before any prompt is shown
     * because the result arrives later in onActivityResult or onRequestPermissionsResult.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The running metadata lookup; cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and nulled once its result is handed back.
     */
    TrackInfoTask infoTask;
    /**
     * Last value isDifferentFromLast compares against; volatile so a write from another thread is
     * seen by the main thread without further locking. It is saved in the Bundle across
     * recreation.
     */
    volatile String lastErrorHtml;


    /**
     * One Toast is reused so a new message replaces the one on screen rather than queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyThemeColors overwrites both. themeColor tints active controls,
     * tintColor the inactive shuffle and repeat indicators.
     */
    private int themeColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Each receiver is non-null exactly while it is registered: onStart registers and stores it,
     * onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Nulled in playTrackAt and onStop; updateSeekBar sets the title from the service only while
     * this is null, so clearing it forces one title refresh.
     */
    private TextView trackTitleView;

    /**
     * The inflated layout of the info dialog, kept so onPrepareDialog can fill its child views and
     * onSaveInstanceState can read the scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view: captured on save, restored after layout in
     * onPrepareDialog, reset to 0 for each newly shown track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog; null or empty hides the matching heading, divider and value
     * in onPrepareDialog, while an empty title shows the no-title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a lookup is pending, and only then
     * onSaveInstanceState stores it so onCreate can treat the lookup as still in progress.
     */
    AudioItem trackInfoItem;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and kept null when the menu drops it;
     * the show and hide refresh methods check it.
     */
    private MenuItem refreshMenuItem;

    private SeekBar seekBar;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Switches for the context menu entries and the toolbar share action; each is also checked
     * again when its menu item is selected.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * serviceBinding means bindService has been called, serviceBound means the connection is up.
     * onStart binds only when both are false and onStop unbinds when either is true, so a bind
     * still in flight is also undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioService audioService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the cast assumes the bound binder is
            // a ServiceBinder whose reference holds an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The service is now reachable, so the seek bar, times and buttons can reflect its
            // real state.
            updateSeekBar();
            // When the service is already paused the current time starts blinking right away
            // instead of waiting for the next state broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressHandle != null) {
                    progressHandle.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service without tracks is handed this screen's playlist with start index 0
                    // and autoplay off, so it is ready but does not start by itself.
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

                    if (needsInitialLoad) {
                        boolean isCurrentPlaylist = playlist.hasSameSource(audioService.getPlaylist());
                        // Binds as isStopped() || (isPaused() && !isCurrentPlaylist): track 0 is
                        // started when the service is stopped, or paused on another playlist;
                        // playback paused on this same playlist is left alone.
                        if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                            playTrackAt(0);
                        }
                        needsInitialLoad = false;
                    }
                }
            }

            // Indicators are redrawn from the stored preferences now that the service's playlist
            // may have changed.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;

    private AudioCacheService cacheService;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Switching the cache right after connecting keeps the service's entries tied to this
            // screen's cache file.
            cacheService.switchCache(AUDIO_CACHE_FILE_NAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer progressHandle = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick flips blinkOn, so the current time alternates between visible and
                // invisible; callers that stop the timer set the view back to VISIBLE because it
                // may stop on an invisible tick.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });


    private boolean blinkOn = false;

    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Polls the service once a second and moves the seek bar and current time. It reschedules
     * itself only while the service is playing, so the loop ends on its own after a pause or stop;
     * updateSeekBar starts it again. A position of -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Returns "audio_event": the literal lowercased plus a suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Builds the share text for one item. With a title, non-empty artist, album and year follow in
     * parentheses in that order, joined by commas; a remote item then gets a space and its uri.
     * Example: title Song, artist Ann, year 1999, no album gives "Song (Ann, 1999)". Without a
     * title the uri alone is used, and a null item or no title and no uri give an empty string.
     * The result is always wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String artistAlbumYear = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    artistAlbumYear += " (";
                    if (haveArtist) {
                        artistAlbumYear += artist;
                        if (haveAlbum) {
                            artistAlbumYear += ", " + album;
                        }
                        if (haveYear) {
                            artistAlbumYear += ", " + year;
                        }
                    } else if (haveAlbum) {
                        artistAlbumYear += album;
                        if (haveYear) {
                            artistAlbumYear += ", " + year;
                        }
                    } else if (haveYear) {
                        artistAlbumYear += year;
                    }
                    artistAlbumYear += ")";
                }

                // The title goes in front, so the variable now holds the whole text, not only the
                // bracketed part.
                artistAlbumYear = trackTitle + artistAlbumYear;

                if (audioItem.isRemote()) {
                    if (artistAlbumYear.length() > 0) {
                        artistAlbumYear += " ";
                    }
                    artistAlbumYear += audioItem.uri;
                }
            } else {
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0) {
                    artistAlbumYear = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, artistAlbumYear);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once external storage write permission
     * is held. The type code and row are stored first so the permission result can continue the
     * request; when the permission is missing, the type code itself is used as the request code,
     * which is why onRequestPermissionsResult switches on 1, 2 and 3. When the system advises a
     * rationale, a confirm dialog comes first; declining or cancelling clears the pending request.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio303024.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    // Falls through to default: declining clears the pending
                                    // request just like any other button.
                                    case DialogInterface.BUTTON_NEGATIVE:

                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio303024.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: the code is mapped to the RingtoneManager type and the
            // request is finished at once; an unknown code does nothing but still clears the
            // pending values.
            switch (type) {
                case 1:
                    setRingtoneFromPlaylist(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromPlaylist(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromPlaylist(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file if it is no older than the given
     * age; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter makes the receiver expand the playlist instead.
     */
    private void loadPlaylistService(long expirationDelay) {
        Intent mpsIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303024.PlaylistManager.action.LOAD", null,
                Audio303024.this, Audio303024_PlaylistManager.class);
        mpsIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        mpsIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationDelay);

        startService(mpsIntent);
    }

    /**
     * Finishes a track info lookup with optional stream statistics. Task and item are cleared
     * first so a recreation from now on no longer restores the lookup. The work is posted to the
     * handler, which was created on the main thread, so dialogs and fields are touched there even
     * when called from a background result.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A real statistics object adds the current song and the stream block.
                    // Example: item title Radio One with song title Tune gives "Radio One", two
                    // line separators, then "Tune"; an empty song title leaves the item title
                    // alone. Status reads online for any non-zero stream status.
                    if (stats != null && stats != StreamStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator
                                    + lineSeparator + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (stats.streamStatus != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                stats.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                stats.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year stay empty on this path, so onPrepareDialog hides
                    // their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which copies the fields set above into
                    // the dialog's views.
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * Called by the tag callback and the fallback task before they fill the fields: the lookup is
     * over, and no field from the previously shown track survives.
     */
    void stopTrackInfoRequest() {
        infoTask = null;
        trackInfoItem = null;
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    /**
     * Called once the fields are set: the info dialog opens scrolled to the top, and
     * onPrepareDialog copies the fields into its views.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Called before the info dialog is shown; the progress dialog is already removed, so nothing
     * more is needed here.
     */
    void hideProgress() {
    }

    /**
     * True when the uri is non-null and differs from lastErrorHtml; while that field is null every
     * non-null uri counts as different. A false result makes onPrepareDialog show the dialog with
     * empty statistics instead of starting a MetadataTask.
     */
    private boolean isDifferentFromLast(String file) {
        return file != null
                && !file.equals(lastErrorHtml);
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the which argument; the
     * cancel listener covers back presses and taps outside, so every way of closing reaches one of
     * them.
     */
    private void showConfirmDialog(String msg, final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with themeColor; SEQUENTIAL and any other
     * value reset the icon and tint it with the dimmer tintColor, so an active mode always stands
     * out.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * list, updates the indicator, stores the mode and shows an optional toast. The local playlist
     * is reshuffled on every switch to SHUFFLE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service copy is reshuffled only when there is no local playlist or its order
            // differs from the local one, so a service playlist already in the freshly shuffled
            // order is left as it is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        if (recyclerView.getAdapter() != null)
            recyclerView.getAdapter().notifyDataSetChanged();
        updateShuffleIndicator(shuffleMode);
        // getShuffleMode reads this stored value rather than the playlist, so the next toggle and
        // the options menu checkmark follow what is written here.
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCE_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        // Menu paths pass null, so only button toggles show a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the indicator and
     * stores the mode, which getRepeatMode reads back on the next toggle; a null or empty toast
     * message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs =
                getSharedPreferences(SHARED_PREFERENCE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playback is on and the service's
     * playlist has this screen's source, play in every other case, including while another
     * screen's playlist is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean showPause = (isPlaying && isPlayingCurrentPlaylist());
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
     * Explains the need, then opens the system page where the user lets this package modify system
     * settings, with request code 50. onActivityResult checks the permission on return and resumes
     * the stored request, which may still have to ask for storage permission next. Declining or
     * cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.koyal"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast's text is replaced and it is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio303024.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Colors the player controls. -1 means no color was given: themeColor then becomes the primary
     * text color of the toolbar theme when that attribute resolves, else it keeps its value.
     * tintColor is derived from themeColor as the theme's inactive shade. Called with -1 from
     * onCreate and with the title color from onToolbarSwatchReady.
     */
    private void applyThemeColors(int controlsColor) {
        if (controlsColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            themeColor = controlsColor;
        }
        tintColor = themeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }
        ImageView actionView = (ImageView) findViewById(R.id.play);
        if (actionView != null) {
            actionView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        actionView = (ImageView) findViewById(R.id.pause);
        if (actionView != null) {
            actionView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        actionView = (ImageView) findViewById(R.id.prev);
        if (actionView != null) {
            actionView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        actionView = (ImageView) findViewById(R.id.next);
        if (actionView != null) {
            actionView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get the dimmer tint here; updateShuffleIndicator and
        // updateRepeatIndicator recolor them later for the active modes.
        actionView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (actionView != null) {
            actionView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        actionView = (ImageView) findViewById(R.id.indicator_repeat);
        if (actionView != null) {
            actionView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Hands one track to SetRingtoneService for the given RingtoneManager type. External storage
     * must be mounted and the playlist must hold the row; a live stream can't be set, and a
     * ringtone is refused when isCellularNetwork is false. Each refusal shows a long toast. The
     * type must be one of the three RingtoneManager types, since the messages call
     * getRingtoneTypeName, which throws otherwise.
     */
    private void setRingtoneFromPlaylist(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        boolean saveRequired = Environment.MEDIA_MOUNTED.equals(state);

        if (saveRequired) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(Audio303024.this, msg, Toast.LENGTH_LONG).show();
                    } else if (!isCellularNetwork() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio303024.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(Audio303024.this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(Audio303024.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio303024.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(Audio303024.this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The local cursor moves first so the list highlights the row. Playback is requested only when
     * the adapter has an item there and a service reference exists: the service gets this playlist
     * with autoplay off, then a play action carrying the track index. Nulling the title view makes
     * the next updateSeekBar reload the title.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio303024.this, audioService.getClass());
                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                trackTitleView = null;

                // A service reference without a live binding is bound again with the same intent;
                // onServiceConnected then refreshes the seek bar, while a bound service is
                // refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    private void setTrackTitle(final String trackTitle) {
        // The text is also kept in statusText, which is saved across recreation and compared with
        // the no_track string by AudioServiceReceiver.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the track resource arrays and save the
     * result. A base playlist carrying the current id, modes and activity class is published
     * through the static setter before the service starts, so the service can pick it up. The
     * refresh action spins until the PLAYLIST_EXPANDED or ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303024.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio303024_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = PLAYLIST_ID;
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.activityClassName = getClass().getName();
        Audio303024_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILES_RES_ID", R.array.Audio303024_track_files);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio303024_track_titles);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio303024_track_descriptions);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio303024_track_types);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. The scroll
     * position saved by savePlaylistState is restored, defaulting to row 0. The same one-time
     * start rule as in onServiceConnected runs here, since either the playlist or the service may
     * become ready first.
     */
    private void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new AudioListAdapter(this, this,
                        this, playlist,
                        R.layout.audio_list_row_audio303024);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((AudioListAdapter) adapter).setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int firstVisible = prefs.getInt(INT_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisible);
                }

            }

            if (needsInitialLoad && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.hasSameSource(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrackAt(0);
                }
                needsInitialLoad = false;
            }
        }
    }

    /**
     * Playlist.RepeatMode.valueOf never returns null, so the fallback chain runs only when
     * getSharedPreferences returns null; a stored name that matches no constant makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs =
                getSharedPreferences(SHARED_PREFERENCE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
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
     * Same rule as getRepeatMode: the stored value wins with SEQUENTIAL as its default, and
     * valueOf throws on a name that matches no constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs =
                getSharedPreferences(SHARED_PREFERENCE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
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
     * Stores the first fully visible row, with NO_POSITION stored as 0, plus the playlist's
     * playback state and cursor when a playlist exists. Nothing is written without a layout
     * manager. Called from onPause and before a refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt(INT_LIST_INDEX, firstVisible);
                    if (playlist != null) {
                        e.putString(STRING_PLAYER_STATE, playlist.playbackState.name());
                        e.putInt(INT_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Compares only playlist sources; it does not look at whether the service is actually playing,
     * so a paused or stopped service on this playlist also yields true.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.hasSameSource(audioService.getPlaylist()));
    }

    /**
     * Below API level 23 (M) the check always passes; from there on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Reads the phone hardware type, not the active network: false only when a TelephonyManager
     * exists and reports PHONE_TYPE_NONE, and a missing service counts as cellular.
     */
    private boolean isCellularNetwork() {
        boolean cellular = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            cellular = false;
        }
        return cellular;
    }

    /**
     * With the menu item present the action view is expanded now; otherwise the request is parked
     * in startProgressPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Fetches the seek bar again on each call, since onStop drops it. Only when the service plays
     * this playlist's source is the bar enabled. A prepared service sets the maximum to the
     * duration, fills the current and total times (0:00 for -1) and restarts polling while
     * playing; an unprepared one resets the bar to 0. A new change listener replaces the old one
     * on every call.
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
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int audioDuration = audioService.getDuration();
                    if (audioDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(audioDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service plays this
                        // playlist; the time label still follows the thumb otherwise.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timestamp = TimeFormatter.format(progress);
                            setCurrentTimeText(timestamp);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static setter before starting SAVE, so
     * the service saves this instance to the playlist file.
     */
    private void savePlaylist() {
        Intent mpsIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303024.PlaylistManager.action.SAVE", null,
                Audio303024.this, Audio303024_PlaylistManager.class);
        mpsIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio303024_PlaylistManager.setCurrentPlaylist(playlist);
        startService(mpsIntent);
    }

    /**
     * Builds the row menu; every entry's item id is the row position. An invalid row gives an
     * empty menu, and track info is offered only when the row has an item. The ringtone entry also
     * needs isCellularNetwork, matching the check in setRingtoneFromPlaylist.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(MENU_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && isCellularNetwork()) {
                contextMenu.add(MENU_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                contextMenu.add(MENU_NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                contextMenu.add(MENU_ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                contextMenu.add(MENU_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio303024_activity_title);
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
        // Delegates to the static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Only request 50, the write settings page, is handled: with the permission now granted
        // and a complete pending request, it continues through the storage permission step;
        // otherwise the pending request is dropped. super sees every result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes taps by view id. Play hands this playlist to the service and starts the current row,
     * or row 0 without a playlist. Pause and stop are sent as action intents. Prev and next go to
     * the service while it plays this playlist; otherwise they only move the local cursor and
     * redraw the list, and without a playlist a toast is shown.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio303024.this, audioService.getClass());
                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            Audio303024.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio303024.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            Audio303024.this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio303024.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            Audio303024.this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio303024.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes based on the stored value, not on the
                // playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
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
     * The item id carries the row position set in onCreateItemContextMenu. Each group first checks
     * its switch, so a hidden option does nothing even if selected. Every handled group returns
     * true, even when its work was skipped for lack of a playlist or service.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case MENU_RINGTONE_GROUP:
                    if (showRingtoneOption) {
                        // Setting a sound needs two grants in turn: write settings first, then
                        // external storage inside setRingtoneWithPermission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case MENU_NOTIFICATION_GROUP:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case MENU_ALARM_GROUP:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case MENU_SHARE_GROUP:
                    if (showShareOption) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Builds the same listening_to text as the toolbar share action
                                // and sends it as plain text through ACTION_SEND.
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Audio303024.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio303024.this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case MENU_TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            item2.trackType.isLiveStream();
                            // Storing the item before showDialog matters: onPrepareDialog of the
                            // progress dialog reads trackInfoItem to start the lookup.
                            trackInfoItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null) {
                            if (downloadItem.isRemote()) {
                                if (!downloadItem.trackType.isLiveStream()) {
                                    // A connected cache service gets the download request
                                    // directly; otherwise a DOWNLOAD intent starts the service
                                    // with the uri and autoplay on. Only remote, non-live items
                                    // qualify.
                                    if (cacheService != null) {
                                        cacheService.requestDownload(downloadItem.uri,
                                                false,
                                                true);
                                    } else {
                                        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI", downloadItem.uri);
                                        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem streamItem = playlist.getItem(position);
                        if (streamItem != null) {
                            if (streamItem.isRemote()) {
                                if (!streamItem.trackType.isLiveStream()) {
                                    // Same as the download with autoplay above, but with autoplay
                                    // off in both the direct call and the intent.
                                    if (cacheService != null) {
                                        cacheService.requestDownload(streamItem.uri,
                                                false,
                                                false);
                                    } else {
                                        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI", streamItem.uri);
                                        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a connected cache service; there is no intent fallback
                    // here.
                    if (playlist != null && cacheService != null) {
                        AudioItem cachedItem = playlist.getItem(position);
                        if (cachedItem != null) {
                            cacheService.cancelDownload(cachedItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause applies only when the service plays this playlist and this row is
                        // its current track; any other row is ignored.
                        if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    Audio303024.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio303024.this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateList = false;
                        // On the current track the service rewinds to 0 and the row's cache
                        // priority is reset; on other rows only the priority is reset, and only
                        // with a cache service. The list is redrawn only when something changed.
                        if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPriority(playlist.getUri(position), 0);
                            }
                            updateList = true;
                        } else if (cacheService != null) {
                            cacheService.setPriority(playlist.getUri(position), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem cachedItem = playlist.getItem(position);
                        if (cachedItem != null) {
                            // Deletion goes through the connected cache service or, without one, a
                            // DELETE intent carrying the uri.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(cachedItem.uri);
                            } else {
                                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI", cachedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in a fixed order: toolbar, inflated controls, button listeners, list,
     * restored state, the playlist source, then volume stream, ad, display rotation and colors.
     * The playlist is either built straight from resources or requested from the manager service,
     * whose answer arrives after onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio303024_activity_title);

        boolean hadSavedData = (savedInstanceState != null);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id given in their own layout.
            controls.setInflatedId(View.NO_ID);
            View controlsView = controls.inflate();
            if (controlsView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio303024.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio303024.this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio303024.this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio303024.this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio303024.this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio303024.this);
        }

        // Used without a null check here and in many other methods, so the layout must contain
        // this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameId(this);
        }

        boolean isGettingInfo = false;
        // Restores the info dialog state, the pending lookup, the status text and the refresh
        // flags; a restored trackInfoItem marks a lookup that was still running.
        if (hadSavedData) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastErrorHtml = savedInstanceState.getString(LAST_ERROR_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                isGettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean(START_PROGRESS_PENDING);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(IS_PLAYLIST_EXPANDABLE);
        }

        needsInitialLoad = (savedInstanceState == null);

        // Starts loading only when the manager is not already busy, so a recreation does not start
        // a second load.
        if (!Audio303024_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio303024_track_types,
                            R.array.Audio303024_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long expirationDelay = PLAYLIST_EXPIRATION;

                // With an info dialog shown or its lookup pending, a max age of 0 is passed
                // instead of a day.
                if (showingTrackInfo ||
                        (isGettingInfo)) {
                    expirationDelay = 0;
                }

                loadPlaylistService(expirationDelay);
            } else {
                // A playlist that is not expandable is built directly from the four resource
                // arrays with the stored modes and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = PLAYLIST_ID;
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                        R.array.Audio303024_track_files,
                        R.array.Audio303024_track_titles,
                        R.array.Audio303024_track_descriptions,
                        R.array.Audio303024_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            // While the manager is still loading, only a fresh start recomputes expandability; a
            // recreation keeps the restored flags, and the refresh spinner resumes if an expansion
            // is under way.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio303024_track_types,
                                R.array.Audio303024_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio303024_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        int controlColor = -1;
        applyThemeColors(controlColor);
    }

    /**
     * The info dialog's layout is inflated once and kept in trackInfoView; both OK and cancel
     * clear showingTrackInfo so it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                View layout = inflater.inflate(R.layout.audio_track_info, null);
                this.trackInfoView = layout;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true)
                        .setView(layout)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and removes the dialog, so
                // the next showDialog builds a fresh one; with no task it does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is forced into the toolbar or removed, per showShareAction. The refresh item
     * is kept only when needRefreshAction is set, and a spinner request that came before the menu
     * existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * The running lookup is cancelled and the service reference dropped, and the blink timer is
     * stopped so it no longer touches the destroyed views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (progressHandle != null) {
            progressHandle.stop();
        }
    }

    /**
     * Handles toolbar and overflow items. Refresh saves the scroll position before expanding. The
     * repeat items need a playlist and otherwise count as unhandled. The shuffle items set the
     * mode and leave handled false, so super.onOptionsItemSelected also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent shareIntent;
        int id = item.getItemId();
        if (id == R.id.refresh) {
            savePlaylistState();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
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
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.shuffle_mode_off) {
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            handled = false;
        } else if (id == R.id.share) {
            String text = "";
            // A prepared service's now-playing text wins unless it is empty or the no_track
            // string, and a remote current item adds its uri. Without such a service the local
            // current item is used, and empty text falls back to the app name.
            if (audioService != null && audioService.isPrepared()) {
                String playingTitle = audioService.getNowPlayingText();
                if (playingTitle != null && playingTitle.length() > 0
                        && !playingTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, playingTitle);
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

            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(Audio303024.this,
                    R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio303024.this, audioService.getClass());
                startService(stopIntent);
            }
        } else {
            handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and cursor each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Runs every time a dialog is about to be shown, including after recreation, when the restored
     * fields refill the info dialog and a restored trackInfoItem restarts its lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title shows the no-title string; the sections below are
                        // hidden instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Heading, divider and value of each section share one visibility, so an empty
                    // value hides the section fully.
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            valueView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (valueView != null)
                            valueView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            valueView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (valueView != null)
                            valueView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            valueView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (valueView != null)
                            valueView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            valueView.setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (valueView != null)
                            valueView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            valueView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out;
                                // scrolling earlier would be limited by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (valueView != null)
                            valueView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the lookup for the chosen item. Live streams use a MetadataTask on the uri,
            // or skip straight to the dialog when isDifferentFromLast is false. Other tracks go
            // through an InfoCallback, with assets read by an AssetMetadataTask and anything else
            // by a FileMetadataTask on the uri.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                boolean isOnWeb = item.trackType.isLiveStream();
                if (isOnWeb) {
                    if (isDifferentFromLast(item.uri)) {
                        trackInfoItem = item;
                        MetadataTask.LoadListener streamListener = new Audio303024ResultListener(this, item);
                        MetadataTask metadataTask = new MetadataTask(streamListener);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamStats.empty());
                    }
                } else {
                    trackInfoItem = item;
                    InfoCallback listener = new Audio303024InfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask coverArtTask = new AssetMetadataTask(listener);
                        infoTask = coverArtTask;
                        String realFile = null;
                        try {
                            realFile = item.uri;
                            // Assets sit under the playlist folder when one is set: folder tracks
                            // with uri a.mp3 opens tracks/a.mp3.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                realFile = playlist.folder + "/" + realFile;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(realFile);
                            coverArtTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException ie) {
                            ie.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio303024ShowInfoTask(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask localFileTask = new FileMetadataTask(listener);
                        infoTask = localFileTask;
                        localFileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With nothing to look up, the progress dialog is removed and the failure is
                // reported, posted so removal happens outside this prepare call.
                if (handler != null) {
                    handler.post(new Audio303024InfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; any unknown
     * repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int currentShuffleModeId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    currentShuffleModeId = R.id.shuffle_mode_off;
                } else {
                    currentShuffleModeId = R.id.shuffle_mode_on;
                }
                MenuItem currentShuffleItem = shuffleMenu.findItem(currentShuffleModeId);
                if (currentShuffleItem != null) {
                    currentShuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int currentRepeatModeId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        currentRepeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        currentRepeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentRepeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        currentRepeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem currentRepeatItem = repeatMenu.findItem(currentRepeatModeId);
                if (currentRepeatItem != null) {
                    currentRepeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type code sent by setRingtoneWithPermission. A grant sets
     * the sound for the pending row; the pending values are cleared afterwards in every case,
     * including a denial or an empty result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResult) {
        switch (requestCode) {
            case 1:
                if (grantResult.length > 0
                        && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResult.length > 0
                        && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResult.length > 0
                        && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only an expandable playlist is revisited, using the status the manager stored: EXPANDED
     * triggers a new expansion, SAVED a load with the one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refreshAds();

            PlaylistStatus status = Audio303024_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(PLAYLIST_EXPIRATION);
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
     * The pending lookup item is stored only while one is running, and the scroll offset is read
     * from the live dialog only while it is shown; all other info fields and flags are always
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putString(LAST_ERROR_HTML, lastErrorHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_PENDING, startProgressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(IS_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds AudioService unless a binding exists or is in flight, then registers the three
     * receivers. updateSeekBar runs at once; the connection callback refreshes it again when the
     * service arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(Audio303024.this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.audio.action.START", null,
                    Audio303024.this, AudioService.class);
            serviceIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303024.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303024.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303024.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, then cancels the cache task,
     * unbinds, unregisters the receivers and drops cached views that updateSeekBar and the title
     * setter look up again. Resetting serviceBinding lets the next onStart bind again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio303024_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * -1 means no swatch color: the controls keep their background, but colors are still applied
     * with the given title color, and a -1 there falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTitleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist's source, so another screen's
     * playback does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.STATE_CHANGED".equals(action)) {
                    String stateAsString = intent.getStringExtra(
                            "com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.STATE");
                    intent.getIntExtra(
                            "com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws on a
                    // missing or unknown name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateAsString);
                    switch (playbackState) {
                        // Stopped resets the seek bar and time, shows play, stops the blink and
                        // clears the title unless it is empty or already shows no_track.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (progressHandle != null) {
                                if (currentTimeView != null) {
                                    progressHandle.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText == null
                                    || statusText.equals(getString(R.string.no_track))) {
                            } else {
                                setTrackTitle("");
                            }

                            break;
                        }
                        // Preparing shows the service's now-playing text and the pause button,
                        // resets the time and stops any blink.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (progressHandle != null) {
                                if (currentTimeView != null) {
                                    progressHandle.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        // Playing goes through updateSeekBar, which sets the duration and restarts
                        // the once-a-second poll.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (progressHandle != null) {
                                if (currentTimeView != null) {
                                    progressHandle.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }
                        // Paused shows play and starts the blinking current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressHandle != null) {
                                progressHandle.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Redrawn after every state change so the rows can show the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.SEEK_POSITION",
                                0);
                        seekBar.setProgress(position);
                        String timestamp = TimeFormatter.format(position);
                        setCurrentTimeText(timestamp);
                    }
                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. While the service is stopped a real title
                    // already on screen is replaced by an empty one, matching the Stopped branch
                    // above; when the screen shows nothing or no_track, the incoming text is kept.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText == null
                                    || statusText.equals(getString(R.string.no_track))) {
                            } else {
                                nowPlayingText = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Applies the manager service's results. On load or expansion it takes the manager's static
     * playlist, reapplies the stored modes, syncs it with the service, redraws the list and
     * indicators, and hands it to the service when that is safe. A failed load starts an expansion
     * instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303024.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap below, against the old playlist: true when the service
                // has no playlist or one of the same source, the only cases in which it is handed
                // the new one.
                boolean audioServiceHasPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().hasSameSource(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio303024_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist();
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again right away; the expanded path skips this,
                    // since expandPlaylist asks the service to save after expanding.
                    savePlaylist();

                    if (audioServiceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (progressHandle != null) {
                                progressHandle.start();
                            }
                        }
                    }
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303024.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioServiceHasPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().hasSameSource(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio303024_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist();
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (audioServiceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303024.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303024.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only an expansion
                    // error hides the spinner.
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

        // Carries the service's current track over to the newly loaded playlist.
        private void syncPlaylist() {
            // Moves the service's current track into the newly loaded playlist. If the service's
            // playlist cursor still points at the item being played, that index is applied to the
            // new playlist; otherwise the item is searched in the new list, first by indexOf and
            // then by uri. Example: the service plays an item whose uri sits at row 6 of the new
            // list, so the cursor becomes 6.
            if (audioService != null) {
                if (playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();

                    if (currentPlaylist != null) {
                        int currentTrackIndex;
                        Playlist.checkState();

                        if (!currentPlaylist.isEqualTo(playlist)) {
                            // A service playing another source keeps its playlist: the return also
                            // skips the setPlaylist below.
                            if (!currentPlaylist.hasSameSource(playlist)) {
                                return;
                            }
                            currentTrackIndex = currentPlaylist.getCurrentIndex();
                            if (currentTrackIndex == -1
                                    || !AudioItem.areSame(currentPlaylist.getItem(currentTrackIndex),
                                    audioService.getCurrentItem())) {
                                currentTrackIndex = -1;
                                AudioItem currentItem = audioService.getCurrentItem();
                                if (currentItem != null) {
                                    currentTrackIndex = playlist.indexOf(currentItem);
                                    if (currentTrackIndex == -1) {
                                        currentTrackIndex = playlist.indexOfUri(currentItem.uri);
                                    }
                                }
                            }

                            // -1 or an index outside the new list leaves the cursor as it is.
                            if (playlist.isValidIndex(currentTrackIndex)) {
                                playlist.setCurrentIndex(currentTrackIndex);
                            }
                        }
                        // The playback state is copied even when the playlists are equal, so the
                        // list shows what the service is doing.
                        playlist.playbackState = audioService.getPlaybackState();
                    }

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                }
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and with the service's playback, in the
     * background. The activity field must be set before execute. Without a playlist or cache
     * service nothing happens and false is returned. onPostExecute redraws the list when any
     * record changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio303024 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsUpdate = false;

            if (activity.playlist == null
                    || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            } else {
                boolean retainCache = AudioPreferences.isCachingEnabled();
                boolean downloadEpisodes = AudioPreferences.isAutoDownloadEnabled();

                // Without a playback service only the downloaded flags are checked.
                if (activity.audioService == null) {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem playlistItem
                                = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String file = playlistItem.uri;
                            if (activity.cacheService.contains(file)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(file);
                                if (cacheItem.downloaded) {
                                    // A record counts as missing when caching is off or the file
                                    // is gone, so with caching disabled every downloaded flag is
                                    // cleared.
                                    boolean cacheFileExists
                                            = (retainCache
                                            && activity.cacheService != null
                                            && file != null
                                            && file.length() > 0
                                            && new File(activity.cacheService.getPath(file)).exists());
                                    if (!cacheFileExists) {
                                        activity.cacheService.setDownloaded(file, false);
                                        needsUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    boolean isCurrentPlaylist = activity.playlist.hasSameSource(
                            activity.audioService.getPlaylist());

                    // When the service plays another playlist a placeholder item stands in;
                    // isCurrentTrack only matters together with isCurrentPlaylist anyway.
                    AudioItem currentItem =
                            (isCurrentPlaylist
                                    ? activity.audioService.getCurrentItem()
                                    : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem playlistItem =
                                activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String file = playlistItem.uri;
                            boolean isCurrentTrack = playlistItem.matches(currentItem);
                            if (activity.cacheService.contains(file)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(file);
                                if (cacheItem.downloaded) {
                                    boolean cacheFileExists
                                            = (retainCache
                                            && activity.cacheService != null
                                            && file != null
                                            && file.length() > 0
                                            && new File(activity.cacheService.getPath(file)).exists());
                                    if (!cacheFileExists) {
                                        activity.cacheService.setDownloaded(file, false);
                                        needsUpdate = true;
                                    }
                                }

                                CacheItem.CacheState cacheState =
                                        cacheItem.state;
                                // With auto-download on, queued remote tracks that are not live
                                // streams are handed to the cache service for download.
                                if (downloadEpisodes
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isRemote()) {
                                        if (!playlistItem.trackType.isLiveStream()) {
                                            activity.cacheService.requestDownload(playlistItem.uri,
                                                    false, false);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A track still marked as playing or streaming is set to
                                    // STOPPED unless it is the service's current track on this
                                    // playlist.
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setStatus(file,
                                                CacheItem.CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused; a
                            // stopped service leaves it unchanged.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(file,
                                                CacheItem.CacheState.STREAMING);
                                        needsUpdate = true;
                                    } else {
                                        activity.cacheService.setStatus(file,
                                                CacheItem.CacheState.PLAYING);
                                        needsUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(file,
                                            CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            // Returned boxed because the task is untyped; onPostExecute casts it back to Boolean.
            return new Boolean(needsUpdate);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean) result;
            if (!isCancelled() && needsUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
