/*
 * Drives each screen's playlist manager as a started service and checks the broadcasts it sends
 * when expanding, saving, loading and cancelling a playlist. Each manager class is named after its
 * screen, its actions are built from the screen name, and its extras share one PlaylistManager
 * prefix. start() delivers intents through Robolectric's service controller, idles the manager's
 * own worker looper and returns the new broadcasts in a short text form. The current playlist is
 * static state on each manager class, set before a run and read after it.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Package prefix that every action and extra name is built on.
     */
    private static final String PKG = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.";
    /**
     * Prefix of every extra key, both those sent to a manager and the STATUS extra read from its
     * broadcasts.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds an intent for one screen's manager; screen "Audio303016" with action "LOAD" gives the
     * action "…koyal.Audio303016.PlaylistManager.action.LOAD". A null filename is still put as an
     * extra.
     */
    private static Intent intent(String screen, String action, String filename)
    {
        return new Intent(PKG + screen + ".PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Starts the manager with the intents as Android does, waits until its worker has handled them
     * and returns the actions (and STATUS extras) of the broadcasts it sent.
     */
    private String start(Class<?> manager, Intent... intents)
    {
        // The shadow's list grows as broadcasts are sent; its size before the run marks where this
        // run's broadcasts begin.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        int before = sent.size();
        ServiceController<?> controller = Robolectric.buildService(manager.asSubclass(Service.class)).create();
        for (int i = 0; i < intents.length; i++)
        {
            // Each intent is delivered with start id 1, 2, … in the order given, so a CANCEL
            // placed first reaches the manager before the request that follows it.
            controller.withIntent(intents[i]).startCommand(0, i + 1);
        }
        // The worker's looper is read from the mServiceLooper field by reflection, and idling it
        // runs the queued intents before the broadcasts are collected.
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        StringBuilder result = new StringBuilder();
        for (Intent broadcast : sent.subList(before, sent.size()))
        {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // The greedy pattern drops everything up to the last "broadcast.", and "=STATUS" is
            // added only when that extra is set, e.g. "PLAYLIST_NOT_LOADED=STALE".
            result.append(' ').append(broadcast.getAction().replaceAll(".*broadcast\\.", ""))
                    .append(status != null ? "=" + status : "");
        }
        return result.toString().trim();
    }

    @Test
    public void expandsTheScreensArraysAndSavesTheResult()
    {
        // The template carries only an id; the expand intent supplies the arrays that become its
        // tracks.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.id = "Audio303016/playlist_785939_504518_303016";
        Audio303016_PlaylistManager.setCurrentPlaylist(template.build());

        // With SAVE_AFTER_EXPANDING set, one intent yields two broadcasts: the expansion, then the
        // save.
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", start(Audio303016_PlaylistManager.class,
                intent("Audio303016", "EXPAND", "Audio303016_playlist.json")
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio303016_track_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio303016_track_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio303016_track_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio303016_track_types)
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        Playlist playlist = Audio303016_PlaylistManager.getCurrentPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.Audio303016_track_titles);
        // One item per title; item 1 keeps its title and is an asset, and the folder is the part
        // of the id before the slash.
        assertEquals(titles.length, playlist.size());
        assertEquals(titles[1], playlist.getItem(1).title);
        assertTrue(playlist.getItem(1).isAsset());
        assertEquals("Audio303016", playlist.folder);
        // The save wrote a non-empty file in the app's private files.
        assertTrue(app.getFileStreamPath("Audio303016_playlist.json").length() > 0);
    }

    @Test
    public void savesAndLoadsAFreshFileButNotAStaleOne() throws InterruptedException
    {
        Playlist playlist = new Playlist.PlaylistExpander("Audio303024/playlist_785939_504518_303024", null)
                .withResources(app, R.array.Audio303024_track_files, R.array.Audio303024_track_titles,
                        R.array.Audio303024_track_descriptions, R.array.Audio303024_track_types).build();
        Audio303024_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals("PLAYLIST_SAVED", start(Audio303024_PlaylistManager.class, intent("Audio303024", "SAVE", "list.json")));

        // Clearing the current playlist ensures that the playlist checked next came from the file.
        Audio303024_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", start(Audio303024_PlaylistManager.class, intent("Audio303024", "LOAD", "list.json")));
        assertTrue(Audio303024_PlaylistManager.getCurrentPlaylist().hasSameOrder(playlist));

        // Sleeping 5 ms makes the file older than the 2 ms MAX_AGE_MILLISECS given next, so the
        // load reports STALE instead of loading.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED=STALE", start(Audio303024_PlaylistManager.class,
                intent("Audio303024", "LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 2L)));
    }

    @Test
    public void cancelEndsTheLoad()
    {
        // The cancel is handled first, so the load sends only ERROR=CANCELLED_LOADING and no
        // PLAYLIST_LOADED.
        assertEquals("ERROR=CANCELLED_LOADING", start(Audio303016_PlaylistManager.class,
                intent("Audio303016", "CANCEL", null), intent("Audio303016", "LOAD", "list.json")));
        // An expand cancelled before it starts is reported once, as cancelled.
        Audio303016_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio303016/list", null).build());
        // The result is a single broadcast: the cancelled expand sends neither PLAYLIST_EXPANDED
        // nor a save.
        assertEquals("ERROR=CANCELLED_EXPANDING", start(Audio303016_PlaylistManager.class,
                intent("Audio303016", "CANCEL", null), intent("Audio303016", "EXPAND", "list.json")));
    }

    @Test
    public void everyManagerLoadsItsFileOrReportsItMissing() throws Exception
    {
        // Written once with PlaylistLoader; every manager in the loop reads this same list.json
        // from the app's files.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Audio303019/list", null).build()).save(app, "list.json");
        // A lone "{" is not a complete JSON document, so loading it gives ERROR_LOADING rather
        // than NOT_FOUND.
        try (OutputStream bad = app.openFileOutput("bad.json", Context.MODE_PRIVATE))
        {
            bad.write("{".getBytes());
        }
        // Each name must match both a "<name>_PlaylistManager" class and that screen's action
        // prefix.
        for (String screen : new String[] {"Audio303016", "Audio303019", "Audio303022", "Audio303024", "Audio303026",
                "Audio303028", "Audio303030", "Audio303034", "Audio303037", "Audio303039", "Audio303041"})
        {
            // Loaded by name, so every screen's manager goes through the same three cases: found,
            // missing and unreadable.
            Class<?> manager = Class.forName(PKG + screen + "_PlaylistManager");
            assertEquals(screen, "PLAYLIST_LOADED", start(manager, intent(screen, "LOAD", "list.json")));
            assertEquals(screen, "PLAYLIST_NOT_LOADED=NOT_FOUND", start(manager, intent(screen, "LOAD", "none.json")));
            assertEquals(screen, "PLAYLIST_NOT_LOADED=ERROR_LOADING", start(manager, intent(screen, "LOAD", "bad.json")));
        }
    }
}
