/*
 * Runs the same user-level checks against each ringtone screen listed in screens().
 * ScreenTestSupport opens the screen from the start screen, binds it to one shared AudioService
 * and runs the services it starts. Tests take expected titles from the screen's own string arrays,
 * click rows, buttons and menu items, and let simulated time pass. They then check the service
 * state, visible views, saved preferences, started intents, dialogs and toasts. Every support
 * action settles the main looper and any started services before the test looks.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Each ringtone screen as a user drives it: opened from the start screen, its fresh start plays the first track.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneScreenTest
{
    /**
     * The name labels each run, and each entry is both a class in this package and the screen's
     * asset and resource prefix.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {
                {"Audio303016"},
                {"Audio303019"},
                {"Audio303022"},
                {"Audio303024"},
                {"Audio303026"},
                {"Audio303028"},
                {"Audio303030"},
                {"Audio303034"},
                {"Audio303037"},
                {"Audio303039"},
                {"Audio303041"},
        });
    }

    private final String screenName;
    private ScreenTestSupport<? extends Activity> s;
    private String[] titles;

    /**
     * The runner creates one instance per parameter row.
     */
    public RingtoneScreenTest(String screenName)
    {
        this.screenName = screenName;
    }

    @Before
    public void openTheScreen() throws Exception
    {
        // A new support object per test, so every test opens the screen afresh.
        s = new ScreenTestSupport<>(Class.forName(getClass().getPackage().getName() + "." + screenName)
                .asSubclass(Activity.class));
        // Expected titles come from the screen's array, so the checks hold whatever its track
        // count.
        titles = s.strings("_track_titles");
    }

    @Test
    public void listShowsTheTracksFromTheArrays()
    {
        // Every title has a row, counted as children of the list.
        assertEquals(titles.length, ((ViewGroup) s.screen.findViewById(R.id.recycler)).getChildCount());
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], ((TextView) s.row(i).findViewById(R.id.title)).getText().toString());
        }
    }

    @Test
    public void tappingATrackPlaysIt()
    {
        s.row(1).performClick();
        s.settle();
        // Two simulated seconds pass, giving "0:02"; every asset is registered as 10 000 ms long,
        // shown as "0:10".
        s.idleFor(2000);

        assertTrue(s.service.isPlaying());
        assertEquals(titles[1], s.text(R.id.track_title));
        assertEquals(View.GONE, s.screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, s.screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:02", s.text(R.id.time_current));
        assertEquals("0:10", s.text(R.id.time_total));

        // Opened afresh while the track plays, the screen leaves it playing.
        Robolectric.buildActivity(s.screen.getClass()).setup();
        s.settle();
        assertTrue(s.service.isPlaying());
        assertEquals(titles[1], s.service.getCurrentItem().title);
    }

    @Test
    public void pauseNextAndPrevious()
    {
        // The fresh start plays track 0, so this pauses the first track.
        s.click(R.id.pause);
        assertTrue(s.service.isPaused());
        assertEquals(View.VISIBLE, s.screen.findViewById(R.id.play).getVisibility());
        // The time blinks while paused, and only then.
        s.idleFor(500);
        // After half a second paused, the time is hidden, the off phase of the blink.
        assertEquals(View.INVISIBLE, s.screen.findViewById(R.id.time_current).getVisibility());

        s.click(R.id.next);
        assertTrue(s.service.isPlaying());
        // Next from track 0 moves to track 1 and resumes playing.
        assertEquals(titles[1], s.text(R.id.track_title));
        s.idleFor(500);
        // While playing, the time is still visible after the same wait.
        assertEquals(View.VISIBLE, s.screen.findViewById(R.id.time_current).getVisibility());

        s.click(R.id.prev);
        assertEquals(titles[0], s.text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatChangeTheModeItsIndicatorAndThePreference()
    {
        s.clickMenu(R.id.shuffle_mode_on);
        // assertMode checks the stored preference, the service's mode and the indicator's tint
        // together.
        assertMode("PLAYLIST_MODE", "SHUFFLE", s.service.getShuffleMode(), R.id.indicator_shuffle, true);
        // Shuffled until another track comes first: the rows show the new order, and a tap plays
        // the track its row shows.
        while (s.service.getPlaylist().getItem(0).title.equals(titles[0]))
        {
            // Picks shuffle again until the service's first item differs from the first array
            // title.
            s.clickMenu(R.id.shuffle_mode_on);
        }
        String first = ((TextView) s.row(0).findViewById(R.id.title)).getText().toString();
        // The first row shows the service's first item, so the list follows the shuffled order.
        assertEquals(s.service.getPlaylist().getItem(0).title, first);
        s.row(0).performClick();
        s.settle();
        assertEquals(first, s.text(R.id.track_title));
        // Tapping the lit indicator turns shuffle back off.
        s.click(R.id.indicator_shuffle);
        assertMode("PLAYLIST_MODE", "SEQUENTIAL", s.service.getShuffleMode(), R.id.indicator_shuffle, false);

        s.clickMenu(R.id.repeat_mode_all);
        assertMode("REPEAT_MODE", "ALL_TRACKS", s.service.getRepeatMode(), R.id.indicator_repeat, true);
        s.click(R.id.indicator_repeat);
        assertMode("REPEAT_MODE", "OFF", s.service.getRepeatMode(), R.id.indicator_repeat, false);
    }

    /** A mode that is on gives its indicator the tint of the play button; off gives it the inactive tint. */
    private void assertMode(String key, String mode, Enum<?> serviceMode, int indicator, boolean on)
    {
        // Read from the preferences file named after AudioActivity's full class name, whichever
        // screen is under test.
        SharedPreferences prefs = s.app.getSharedPreferences(
                "com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", 0);
        assertEquals(mode, prefs.getString(key, null));
        assertEquals(mode, serviceMode.name());
        // "On" means the indicator's color filter equals the play button's.
        assertEquals(on, ((ImageView) s.screen.findViewById(R.id.play)).getColorFilter()
                .equals(((ImageView) s.screen.findViewById(indicator)).getColorFilter()));
    }

    @Test
    public void shareSendsTheTracksText()
    {
        s.clickMenu(R.id.share);
        // With nothing else played, the shared text names the first track.
        assertEquals(s.app.getString(R.string.listening_to, titles[0]), sharedText());

        // A long-press shares the pressed row's track, here row 2, not the one playing.
        s.longPress(2, R.string.audio_context_menu_share);
        assertEquals(s.app.getString(R.string.listening_to, titles[2]), sharedText());
    }

    private String sharedText()
    {
        // Takes the next started activity, so each share is read once, in order.
        Intent intent = shadowOf(s.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void setAsSoundGoesThroughThePermissionStepsAndMakesTheTrackTheDefault()
    {
        // Storage is reported mounted, so the screen goes on to the permission steps.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Row i is set as type i: row 0 ringtone, row 1 notification sound, row 2 alarm sound.
        for (int i = 0; i < types.length; i++)
        {
            // Both permissions are withdrawn each round, so every type goes through every step.
            s.allowWriteSettings(false);
            shadowOf(s.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            s.longPress(i, entries[i]);

            // Confirming the first dialog opens the system's write-settings screen.
            s.confirm();
            Intent writeSettings = shadowOf(s.screen).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
            s.allowWriteSettings(true);
            // The switch is turned on before the result returns, so the screen sees it allowed.
            shadowOf(s.screen).receiveResult(writeSettings, Activity.RESULT_OK, null);

            // Only the storage permission is asked for next, and it is granted.
            assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, s.grantRequestedPermissions());

            // The default sound for type i must point to a media row whose title is track i's.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(s.app, types[i]);
            try (Cursor row = s.app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.TITLE},
                    null, null, null))
            {
                assertTrue(row.moveToFirst());
                assertEquals(titles[i], row.getString(0));
            }
        }
    }

    @Test
    public void trackInfoShowsTheAssetsTags() throws Exception
    {
        // The tags are given to the asset of row 1, the row pressed below.
        String file = s.strings("_track_files")[1];
        s.addTag(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Koyal");
        s.addTag(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        s.addTag(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        // Tasks run at once under the support, and the press settles, so the info dialog is
        // already filled.
        s.longPress(1, R.string.audio_context_menu_track_info);

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(titles[1], text(info, R.id.title_text));
        assertEquals("Koyal", text(info, R.id.artist_text));
        assertEquals("Bells", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(s.strings("_track_descriptions")[1], text(info, R.id.description_text));
    }

    /** The progress dialog restored without a track to look up (as after a recreation) closes and says so. */
    @Test
    public void trackInfoWithNoPendingTrackReportsTheFailure()
    {
        // No track was long-pressed first, so no track is waiting for its info.
        s.screen.showDialog(3);
        s.settle();

        // The dialog is gone, and a toast reports the failure.
        assertNull(shadowOf(s.screen).getDialogById(3));
        assertEquals(s.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    private static String text(Dialog dialog, int viewId)
    {
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    @Test
    public void stopAndGoToCurrentTrack()
    {
        // Stop resets the time to "0:00", clears the title and shows play again.
        s.clickMenu(R.id.stop);
        assertTrue(s.service.isStopped());
        assertEquals(View.VISIBLE, s.screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", s.text(R.id.time_current));
        assertEquals("", s.text(R.id.track_title));

        s.clickMenu(R.id.goto_current_track);
        // After a stop there is no current track, so the menu item only shows a toast.
        assertEquals(s.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
