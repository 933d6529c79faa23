package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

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

public class Audio303030 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * These statics are shared by every instance of this activity.
     */
    private static boolean firstRunPending = true;
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * This always yields "audio_event".
     */
    private static String getEventName() {
        return ("Audio" + "_event").toLowerCase();
    }

    private String statusText;

    int accentColor = -1;
    private int toolbarColor;

    // Permission request codes
    private static final int RINGTONE_AUDIO_IO_PERMISSION_REQUEST = 1;
    /**
     * These three codes are also the values held in pendingRequestCode. Both
     * onRequestPermissionsResult and the direct-grant path switch on them.
     */
    private static final int NOTIFICATION_AUDIO_IO_PERMISSION_REQUEST = 2;
    private static final int ALARM_AUDIO_IO_PERMISSION_REQUEST = 3;
    /**
     * -1 in both fields means no request is pending. The two are always set and cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType streamType = PlayerType.STREAM;

    private Toast toast = null;

    private AudioService audioService;
    /**
     * 0xDFFFFFFF is white at alpha 0xDF (223/255). It applies only until applyThemeColors runs at
     * the end of onCreate.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    // Broadcast receiver for service events
    private AudioServiceReceiver audioServiceReceiver;

    // Broadcast receiver for playlist manager service events
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Broadcast receiver for SetRingtoneService
    private SetRingtoneReceiver setRingtoneReceiver;

    private boolean serviceBound = false;
    /**
     * Set while a bind is in progress so onStart and playTrackAt do not bind twice.
     */
    private boolean serviceStarting = false;

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;

    private Playlist playlist;

    private boolean freshStart;
    private boolean retainingInstance;
    private int lastRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean showNotificationOption = true;
    private boolean showRingtoneOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;

    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * This is saved and restored under the key "LastBad7Html". hasNewBadHtml compares item URIs
     * against it.
     */
    volatile String lastBadHtml;
    /**
     * This is the item whose info dialog 3 is fetching. It survives rotation as a Parcelable and
     * is cleared when the fetch ends or is cancelled.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask metadataTask;

    private boolean blinkVisible = false;

    // Visual elements
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Menu commands
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction decides whether the refresh item stays in the menu. startProgressWhenReady
     * defers the spinner until that item exists.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean startProgressWhenReady;

    /**
     * Created on the main thread, so posted work always runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick applies the current visibility, then flips it. Starting from false, the first tick
     * hides the clock. Nothing advances while currentTimeView is null.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Toggle blink state
                blinkVisible = !blinkVisible;
            }
        }
    });

    private CacheCallback cacheListener;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        // The same-process binder must be a ServiceBinder, or this cast throws ClassCastException.
        // The seek bar is refreshed before the playlists are reconciled, so it reflects the
        // service's current list.
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Update UI for current state
            updateSeekBar();

            // If service is paused, start blink timer
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // There are three cases. If the service has no list, it takes ours. If it holds a list
            // for which hasSameSource is true, we adopt the service's instance, so index, shuffle order
            // and state are shared by one object. A different list is left in place.
            if (playlist == null || audioService == null) {
                // If there is no playlist, skip this section
            } else {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no playlist - set it
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service playlist is the same, use the service's instance
                    // and reset its start index
                    if (playlist.hasSameSource(servicePlaylist)) {
                        // From here on, the activity and the adapter point at the service's
                        // instance. Changes made through either side are seen by the other.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Synch the adapters playlist to the same instance
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // If this is a fresh start, start playing the first track.
                if (freshStart) {
                    // Only start playing if the service is stopped, or paused on another playlist
                    boolean sameAsCurrentPlaylist = playlist.hasSameSource(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrentPlaylist)) {
                        playTrackAt(0);
                    }
                    // Clearing freshStart means a rebind after onStop/onStart does not restart
                    // track 0. refreshTrackList tests the same flag, and whichever path runs first
                    // with both a playlist and a service consumes it.
                    freshStart = false;
                }
            }
            // The icons come from the saved preferences, not from the service's playlist.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The cache service is switched to this screen's own cache file each time it connects.
            cacheService.switchCache("Audio303030_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Rules: a non-empty title is followed by whichever of artist, album and year are non-empty.
     * Example: title "Bell", no album, artist "Band", year "2001" gives "Bell (Band, 2001)".
     * Without a title, the URI is used alone. A null item gives an empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Get the metadata
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Follow the title with the metadata. If there is at least one
                // piece of metadata, create text like this:
                //
                // <title> (<artist>, <album>, <year>)
                //
                // If some of those are missing, skip them
                if (hasArtist || hasAlbum || hasYear) {
                    // The parentheses are added only when at least one metadata field exists, so a
                    // bare title never gets "()".
                    s = title + " (";

                    if (hasArtist) {
                        s += artist;

                        if (hasAlbum) {
                            s += ", " + album;
                        }

                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;

                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }

                    s += ")";
                } else {
                    // Just use the title
                    s = title;
                }

                // If the URI should be shown, tack it on the end
                if (item.isRemote()) {
                    // The URI is appended only to titled items. Untitled items already consist of
                    // the URI alone.
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                // No title - use the URI if there is one
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                } else {
                    s = "";
                }
            }
        } else {
            s = "";
        }

        // The result is always wrapped in R.string.listening_to, even when the inner text is
        // empty.
        return getString(R.string.listening_to, s);
    }

    /**
     * This reschedules itself every 1000 ms while the service reports playing. It stops when
     * playback stops, when audioService is null, or when seekBar is null (onStop nulls it).
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service cannot report a position. SeekBar clamps the -1 to its
                // minimum, and the clock shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatOrDefault(position));
                } else {
                    // Not available from service
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // If still playing, schedule the next update
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The pending code and index are stored first because the rationale dialog and the system
     * prompt both answer later. Their callbacks and onRequestPermissionsResult read these fields,
     * not the arguments.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        // Save the pending request
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // When permission is already granted, the sound is set at once and the pending state is
        // cleared. An unrecognised requestCode does nothing, but it still clears the pending
        // state.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Explain why we need the permission and then request it
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // This reads pendingRequestCode at click time. The system reply then
                            // arrives in onRequestPermissionsResult under that same code.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Audio303030.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear the request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                            // Clear the request
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                });
            } else {
                // Request the permission directly
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // We have permission - set the sound directly
            switch (requestCode) {
                case RINGTONE_AUDIO_IO_PERMISSION_REQUEST:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_AUDIO_IO_PERMISSION_REQUEST:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_AUDIO_IO_PERMISSION_REQUEST:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clear the pending request
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. NOT_LOADED falls
     * back to expandPlaylist.
     */
    private void loadPlaylistFromCache(long maxAgeMillis) {
        // Create the intent
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303030.PlaylistManager.action.LOAD", null, this, Audio303030_PlaylistManager.class);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", "Audio303030_playlist.json");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // Start the service
        startService(intent);
    }

    /**
     * Task references are cleared first and all UI work is posted to the main-thread handler, so
     * this may be called from any thread.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        // Clear references to the metaData task and the item
        metadataTask = null;
        gettingTrackInfo = null;

        // Post a task to the UI thread, to show the result to the user
        if (handler != null) {
            // Dialog 3 is removed and dialog 2 shown in that order, so the progress and info
            // dialogs never overlap.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the getting metadata dialog
                    removeDialog(3);

                    // If we have stats, build the output
                    if (stats != null && stats != StreamStats.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        // Build the notes - first line is playlist item title
                        if (stats.getSongTitle().length() > 0) {
                            // A non-empty note from the stream is placed under the item title,
                            // separated by a blank line.
                            trackInfoTitle = item.title + lineSep + lineSep + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Build the Shoutcast stats
                        trackInfoShoutcast = (stats.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep
                                + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSep
                                + getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSep
                                + getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        // Use the title from the item
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared here, so those rows are hidden in
                    // the info dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Set the scroll to the top
                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called by the tag callback and the fallback runnable before they fill the fields: the
     * lookup is over, and no field from the previously shown track survives.
     */
    void clearTrackInfo() {
        metadataTask = null;
        gettingTrackInfo = null;
        trackInfoTitle = trackInfoAlbum = trackInfoArtist = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    /**
     * Called once the fields are set: the info dialog opens scrolled to the top, and
     * onPrepareDialog copies the fields into its views.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Called before the info dialog is shown; it needs nothing more here.
     */
    void hideTrackInfoProgress() {
    }

    /**
     * The activity's list and the service's list may be separate instances, so both are updated.
     * The choice is then persisted in the shared modes preference file.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Set the activity's current playlist (if we are tracking one)
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set the service's current playlist (if we have started one)
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's copy is reshuffled only when it does not hold the same tracks as the
            // activity's list, so the same tracks are not shuffled into a second order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's copy unless it has the same tracks as the activity's
                // NB - playlist may be null
                if (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the UI
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        updateShuffleIcon(shuffleMode);

        // Persist the setting in SharedPreferences
        SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", Context.MODE_PRIVATE);
        // commit() writes synchronously. The key stores the enum name(), and loadShuffleMode
        // passes it to valueOf, which throws if that name is no longer an enum constant.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show toast message if required
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * This is also called with the loaded mode whenever the playlist or the service changes.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE keeps whatever drawable is already set and only recolours it with the
                // primary colour.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service and the activity's list are both set because they may be separate instances. The
     * mode is persisted under REPEAT_MODE as the enum name.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Set the mode on the service if one exists
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Set the mode on the activity's playlist if one exists
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the UI
        updateRepeatIcon(repeatMode);

        // Persist the setting in SharedPreferences
        SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show toast message if required
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Repeat-one has its own drawable. The other modes share the plain repeat icon and
                // differ only in colour.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The same listener serves both buttons, so callers must switch on which, as the permission
     * flows do.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {

        // Build and show the dialog
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. "Playing" is shown only when requested and the
     * service holds this list.
     */
    private void updatePlayPauseButtons(boolean highlightSelectedState) {

        // Don't show as "playing" unless this is the current playlist
        boolean buttonsShowAsPlaying = highlightSelectedState && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (buttonsShowAsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (buttonsShowAsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * This returns false for a null uri and when uri equals lastBadHtml. With lastBadHtml
     * null, any non-null uri returns true.
     */
    private boolean hasNewBadHtml(String uri) {
        // Must be present and must differ from the last one
        return !(uri == null || uri.equals(lastBadHtml));
    }

    /**
     * This needs the cache service to be bound. It is called from the CacheSyncTask background
     * thread and checks the file on disk at the service's path for uri.
     */
    private boolean isCachedFilePresent(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    private static String formatOrDefault(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * This always explains first. WRITE_SETTINGS can only be granted from the system settings
     * screen, never through requestPermissions. It is reached only when canWriteSettings() is
     * false, which on API below 23 never happens, so ACTION_MANAGE_WRITE_SETTINGS (API 23) is
     * always available here.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Save the pending request
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Show a dialog explaining why we need this permission
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open system settings to grant WRITE_SETTINGS permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI must name this application's id, or the settings screen
                        // opens for a different app.
                        intent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.koyal"));
                        // Request code 50 lies outside the storage codes 1–3. onActivityResult
                        // matches on it.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Clear the request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clear the request
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * A single Toast is reused, so rapid messages replace each other instead of queuing. Null or
     * empty text is ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Create the toast
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            // Show the message
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means "use the toolbar theme's primary colour". If the theme cannot be resolved (0),
     * primaryColor keeps its previous value, which starts as 0xDFFFFFFF (white at alpha 0xDF =
     * 223/255, about 87% opaque).
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            // No accent color specified - get the primary color from the theme
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            // Use the specified accent color as the primary color
            primaryColor = accentColor;
        }

        // The secondary colour defaults to the primary colour and is replaced by the theme's
        // variant when the theme resolves.
        secondaryColor = primaryColor;

        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        // This is resolved a second time even when it was resolved above, because the accent
        // branch skips the first lookup.
        if (themeResId != 0) {
            // Get the secondary color variation
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        // Apply the colors to the views

        // Play and pause buttons, and status text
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

        // Previous and next buttons
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat indicators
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
     * The checks run in order: storage mounted, playlist present, item exists, item not live,
     * telephony present for a ringtone. Each failure shows a toast and returns without starting
     * the service.
     */
    private void setAsRingtoneOrSound(int trackIndex, int type) {
        // Check if external storage is available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // External storage is available - continue
        } else {
            // External storage is not available - send a message and quit
            Toast.makeText(this, 
                    getString(R.string.unable_to_set_no_external_storage, 
                            getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Get the list of tracks
        if (playlist != null) {
            // Use the selected playlist
        } else {
            // There is no current playlist - send a message and quit
            Toast.makeText(this, 
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the selected item
        AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
        // type must be TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. getTypeLabel throws
        // IllegalArgumentException for any other value on the error paths above.
        if (item != null) {
            if (item.trackType.isLiveStream()) {
                // Can't set a live stream as ringtone or sound
                Toast.makeText(this, 
                        getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                return;
            } else {
                // isNotGsmPhone() is true when the device has a phone, so a device without
                // telephony is refused only for ringtones.
                if (!isNotGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    // A device without telephony can't set a ringtone
                    Toast.makeText(this, 
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } else {
            // Could not get the selected item - send a message and quit
            Toast.makeText(this, 
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Create the intent
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The folder goes with the item so that the service can resolve asset paths the same way
        // onPrepareDialog does. Completion comes back as a RINGTONE_SET or ERROR broadcast.
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.RINGTONE_TYPE", type);

        // Start the service
        startService(intent);
    }

    private void setTotalTimeText(String time) {
        // Get the total time view
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * This makes the service play this screen's list from index. Whatever list the service held
     * before is replaced.
     */
    private void playTrackAt(int index) {
        // Set the start index on the activity copy of the playlist
        if (playlist != null) {
            // The activity's own index is updated even when no service is bound, so the list
            // highlight still moves.
            playlist.setCurrentIndex(index);
        }

        // Get the track from the adapter
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item is read through the adapter, so recyclerView must already exist (it is set in
        // onCreate). If no item is found, nothing is sent.
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (audioItem != null) {
            // Without a bound service nothing is started. Only the index set above remains.
            if (audioService != null) {
                // Set the playlist on the service
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // Create the intent for the play action
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TRACK_INDEX", index);

                // Start the service
                startService(intent);

                // Reset the track title view
                trackTitleView = null;

                // Start binding if we are not already bound
                if (!serviceBound) {
                    serviceStarting = true;
                    // The play intent is reused for binding. While a bind is pending,
                    // serviceStarting stops onStart from issuing a second one.
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Update the seekbar
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String time) {
        // Get the current time view
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Only the three RingtoneManager types used by this screen have labels.
     */
    private String getTypeLabel(int setType) {
        // Get the type label (if we don't recognize the type, throw exception)
        switch (setType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + setType);
        }
    }

    /**
     * statusText is kept even when the view is missing, so onSaveInstanceState can carry the title
     * across a restart.
     */
    private void setTrackTitleText(String message) {
        statusText = message;

        // Get the current title view
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * The empty playlist is registered with the manager before the service starts, so the manager
     * fills this exact instance from the four string-array resources.
     */
    private void expandPlaylist() {
        // Create the intent
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303030.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio303030_PlaylistManager.class);

        // Create the playlist object
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        // This key matches the one used for the resource-built playlist in onCreate.
        playlistBuilder.id = "Audio303030/playlist_785939_504518_303030";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();

        // Set the playlist that the playlist manager will update
        Audio303030_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // Set the intent extras
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILES_RES_ID", R.array.Audio303030_track_files);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio303030_track_titles);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio303030_track_descriptions);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio303030_track_types);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", "Audio303030_playlist.json");
        // This asks the manager to write the expanded list to the same JSON file that
        // loadPlaylistFromCache reads. Completion arrives as PLAYLIST_EXPANDED, or ERROR with
        // ERROR_EXPANDING.
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service
        startService(intent);

        // Start the refresh spinner
        startRefreshSpinner();
    }

    /**
     * The adapter is created once and afterwards only repointed. The saved scroll row is then
     * restored, and on a fresh start the first track may be auto-played.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            // Create and set the adapter if we don't have one
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio303030));
            } else {
                // Set the adapter's playlist to our current playlist
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Get the saved list index
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // This uses the activity's own preference file, not the shared modes file. The
                // default is row 0.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // If this is a fresh start, start playing the first track.
            if (freshStart && playlist != null && audioService != null) {
                // Only start playing if the service is stopped, or paused on another playlist
                boolean sameAsCurrentPlaylist = playlist.hasSameSource(audioService.getPlaylist());
                // Auto-play happens only when the service is stopped, or paused on a different
                // list. A list already playing or paused here is left as it is.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrentPlaylist)) {
                    // Start playing
                    playTrackAt(0);
                }
                // This is cleared even when nothing was played, so auto-play is tried at most once
                // per cold start.
                freshStart = false;
            }
        }
    }

    /**
     * Replaces the service's playlist with newPlaylist while keeping the service on the track it
     * is already playing. At both call sites the playlist field has already been set to
     * newPlaylist, so the isEqualTo() check below compares the service's list against the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // Get the current playlist from the service
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // This block runs only when the service's list does not already match. It then
                // moves the service's current-track position across to the new instance.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // The service is on some other list, so it is left alone. This return also
                    // skips the setPlaylist call at the end, so the service keeps playing its own
                    // list.
                    if (!servicePlaylist.hasSameSource(newPlaylist)) {
                        return;
                    }

                    // Find the index of the service's current item in the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index really is the
                    // service's current item. Otherwise the track is searched for in the new list,
                    // first by item and then by URI. Both searches give -1 on a miss.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Search the new playlist by item
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // Search the new playlist by URI
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // A miss (-1) or an out-of-range index leaves the new playlist's own current
                    // index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Set the player state to the service's playback state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // When the service had no playlist at all, this line is reached directly. The
            // state-copy steps above are skipped.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The first completely visible row is the one restored by refreshTrackList. The player state
     * and current index are stored alongside it, and the index may be -1.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Get the first visible position
            int firstVisibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) occurs when no row is fully visible, for example in an empty list.
            // It is stored as row 0.
            if (firstVisibleRow == RecyclerView.NO_POSITION) {
                firstVisibleRow = 0;
            }

            // Save the current row index
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleRow);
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
     * The preference value wins whenever the preference file is available. A missing key reads as
     * OFF. valueOf throws for a stored name that is no longer a constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // Try to load from SharedPreferences
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Set to the current repeat mode, or repeat off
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
     * This follows the same rule as loadRepeatMode. A missing key reads as SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        // Try to load from SharedPreferences
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Set to the current shuffle mode, or sequential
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
     * This is true whenever the service holds this list, whether it is playing, paused or stopped.
     * Seek, prev/next and service broadcasts are all gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        // Don't show as "playing" unless this is the current playlist
        return (audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist()));
    }

    /**
     * Below API 23 there is no runtime WRITE_SETTINGS grant, so this is always true.
     */
    private boolean canWriteSettings() {
        // Before Marshmallow the permission is always granted
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    /**
     * This returns true when the device reports any phone type (GSM, CDMA, SIP and so on) or when
     * no TelephonyManager is available. It returns false only for PHONE_TYPE_NONE. Callers use it
     * as "the device can have a ringtone".
     */
    private boolean isNotGsmPhone() {
        // Get the telephony manager
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Return true if unknown, or if the device has a phone
        return (manager == null ? true : manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the refresh item exists, it is acted on now and the deferral is cleared. Otherwise the
     * flag makes onCreateOptionsMenu call back here once the item exists.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            // We have the refresh menu item - start the progress spinner
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The refresh menu item isn't ready yet - start the spinner when it is
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag also cancels a deferred start that has not yet reached the menu.
     */
    private void stopRefreshSpinner() {
        // Stop the progress spinner
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Disable later setting of the progress spinner, if it has not yet been set
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop nulls it. It stays disabled
     * unless the service holds this list.
     */
    private void updateSeekBar() {
        // Get the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                // If there is no track, leave the seek bar at zero
                if (audioService.isPrepared()) {
                    // Get the seek bar total from the service
                    seekBar.setMax(audioService.getDuration());

                    // Set the track title if it is empty
                    if (trackTitleView == null) {
                        // playTrackAt nulls trackTitleView so that this refills the title for the
                        // new track.
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // Get the current playback position
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means "unknown" and is shown as 0 and "0:00". The same
                    // applies to a duration of -1 below.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatOrDefault(position));
                    } else {
                        // Not available from service, set it to zero
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Get the track length from the service
                    int length = audioService.getDuration();
                    if (length != -1) {
                        setTotalTimeText(formatOrDefault(length));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Schedule the periodic position updates while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // This listener is reinstalled on each call. It seeks only for user drags, and
                // only while this list is the service's.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                        // Do nothing
                    }

                    @Override
                    public void onProgressChanged(SeekBar sb, int position, boolean fromUser) {
                        // Seek if the progress was changed by the user
                        if (fromUser && audioService != null) {
                            // Seek only if this playlist is playing
                            if (isCurrentPlaylistPlaying()) {
                                // The clock below still follows the drag when the list is not
                                // current, but no seek is sent.
                                audioService.seekTo(position);
                            }

                            setCurrentTimeText(formatOrDefault(position));
                        }
                    }
                });

                // Update the play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The manager saves whatever playlist is registered as current, so ours is registered first.
     * The filename must match the one used for loading and expanding.
     */
    private void savePlaylist() {
        // Create the intent
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303030.PlaylistManager.action.SAVE", null, this, Audio303030_PlaylistManager.class);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.FILENAME", "Audio303030_playlist.json");
        Audio303030_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // RecyclerView.NO_POSITION (-1) arrives for a row that is no longer bound.
        if (position < 0) {
            return;
        }

        // Play the selected track
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu items encode the command in the group id and the adapter position in the item id.
     * onContextItemSelected decodes both. Groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * track info.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            // Ignore - there is no item for this position
        } else {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Build the menu header text
                menu.setHeaderTitle(item.title);

                // Add the track info item
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add menu items to set as ringtone, notification, or alarm sound
            // The ringtone item needs a device with telephony
            if (showRingtoneOption && isNotGsmPhone()) {
                // isNotGsmPhone() is true when the device has any phone radio, so the ringtone
                // entry is hidden on devices without telephony.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio303030_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not consulted. The grant is read again with canWriteSettings(), then the
        // chain continues into the storage-permission step with the saved code and track. If the
        // dialog was dismissed in the meantime, both fields are -1 and nothing runs.
        if (requestCode == 50) { // WRITE_SETTINGS request
            if (canWriteSettings()) {
                // Permission granted, proceed with the pending action
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Permission not granted, clear the request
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

    /**
     * Prev and next go to the service only when it holds this list. Otherwise they just move the
     * local selection and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Set the playlist to the one we are showing
                    // Reset the start index, so we play the track
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Create the intent
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes from the activity's current index, or from 0 when there is no
                    // playlist.
                    int startIndex = 0;
                    if (playlist != null) {
                        startIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE", 0);

                    // Start the service
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause if we have the pause button
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                // Stop if we have the stop button
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Play the previous track
                if (isCurrentPlaylistPlaying()) {
                    // The service decides the previous track itself according to its own shuffle
                    // and repeat state.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Select the previous track
                    playlist.previous();

                    // Redraw the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // There is no current playlist - send a message and quit
                    Toast.makeText(this, 
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Play the next track
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Select the next track
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Redraw the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // There is no current playlist - send a message and quit
                    Toast.makeText(this, 
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle on and off
                Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();
                // The toggle reads the saved mode, not the playlist field, so the icon and the
                // preference cannot drift apart.
                if (savedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through repeat off, repeat one, and repeat all
                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
                switch (savedRepeatMode) {
                    case OFF:
                        // Change to repeat one
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // Change to repeat all
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // Change to repeat off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the adapter position and the group id carries the command. A hidden
     * option still reports the event as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the position
        int position = item.getItemId();

        boolean handled = false;
        // Items without a position (-1) are not from the track context menu and go to the
        // superclass.
        if (position == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            // Switch by group ID, which holds the command
            switch (item.getGroupId()) {
                // Groups 1–3 take two steps: first WRITE_SETTINGS (API 23 and up, through the
                // settings screen), then the storage permission, then SetRingtoneService.
                case 1: // Set as ringtone
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            // Do it now
                            requestStoragePermission(RINGTONE_AUDIO_IO_PERMISSION_REQUEST, position);
                        } else {
                            // Request WRITE_SETTINGS permission for Android 6.0 and above
                            requestWriteSettingsPermission(RINGTONE_AUDIO_IO_PERMISSION_REQUEST, position);
                        }
                    }
                    handled = true;
                    break;

                case 2: // Set as notification sound
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            // Do it now
                            requestStoragePermission(NOTIFICATION_AUDIO_IO_PERMISSION_REQUEST, position);
                        } else {
                            // Request WRITE_SETTINGS permission for Android 6.0 and above
                            requestWriteSettingsPermission(NOTIFICATION_AUDIO_IO_PERMISSION_REQUEST, position);
                        }
                    }
                    handled = true;
                    break;

                case 3: // Set as alarm clock sound
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            // Do it now
                            requestStoragePermission(ALARM_AUDIO_IO_PERMISSION_REQUEST, position);
                        } else {
                            // Request WRITE_SETTINGS permission for Android 6.0 and above
                            requestWriteSettingsPermission(ALARM_AUDIO_IO_PERMISSION_REQUEST, position);
                        }
                    }
                    handled = true;
                    break;

                // buildNowPlayingText always wraps its text in R.string.listening_to. The share
                // text is built from the chosen item, not from what the service is playing.
                case 4: { // Share
                    if (showShareOption) {
                        // Create the intent
                        Intent intent = null;

                        if (playlist != null) {
                            // Get the item at the selected index
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Get the text from the item
                                String s = buildNowPlayingText(audioItem);

                                // If there is no text, use the app name instead
                                if (s.length() == 0) {
                                    s = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }

                                // Build the intent
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                // Could not get the selected item - send a message and quit
                                Toast.makeText(this, 
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // There is no current playlist - send a message and quit
                            Toast.makeText(this, 
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // Start the activity to share our intent, if we got one
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                // This only records the item and shows dialog 3. onPrepareDialog(3) starts the
                // actual metadata fetch.
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();

                            // Get the track info
                            gettingTrackInfo = audioItem;

                            // Show the Getting Track Info dialog
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                // Live or non-cacheable items are skipped. When the cache service is bound it is
                // called directly. Otherwise the same request goes as a DOWNLOAD intent, which
                // starts the service.
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    // Download and autoplay
                                    cacheService.requestDownload(audioItem.uri, false, true);
                                } else {
                                    // Create the download intent with autoplay
                                    Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUTOPLAY", true);

                                    // Start the audio cache service
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12: // Download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    // Just download, don't play
                                    cacheService.requestDownload(audioItem.uri, false, false);
                                } else {
                                    // Create the download intent without autoplay
                                    Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUTOPLAY", false);

                                    // Start the audio cache service
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13: // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14: // Play
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15: // Play
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause and stop act only when the service holds this list and position is its
                // current item. Tapping another row's pause does nothing.
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        boolean currentPlaylistPlaying = (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ? true : false);
                        if (currentPlaylistPlaying) {
                            // Reset the start position and turn autoplay off
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Create the intent
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            // Start the service
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean currentPlaylistPlaying = (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ? true : false);
                        if (currentPlaylistPlaying) {
                            // Reset the start position and turn autoplay off
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Create the intent
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            // Start the service
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                // The playback position is reset only for the current item. The cache priority is
                // reset for any row while the cache service is bound.
                case 18: { // Rewind
                    // Track edits to list for later update of UI
                    boolean updateList = false;

                    if (audioService != null && playlist != null) {
                        boolean currentPlaylistPlaying = (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ? true : false);
                        if (currentPlaylistPlaying) {
                            // Set the start position, and set autoplay off
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Reset the player to position zero
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setPriority(playlist.getUri(position), 0);
                            }

                            updateList = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setPriority(playlist.getUri(position), 0);

                                updateList = true;
                            }
                        }

                        // If we updated the list, refresh the adapter
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 19: // Delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                // Create the delete intent
                                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI", audioItem.uri);

                                // Start the audio cache service
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    /**
     * This wires the controls, restores the saved UI state, then loads or builds the playlist. If
     * the playlist manager is already loading or expanding, it only mirrors that state and does
     * not start a second request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio303030_activity_title);

        // Load the music controls
        ViewStub toolbarStub = (ViewStub) findViewById(R.id.music_controls);
        if (toolbarStub != null) {
            toolbarStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id instead of taking the
            // stub's id.
            toolbarStub.setInflatedId(View.NO_ID);
            View view = toolbarStub.inflate();
            if (view == null) {
                toolbarStub.setVisibility(View.GONE);
            }
        }

        // Get and set the play/pause buttons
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

        // Get and set the previous, next, shuffle, and repeat buttons
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Get the track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so adapter changes do not trigger a
        // relayout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the accent color
        if (accentColor == -1) {
            // -1 marks "not yet resolved". An accent of opaque white (0xFFFFFFFF, which is also
            // -1) cannot be told apart from that.
            accentColor = AppInfo.getAppNameId(this);
        }

        // Track if we are showing dialog that may be tracking gettingTrackInfo
        boolean checkTrackInfo = false;

        // Get the saved track info state
        if (savedInstanceState != null) {
            // These keys must match those written in onSaveInstanceState exactly. An absent key
            // gives false, null or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                checkTrackInfo = true;
            }
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a cold launch counts as a fresh start, and only a fresh start auto-plays the first
        // track.
        freshStart = (savedInstanceState == null);
        if (!Audio303030_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if the playlist is expandable, and set up UI if so
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio303030_track_types, R.array.Audio303030_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the playlist, accepting a cached copy up to a day old unless track info is being restored
                long maxAgeMillis = (showingTrackInfo || checkTrackInfo ? 0 : 86400000L);
                loadPlaylistFromCache(maxAgeMillis);
            } else {
                // Build the playlist using the builder
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.id = "Audio303030/playlist_785939_504518_303030";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.withResources(this, R.array.Audio303030_track_files, R.array.Audio303030_track_titles, R.array.Audio303030_track_descriptions, R.array.Audio303030_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();

                // Save the playlist
                playlist = resourceBuilder.build();

                // Refresh the track list immediately
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // After a restore these two flags come from the bundle. Only a cold start with the
                // manager busy reads them from the resources.
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio303030_track_types, R.array.Audio303030_track_files);
                playlistExpandable = needRefreshAction;
            }

            // Start the refresh spinner if required
            if (Audio303030_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach the ad view
        LinearLayout adFrame = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adFrame);

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // lastRotation is recorded only here.
            lastRotation = display.getRotation();
        }

        // Apply the theme colors
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 is the indeterminate "getting track info"
     * progress. Their contents are filled in onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                // Inflate the view
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                // Build the info dialog
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Close the dialog
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Close the dialog
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // Return the progress dialog
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);

                // Enable canceling the fetch operation
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                                // Cancelling only has an effect while a fetch task exists.
                                // cancel(true) may interrupt the worker, and dialog 3 is removed
                                // so the next request builds a new one.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;

                                    // Clear the getting track info item
                                    gettingTrackInfo = null;

                                    // Dismiss the progress dialog
                                    removeDialog(3);
                                }
                            }
                        });

                dialog = progressDlg;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item is pinned as an action. The refresh item exists only for expandable
     * playlists, which is where a deferred spinner is started.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Load the menu from the XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Assign the view for the share icon
        if (showShareMenuItem) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    // Show as action
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the menu item
            menu.removeItem(R.id.share);
        }

        // Remember the refresh menu item and start a deferred progress
        // spinner, or remove the refresh menu item if not required
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // This consumes the deferral set by startRefreshSpinner before the menu existed.
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel the metadata task
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        blinkTimer.stop();
    }

    /**
     * Items not handled here, and the repeat items when there is no playlist, fall through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Switch on the menu item
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Save the last position
                saveListPosition();

                // Try to generate the playlist
                expandPlaylist();
                getEventName();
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
                // Build the "listening_to" string, based on the audio service if it has
                // a track, otherwise based on the current playlist item
                String s = "";

                // The service's current track is preferred. A title that is empty or equal to "No
                // track" adds nothing, but the URI may still be appended.
                if (audioService != null && audioService.isPrepared()) {
                    // Get the track title from the service
                    String title = audioService.getNowPlayingText();

                    if (title == null || title.length() <= 0 || title.equals(getString(R.string.no_track))) {
                        // No track is playing - leave it empty
                    } else {
                        s = getString(R.string.listening_to, title);
                    }

                    // Add the URI, if it should be shown
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Use the current playlist item
                    s = buildNowPlayingText(playlist.getCurrentItem());
                }

                // If we got no result, fall back to the app name
                if (s.length() == 0) {
                    // When no text was built, sharing still sends the app name.
                    s = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                // Build the intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);

                // Start the activity to share our intent
                startActivity(intent);

                // Mark this action as handled
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // Turn on sequential mode and persist the new setting
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                // Turn on shuffle mode and persist the new setting
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                // Stop if we have the stop button
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause so refreshTrackList can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Save the current row index
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * This runs on every showDialog call. Dialog 2 is refilled from the track fields, and dialog 3
     * starts a new metadata fetch for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Update track info each time the dialog is shown
        if (id == 2) {
            // Show the track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headingView;
                View lineView;

                // Set the title text
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Set the artist text
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional row is a heading, a line and a text view. All three are shown when
                // the value is non-empty and set to GONE when it is empty, so no empty heading
                // remains.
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

                // Set the album text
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

                // Set the year text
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

                // Set the Shoutcast text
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

                // Set the description text
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                final TextView trackDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (trackDescriptionView != null) {
                        trackDescriptionView.setText(trackInfoDescription);
                        trackDescriptionView.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the view is laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that it runs after layout. Scrolling before the text is
                            // measured would be clamped to 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (trackDescriptionView != null) {
                        trackDescriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }

        // Fetch the metadata each time the progress dialog is shown
        else if (id == 3) {
            // The item is captured in a final local because the listener and the posted runnables
            // run later, after gettingTrackInfo may have been cleared.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                // Stream stats are fetched only when hasNewBadHtml allows it. Otherwise the
                // dialog shows the item's own data through empty stats.
                if (item.trackType.isLiveStream()) {
                    // Fetch only if the URI differs from the last bad one
                    if (hasNewBadHtml(item.uri)) {
                        // Get the stream stats
                        gettingTrackInfo = item;

                        MetadataTask.LoadListener listener = new Audio303030_MetadataCallback(this, item);

                        MetadataTask streamTask = new MetadataTask(listener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, StreamStats.empty());
                    }
                } else {
                    // Set the track we are getting info for
                    gettingTrackInfo = item;

                    InfoCallback listener = new Audio303030_AlbumArtCallback(this, item);

                    // Assets are read through a file descriptor from the AssetManager. Other items
                    // are read from their URI by FileMetadataTask.
                    if (item.isAsset()) {
                        // Read the metadata from the asset file
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;
                        try {
                            String uri = item.uri;
                            
                            // Get the uri, adding assets folder if one is specified
                            String folder = (playlist != null ? playlist.folder : null);
                            String localizedUri;
                            // The playlist folder is prefixed when set, for example folder
                            // "sounds" and uri "bell.mp3" give "sounds/bell.mp3". An empty or null
                            // folder uses the uri as it is.
                            if (folder != null && !"".equals(folder)) {
                                localizedUri = folder + "/" + uri;
                            } else {
                                localizedUri = uri;
                            }
                            
                            // openFd throws IOException for a missing asset and for one that is
                            // stored compressed. Both cases fall into the catch below.
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(localizedUri)});
                        } catch (IOException e) {
                            // Could not open the asset file
                            e.printStackTrace();

                            // Clear the metadata task and the item
                            metadataTask = null;
                            gettingTrackInfo = null;

                            // Post a task to the UI thread, to show the item's own data to the user
                            if (handler != null) {
                                handler.post(new Audio303030_ErrorRunnable(this, item));
                            }
                        }
                    } else {
                        // Read the metadata from the URI
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        metadataTask = fileTask;

                        fileTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // There is no current item - post a task to the UI thread, to show the error to the user
                if (handler != null) {
                    // With no item to look up, the progress dialog closes and a toast tells why.
                    handler.post(new Audio303030_NoItemRunnable(this));
                }
            }
        }
    }

    /**
     * The radio items are checked from the saved preferences, so they match the indicator icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the current shuffle option
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleMenuItem;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        // Set the current repeat mode option
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem repeatMenuItem;
                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                switch (savedRepeatMode) {
                    case OFF:
                        repeatMenuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        repeatMenuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        repeatMenuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        repeatMenuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An empty grantResults array, which happens when the request is interrupted, is treated as a
     * denial. The pending request is cleared after every result, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handle permission results
        switch (requestCode) {
            case RINGTONE_AUDIO_IO_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, proceed with the pending action
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_AUDIO_IO_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, proceed with the pending action
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_AUDIO_IO_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, proceed with the pending action
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending request
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are reloaded. EXPANDED triggers a new expansion, SAVED reloads the
     * cache accepting one day (86,400,000 ms), and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refreshAds();

            // Expand or reload the playlist depending on its last status
            PlaylistStatus status = Audio303030_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L);            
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

    /**
     * This flag is reset to false in every onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate under the same name.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only when set. Its presence on restore makes onCreate request a
        // playlist with max age 0.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Track if we are showing the track info
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the description scroll position
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll position is read only while the info dialog is showing. Otherwise the key
            // is absent and restores as 0.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the metadata
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Track whether the refresh action is to show or hide, and whether
        // the progress spinner should be displayed when the action is ready
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        // These three flags let onCreate rebuild the menu and spinner state without asking the
        // playlist manager again.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * This binds to the service and registers the three receivers. Both are undone in onStop, so
     * broadcasts sent while stopped are missed, and updateSeekBar catches up afterwards.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the type of player from the player preferences
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service
        if (!serviceBound && !serviceStarting) {
            // serviceStarting blocks a second bind until onStop resets it.
            serviceStarting = true;
            Intent playIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Register the receivers, if we have not already

        // Service messages
        if (audioServiceReceiver == null) {
            // The receivers are registered at most once per start because each field is nulled on
            // unregister.
            IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.STATE_CHANGED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.POSITION_CHANGED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.TRACK_CHANGED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Set ringtone messages
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager messages
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303030.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303030.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303030.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update UI for current state
        updateSeekBar();
    }

    /**
     * The list is saved unless the playlist manager reports itself busy. The service is unbound,
     * the receivers are unregistered and the cached views are dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist unless the playlist manager is busy
        if (playlistExpandable && !Audio303030_PlaylistManager.isSavingOrExpanding(this)) {
            // This is only done for expandable playlists. A playlist built from resources is
            // rebuilt on every create.
            savePlaylist();
        }

        // Stop the Cache Sync Task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the audio service
        if (serviceBound || serviceStarting) {
            // Both flags are reset so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Unregister the receivers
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

        // Reset UI references
        trackTitleView = null;
        // With seekBar null, progressUpdater stops at its next tick and updateSeekBar looks the
        // view up again.
        seekBar = null;

        // Stop the refresh spinner
        stopRefreshSpinner();
    }

    /**
     * A base of -1 means no toolbar colour. The accent is passed through, where -1 means "use the
     * theme".
     */
    @Override
    protected void onToolbarSwatchReady(int base, int accent) {
        if (base != -1) {
            // Set the toolbar color
            toolbarColor = base;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Set the colors based on the swatch
        applyThemeColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * This work runs on a background thread and reads the activity's fields directly. activity
     * must be assigned before execute().
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * This must be set by whoever creates the task. doInBackground dereferences it without a
         * null check.
         */
        Audio303030 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            // If there is no playlist or no cache service, there is nothing to do
            boolean isUpdated = false;
            // With no playlist or no bound cache service, the result is false and the list is not
            // redrawn.
            if (activity.playlist == null || activity.cacheService == null) {
                // No action required
            } else {
                // Get the settings
                boolean isDeleteUnusedEnabled = AudioPreferences.isCachingEnabled();
                boolean isDownloadQueuedEnabled = AudioPreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Check if the audio service is playing the current playlist
                    boolean isCurrent = activity.playlist.hasSameSource(activity.audioService.getPlaylist());

                    // Get the current item - empty if the service is not playing this playlist
                    AudioItem currentItem = (isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();

                    // Sync the cache with the playlist
                    for (int i = 0; i < count; i++) {
                        // Quit if canceled
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // isCurrentTrack is only ever used together with isCurrent. When the
                            // service plays another list, the value it gets for the empty
                            // placeholder item does not matter.
                            boolean isCurrentTrack = item.matches(currentItem);

                            // Test if in cache
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Clear the downloaded flag unless the setting allows keeping it and the file exists
                                if (cacheItem.downloaded) {
                                    // The downloaded flag is kept only when the delete-unused
                                    // setting is on and the cached file still exists on disk.
                                    // Otherwise the flag is cleared.
                                    boolean keep = isDeleteUnusedEnabled && activity.isCachedFilePresent(uri);
                                    if (!keep) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        isUpdated = true;
                                    }
                                }

                                // Download if queued and queued downloads are enabled
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED items start downloading only when queued downloads are
                                // enabled. Live or non-cacheable items are never requested.
                                if (isDownloadQueuedEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri, false, false);
                                    }
                                }

                                // Reset stale state, except for current track
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // PLAYING or STREAMING left on any item other than the
                                    // service's current track in this list is stale, so it is
                                    // reset to STOPPED.
                                    if (!isCurrent || !isCurrentTrack) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        isUpdated = true;
                                    }
                                }
                            }

                            // Record the state of the current track
                            if (isCurrent && isCurrentTrack) {
                                // The current track's state is then written from the live service.
                                // This overrides any reset made above for the same URI.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        isUpdated = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        isUpdated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    isUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked, using the same keep
                    // rule as above.
                    int count = activity.playlist.size();

                    // Only check the downloaded flags
                    for (int i = 0; i < count; i++) {
                        // Quit if canceled
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(isDeleteUnusedEnabled && activity.isCachedFilePresent(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                isUpdated = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(isUpdated);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The adapter is redrawn only for a run that was not cancelled and changed at least one
         * cache entry.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // Don't refresh the list if we were cancelled
            if (!isCancelled()) {
                // Update the adapter, but only if something has changed
                boolean isUpdated = result;
                if (isUpdated) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handle notifications
            String action = intent.getAction();
            // hasSamePlaylist is computed before playlist is replaced. It is true only when the
            // service exists and either holds no list or holds one with the same source as the old activity
            // list. So the service is repointed only when it was not playing some other list.
            if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist loaded from storage

                // Update the service's playlist only if it had none or the same one
                boolean hasSamePlaylist = (audioService == null || !(audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist)) ? false : true);

                // Use the saved repeat and shuffle modes
                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();

                Playlist p = Audio303030_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // Use the new playlist
                    playlist = p;
                    // The repeat and shuffle modes saved in preferences override whatever modes
                    // the stored playlist carried.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Sync with the service
                    syncServicePlaylist(playlist);

                    // Create and/or initialize the adapter
                    refreshTrackList();

                    // Set the repeat and shuffle mode icons
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Save the restored playlist
                    savePlaylist();

                    // Sync playlist references with the audio service if the
                    // activity and service had the same playlist when we started
                    if (hasSamePlaylist) {
                        // This runs after syncServicePlaylist, so a service that had no list or
                        // the same list ends up on the freshly loaded instance with start index 0.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the UI
                    updateSeekBar();

                    // If the player is paused, blink the time display
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not found - generate it from the resources
                expandPlaylist();
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist expanded

                // Update the service's playlist only if it had none or the same one
                boolean hasSamePlaylist = (audioService == null || !(audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist)) ? false : true);

                // Use the saved repeat and shuffle modes
                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();

                // This is the same sequence as PLAYLIST_LOADED, minus savePlaylist. expandPlaylist
                // already asks the manager to save after expanding.
                Playlist p = Audio303030_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // Use the new playlist
                    playlist = p;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Sync with the service
                    syncServicePlaylist(playlist);

                    // Create and/or initialize the adapter
                    refreshTrackList();

                    // Set the repeat and shuffle mode icons
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Sync playlist references with the audio service if the
                    // activity and service had the same playlist when we started
                    if (hasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Restore the refresh icon
                stopRefreshSpinner();
            } else if (!"com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303030.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.selvanor.freepopularringtones.androidringtonesapk.koyal.Audio303030.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Handle the status reported by the playlist manager
                String statusValue = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.PlaylistManager.extra.STATUS");
                // PLAYLIST_SAVED needs no action, so only ERROR reaches this branch.
                // PlaylistStatus.valueOf throws IllegalArgumentException for a status name that is
                // not a constant of that enum.
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Restore the refresh icon
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Every broadcast is ignored unless the service holds this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only handle messages for the current playing playlist
            boolean isCurrentPlaylist = isCurrentPlaylistPlaying();
            if (isCurrentPlaylist) {
                if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.STATE_CHANGED".equals(action)) {
                    // Handle state changes
                    String state = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.STATE");

                    intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.PLAYER_TYPE", 0);

                    // valueOf throws for a null or unknown state name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing stops any blinking and resets the clock and the seek bar to 0
                        // before the new track starts.
                        case Preparing:
                            // Update the track title
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }

                            // Update the play and pause buttons
                            updatePlayPauseButtons(true);

                            // Reset the time
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            // Update the seekbar and play and pause buttons
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            // Stop blinking the time view
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            // Show the Play button, make the time view blink
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        // The title is cleared on stop unless it already reads "No track".
                        case Stopped:
                            // Reset the seek bar and time, the buttons and the blink timer,
                            // and clear the status text unless it is "No track"
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Update the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Each state change redraws the rows so that per-track play state is shown.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.POSITION_CHANGED".equals(action)) {
                    // Handle position changes
                    if (seekBar != null) {
                        // A missing position extra reads as 0.
                        int position = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.NOW_PLAYING_TEXT");

                    // If the now playing text is empty, change it to "No track"
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        // Empty text becomes "No track". When stopped, any other text is blanked
                        // unless "No track" is already shown.
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        // If we are stopped, clear the text unless the status text is "No track"
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }

                    setTrackTitleText(nowPlayingText);
                } else if (!"com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.TRACK_CHANGED".equals(action)
                        && "com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.ERROR".equals(action)) {
                    // Handle errors
                    String message = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitleText(message);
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
