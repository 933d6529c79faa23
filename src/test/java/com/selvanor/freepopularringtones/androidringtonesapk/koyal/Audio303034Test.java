package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

/**
 * Audio303034 as a user reaches it: the start screen opens it, it binds the playback service and plays
 * its first track; each test then does one of the screen's jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio303034Test
{
    private Application app;
    private AudioService service;
    private Audio303034 screen;

    @Before
    public void openFromStartScreen() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Host: the shadow player plays each asset for 10 s.
        for (String file : app.getResources().getStringArray(R.array.Audio303034_track_files))
        {
            try (AssetFileDescriptor afd = app.getAssets().openFd("Audio303034/" + file))
            {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(10000, 0));
            }
        }
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView screens = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(screens).performItemClick(Arrays.asList(app.getResources().getStringArray(R.array.start_screen_classes))
                .indexOf(Audio303034.class.getName()));
        screen = Robolectric.buildActivity(Audio303034.class, shadowOf(main).getNextStartedActivity()).setup().get();
        deliver();
    }

    @Test
    public void listShowsTheTracksOfItsArrays()
    {
        String[] titles = app.getResources().getStringArray(R.array.Audio303034_track_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.Audio303034_track_descriptions);
        assertEquals(titles.length, list().getChildCount());
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], text(list().getChildAt(i), R.id.title));
            assertEquals(descriptions[i], text(list().getChildAt(i), R.id.description));
        }
    }

    @Test
    public void tappingATrackPlaysIt()
    {
        list().getChildAt(1).performClick();
        deliver();
        assertEquals("Game Buzzer", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        idle(2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndNextAndPreviousChangeTrack()
    {
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        idle(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.next);
        assertEquals("Game Buzzer", text(R.id.track_title));
        idle(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.prev);
        assertEquals("Door Buzzer", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicators()
    {
        SharedPreferences preferences =
                app.getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioActivity", 0);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("SEQUENTIAL", preferences.getString("PLAYLIST_MODE", null));
        assertNotEquals(tint(R.id.play), tint(R.id.indicator_shuffle));

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));
        assertEquals(tint(R.id.play), tint(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals("OFF", preferences.getString("REPEAT_MODE", null));
        assertNotEquals(tint(R.id.play), tint(R.id.indicator_repeat));
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrackText()
    {
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Door Buzzer"), sent.getStringExtra(Intent.EXTRA_TEXT));
        longPressMenu(2, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, "Low Buzzer"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        longPressMenu(0, R.string.audio_context_menu_ringtone);
        // The system write-settings screen first, after the app's prompt.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        deliver();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Then the storage permission.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        deliver();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // Both granted now: the other two go straight through.
        longPressMenu(1, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        longPressMenu(2, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void trackInfoShowsTheAssetsTags() throws Exception
    {
        // Host: the tags the retriever finds in the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = app.getAssets().openFd("Audio303034/tone_b.wav"))
        {
            DataSource tone = DataSource.toDataSource("asset@" + afd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Koyal");
            ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        longPressMenu(1, R.string.audio_context_menu_track_info);
        View info = shadowOf(screen).getDialogById(2).findViewById(R.id.scrollview);
        assertEquals("Game Buzzer", text(info, R.id.title_text));
        assertEquals("Koyal", text(info, R.id.artist_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A quiz game buzzer", text(info, R.id.description_text));
    }

    @Test
    public void stopAndGoToCurrentTrack()
    {
        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    private RecyclerView list()
    {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(int id)
    {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private Object tint(int id)
    {
        return ((ImageView) screen.findViewById(id)).getColorFilter();
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        deliver();
    }

    private void longPressMenu(int row, int entry)
    {
        list().getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++)
        {
            if (screen.getString(entry).equals(((MenuItem) entries.getItem(i)).getTitle().toString()))
            {
                shadowOf(menu).clickOnItem(i);
            }
        }
        deliver();
    }

    private void setWriteSettings(int mode)
    {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private void idle(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Hands each service intent the app started to its service, as Android would, and runs what follows.
     */
    private void deliver()
    {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
            {
                service.onStartCommand(intent, 0, 1);
            }
            else if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()))
            {
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
