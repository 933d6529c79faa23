/*
 * Runs AudioService against Audio303016's real playlist, with fake media player timings so that
 * preparing and playing can be stepped through by advancing the main looper clock. Commands are
 * sent through onStartCommand, as the screens send them. After each step the test compares the
 * broadcasts sent since the previous check as one joined string, so both their order and their
 * extras are checked.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private static final String PKG = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.";
    private final Application app = RuntimeEnvironment.getApplication();
    private Playlist playlist;
    private AudioService service;
    private int seen;

    /**
     * Audio303016's list, built from its arrays as the screen builds it, with its tones registered
     * with the host's player (1 s each, prepared after 10 ms); the service is created and bound.
     */
    @Before
    public void setUp() throws Exception
    {
        // Every tone is registered with the fake media player as 1000 ms long with a 10 ms
        // preparation delay, so playback events fall at known clock times.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio303016/playlist_785939_504518_303016";
        playlist = expander.withResources(app, R.array.Audio303016_track_files, R.array.Audio303016_track_titles,
                R.array.Audio303016_track_descriptions, R.array.Audio303016_track_types).build();
        for (int i = 0; i < playlist.size(); i++)
        {
            AssetFileDescriptor afd = app.getAssets().openFd("Audio303016/" + playlist.getItem(i).uri);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(1000, 10));
            afd.close();
        }
        service = Robolectric.buildService(AudioService.class).create().get();
        Intent bind = new Intent(PKG + "audio.action.START", null, app, AudioService.class);
        // onBind returns a binder that holds the service; the test goes on with that instance, as
        // a bound screen would.
        service = (AudioService) ((ServiceBinder) service.onBind(bind)).serviceReference.get();
        service.setPlaylist(playlist);
    }

    private void send(String action, int trackIndex)
    {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index sends no TRACK_INDEX extra.
        if (trackIndex >= 0)
            intent.putExtra(PKG + "extra.TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
    }

    private void idle(long ms)
    {
        // Advances the fake main looper clock, running prepare completion and track end at their
        // due times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The broadcasts sent since the last call, as "STATE_CHANGED=Playing", "NOW_PLAYING_TEXT_CHANGED=title", ...
     */
    private String broadcasts()
    {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        StringBuilder result = new StringBuilder();
        // Only intents after the index seen are reported, and seen then moves to the end of the
        // list.
        for (Intent intent : sent.subList(seen, sent.size()))
        {
            String name = intent.getAction().replace(PKG + "broadcast.", "");
            String extra = name.equals("STATE_CHANGED") ? intent.getStringExtra(PKG + "extra.STATE")
                    : name.equals("NOW_PLAYING_TEXT_CHANGED") ? intent.getStringExtra(PKG + "extra.NOW_PLAYING_TEXT")
                    : name.equals("ERROR") ? intent.getStringExtra(PKG + "extra.ERROR_MESSAGE") : null;
            result.append(result.length() > 0 ? ", " : "").append(extra != null ? name + "=" + extra : name);
        }
        seen = sent.size();
        return result.toString();
    }

    @Test
    public void commandsDriveThePlayerAndAreBroadcast()
    {
        assertSame(playlist, service.getPlaylist());
        send(service.getPlayAction(), 1);
        // Play first announces the title, Preparing and the track change; Playing comes only after
        // the 10 ms preparation delay has passed.
        assertEquals("NOW_PLAYING_TEXT_CHANGED=Soft Bell, STATE_CHANGED=Preparing, TRACK_CHANGED", broadcasts());
        idle(10);
        assertEquals("STATE_CHANGED=Playing", broadcasts());
        assertTrue(service.isPrepared() && service.isPlaying());
        assertEquals(1000, service.getDuration());
        assertEquals("Soft Bell", service.getNowPlayingText());

        send(service.getPauseAction(), -1);
        assertEquals("STATE_CHANGED=Paused", broadcasts());
        send(service.getPlayAction(), 1);
        assertEquals("STATE_CHANGED=Playing", broadcasts());
        // Next moves from track 1 to 2, and previous moves back to 1.
        send(service.getNextAction(), -1);
        idle(10);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Church Bell", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        idle(10);
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(1), service.getCurrentItem());

        // Paused, a tap on another row (the screen sets the list's index first) plays that track
        // from its start; play then resumes it where it was paused.
        send(service.getPauseAction(), -1);
        // The screen sets the playlist's index before sending play, so play on another paused
        // track starts that track fresh.
        playlist.setCurrentIndex(2);
        broadcasts();
        send(service.getPlayAction(), 2);
        assertEquals("NOW_PLAYING_TEXT_CHANGED=Church Bell, STATE_CHANGED=Preparing, TRACK_CHANGED", broadcasts());
        idle(10);
        // The new track starts from position 0, and after 300 ms of play it is paused at 300.
        assertEquals(0, service.getCurrentPosition());
        idle(300);
        broadcasts();
        send(service.getPauseAction(), -1);
        send(service.getPlayAction(), 2);
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertEquals("STATE_CHANGED=Paused, STATE_CHANGED=Playing", broadcasts());
        // Play on the same paused track resumes it, so the position stays 300 instead of going
        // back to 0.
        assertEquals(300, service.getCurrentPosition());
        send(service.getStopAction(), -1);
        assertEquals("STATE_CHANGED=Stopped", broadcasts());
        assertTrue(service.isStopped() && !service.isPrepared());
        // Once stopped, the service is no longer prepared and reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void trackEndFollowsRepeatModeAndShuffledOrder()
    {
        // The list is shuffled first, so the track that follows at the end comes from the shuffled
        // order.
        playlist.shuffle();
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        idle(10);
        // The 10 ms preparation and then 1010 ms take playback past the 1000 ms end; with
        // ONE_TRACK, item 2 plays again.
        idle(1010);
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the test expects item 0 to follow item 2 when the track ends.
        idle(1010);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        // With repeat OFF, playback stops once the track ends.
        idle(1010);
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReportedAsError()
    {
        // The uri is changed to a file that is not in the assets, so opening it fails; the error
        // message names both the uri and the asset path that was tried.
        playlist.getItem(0).uri = "missing.wav";
        send(service.getPlayAction(), 0);
        assertEquals("NOW_PLAYING_TEXT_CHANGED=Bright Bell, STATE_CHANGED=Preparing, TRACK_CHANGED, "
                + "STATE_CHANGED=Stopped, ERROR=Cannot play missing.wav: Audio303016/missing.wav", broadcasts());
    }
}
