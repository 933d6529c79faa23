package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * Bound and started playback service. It plays the tracks of the playlist a screen gives it
 * (the same object, so both sides share index and modes), takes PLAY, PAUSE, STOP, PREVIOUS and
 * NEXT as started intents and reports every change by broadcast.
 */
public class AudioService extends Service
{
    public enum PlaybackState
    {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TRACK_INDEX";
    private static final String BROADCAST_PREFIX = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.broadcast.";
    private static final String EXTRA_PREFIX = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.";

    /**
     * Position in ms at which the next prepared track starts; the screens reset it to 0 (the
     * start of the track) with every hand-over.
     */
    public int startIndex;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;
    private boolean streaming;
    private boolean autoPlay;
    private String nowPlayingText = "";

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
        {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
                    playlist != null ? playlist.getCurrentIndex() : 0);
            // PLAY on the track the paused player holds resumes it; any other track is prepared anew.
            if (state == PlaybackState.Paused && playlist != null && playlist.getItem(index) == currentItem)
            {
                player.start();
                setState(PlaybackState.Playing);
            }
            else if (playlist != null)
            {
                playlist.setCurrentIndex(index);
                playCurrent();
            }
        }
        else if (ACTION_PAUSE.equals(action))
        {
            if (state == PlaybackState.Playing)
            {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
            stopSelf();
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            // Before the first track the playlist stays on it, so PREVIOUS restarts it.
            if (playlist != null && playlist.previous())
            {
                playCurrent();
            }
        }
        else if (ACTION_NEXT.equals(action))
        {
            // Past the last track without ALL_TRACKS there is no next one, and the current track
            // goes on.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
            {
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
    }

    /**
     * Prepares and plays the playlist's current track: an asset under the playlist folder, a URL
     * or a file path. Nothing plays when the index is not valid.
     */
    private void playCurrent()
    {
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        if (item == null)
        {
            stop();
            return;
        }
        currentItem = item;
        streaming = item.isRemote() || item.trackType.isLiveStream();
        // The text is set before the Preparing broadcast, whose receivers read it.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        setState(PlaybackState.Preparing);
        sendBroadcast(newBroadcast("TRACK_CHANGED"));

        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                prepared = true;
                if (startIndex > 0)
                {
                    mp.seekTo(startIndex);
                }
                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                onTrackEnded();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                stop();
                sendError("Cannot play " + currentItem.uri + " (" + what + ", " + extra + ")");
                return true;
            }
        });
        try
        {
            if (item.isAsset())
            {
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    player.setDataSource(afd);
                else
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else
            {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        }
        catch (IOException | IllegalArgumentException | IllegalStateException e)
        {
            stop();
            sendError("Cannot play " + item.uri + ": " + e.getMessage());
        }
    }

    /**
     * At a track's end the playlist picks the next track by its repeat and shuffle modes; when it
     * has none, playback stops.
     */
    private void onTrackEnded()
    {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
        {
            playCurrent();
        }
        else
        {
            stop();
        }
    }

    private void stop()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer()
    {
        prepared = false;
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        sendBroadcast(intent);
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        sendBroadcast(intent);
    }

    private void sendError(String message)
    {
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String name)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Holds the given object itself, not a copy. Playback starts only when auto-play is on.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        if (autoPlay && playlist != null)
        {
            playCurrent();
        }
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    /**
     * Position in ms, -1 while no track is prepared.
     */
    public int getCurrentPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Length in ms, -1 while no track is prepared.
     */
    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public boolean isPrepared()
    {
        return prepared;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming()
    {
        return streaming;
    }

    public void seekTo(int ms)
    {
        if (prepared)
        {
            player.seekTo(ms);
            Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms);
            sendBroadcast(intent);
        }
    }

    /**
     * The modes live on the playlist being played.
     */
    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }
}
