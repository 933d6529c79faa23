/*
 * Unit checks for Playlist, its builder and its loader. They cover how advancing and going back
 * follow the repeat mode, that shuffling keeps the current item, and that a saved playlist loads
 * back with its order, modes and author. They also check that only a "playlist" track type is
 * expanded, here from an M3U file served by a local HttpServer. threeTracks builds the shared
 * fixture, three items of different track types.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Tracks a, b and c titled A, B and C, with no descriptions and the types asset, URL and
     * Stream; only the repeat mode varies between calls.
     */
    private static Playlist threeTracks(Playlist.RepeatMode repeatMode)
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio303016/list", "List").addTracks(
                new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"}, new String[0],
                new String[] {"asset", "URL", "Stream"});
        expander.repeatMode = repeatMode;
        return expander.build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode()
    {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // With repeat off, a track ending at the last index returns false and leaves the index at
        // 2.
        assertFalse(off.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        // Going back from index 0 with repeat off returns true but stays at 0.
        assertTrue(off.previous());
        assertEquals(0, off.getCurrentIndex());

        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK replays index 1 when the track ends, but a manual advance still moves on to 2.
        assertTrue(one.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps from the last index to 0, and previous from 0 wraps back to 2.
        assertTrue(all.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrack()
    {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(1);
        AudioItem current = playlist.getCurrentItem();
        // Ten rounds, because any single shuffle might happen to leave the order unchanged.
        for (int i = 0; i < 10; i++)
        {
            playlist.shuffle();
            // The same instance stays current, not merely an equal item.
            assertSame(current, playlist.getCurrentItem());
        }
        assertEquals(3, playlist.size());
    }

    @Test
    public void loaderSavesAndLoadsThePlaylist() throws Exception
    {
        Playlist playlist = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        playlist.author = "Koyal";
        // Repeat, shuffle, index 2 and author are all set before saving, so each can be checked
        // after loading.
        new Playlist.PlaylistLoader(playlist).save(app, "saved.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "saved.json");
        Playlist loaded = loader.toPlaylist(app);
        // lastModified is a time in milliseconds; a file saved within the last minute passes.
        assertTrue(System.currentTimeMillis() - loader.lastModified < 60000);
        assertTrue(loaded.hasSameSource(playlist) && loaded.hasSameOrder(playlist));
        assertEquals("Audio303016", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals("Koyal", loaded.author);
        // Index 2 held the "Stream" track, so the restored current item is still a live stream.
        assertTrue(loaded.getCurrentItem().trackType.isLiveStream());

        // An empty file cannot be parsed; the loader reports this through hasFailed rather than
        // throwing.
        app.openFileOutput("bad.json", 0).close();
        loader.load(app, "bad.json");
        assertTrue(loader.hasFailed());
    }

    @Test
    public void onlyAPlaylistEntryIsExpandedAndItsListBecomesTracks() throws Exception
    {
        // The screen's own arrays contain no playlist entry, so they are not expandable.
        assertFalse(Playlist.isExpandable(app, R.array.Audio303016_track_types, R.array.Audio303016_track_files));
        // Parsing ignores surrounding spaces and letter case, and an unknown word such as "tape"
        // falls back to ASSET.
        assertEquals(AudioItem.TrackType.PLAYLIST, AudioItem.TrackType.parse(" PlayList "));
        assertEquals(AudioItem.TrackType.ASSET, AudioItem.TrackType.parse("tape"));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange ->
        {
            // An M3U listing two URLs, only the first with an #EXTINF title.
            byte[] body = "#EXTM3U\n#EXTINF:-1,Radio One\nhttp://127.0.0.1/one\nhttp://127.0.0.1/two\n"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            Playlist playlist = new Playlist.PlaylistExpander("Audio303041/radio", null).addTracks(
                    new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u"},
                    new String[] {"Radio"}, new String[] {"Live"}, new String[] {"playlist"}).build();
            // The single "playlist" entry is replaced by the two URLs it lists.
            assertEquals(2, playlist.size());
            // The #EXTINF title goes to the entry that follows it.
            assertEquals("Radio One", playlist.getItem(0).title);
            assertEquals("http://127.0.0.1/two", playlist.getUri(1));
            assertTrue(playlist.getItem(1).isRemote());
        }
        finally
        {
            // Stopped in finally, so a failing assertion still releases the port.
            server.stop(0);
        }
    }
}
