/*
 * Runs SetRingtoneService under Robolectric and judges it only by its effects. setAs starts the
 * service with an item, the asset folder and a ringtone type, then returns the short action of the
 * newest broadcast. The success test checks each of the three ringtone types against the system
 * setting, the asset bytes and the media store flag column. The failure test checks that an
 * unreadable asset yields an error broadcast and leaves the alarm setting unset.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Prefix shared by the service's extra keys and broadcast actions; the trailing dot gives keys
     * such as SetRingtoneService.AUDIO_ITEM, and setAs strips it so tests compare bare names like
     * RINGTONE_SET.
     */
    private static final String PKG = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Starts the service as a screen does and returns the action of the broadcast it sent.
     */
    private String setAs(AudioItem item, int type)
    {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PKG + "AUDIO_ITEM", item);
        intent.putExtra(PKG + "AUDIO_FOLDER", "Audio303016");
        intent.putExtra(PKG + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly, so the work finishes on the test thread before the
        // broadcasts are read; create() alone would not run it.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Broadcasts from earlier calls in the same test stay in the list, so the newest entry
        // belongs to this call.
        return sent.get(sent.size() - 1).getAction().replace(PKG, "");
    }

    private static byte[] read(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies in 8 KB chunks until read returns -1, then closes the stream so callers need not.
        for (int count; (count = in.read(buffer)) != -1; )
            out.write(buffer, 0, count);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void makesTheTrackTheDefaultOfEachType() throws IOException
    {
        AudioItem item = new AudioItem("tone_b.wav", "Soft Bell", null, AudioItem.TrackType.ASSET);
        byte[] tone = read(app.getAssets().open("Audio303016/tone_b.wav"));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // The three arrays are parallel: index i pairs a ringtone type with its settings key and
        // its media store flag column.
        for (int i = 0; i < types.length; i++)
        {
            assertEquals("RINGTONE_SET", setAs(item, types[i]));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertEquals(uri.toString(), Settings.System.getString(app.getContentResolver(), settings[i]));
            assertArrayEquals(tone, read(app.getContentResolver().openInputStream(uri)));
            Cursor cursor = app.getContentResolver().query(uri, new String[] {flags[i]}, null, null, null);
            // moveToFirst is false when the URI matches no row, so a missing row fails here as
            // well as a flag other than 1.
            assertTrue(cursor.moveToFirst() && cursor.getInt(0) == 1);
            cursor.close();
        }
    }

    @Test
    public void anItemItCannotReadIsReportedAsError()
    {
        AudioItem item = new AudioItem("missing.wav", "Missing", null, AudioItem.TrackType.ASSET);
        assertEquals("ERROR", setAs(item, RingtoneManager.TYPE_ALARM));
        // Robolectric starts each test with fresh settings, so null means the failed call wrote
        // nothing.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }
}
