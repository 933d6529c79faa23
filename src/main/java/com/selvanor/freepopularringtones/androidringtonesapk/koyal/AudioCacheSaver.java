/*
 * Saves a cache map to a file on the IntentService worker thread, one intent at a time, then
 * always sends one broadcast whose action ends in the outcome.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in the AUDIO_CACHE extra to the app-private file named by FILENAME and
 * broadcasts SAVED, or ERROR, with that FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUDIO_CACHE");
        // Defaults to ERROR, so a missing or empty filename, a missing map or a failed write all
        // report ERROR.
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && map != null)
        {
            // MODE_PRIVATE replaces any existing file of that name.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE))))
            {
                map.writeTo(out);
                result = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // For example, success gives the action ending in "broadcast.SAVED".
        Intent broadcast = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoed so receivers can match the save they requested; it may be null.
        broadcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
