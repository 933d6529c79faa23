package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file named by FILENAME into an AudioCacheMap and broadcasts LOADED with
 * FILENAME and the map as AUDIO_CACHE; a missing file (first run) loads as an empty map. A file
 * that cannot be read gives ERROR with FILENAME.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FILENAME");
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0)
        {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename))))
            {
                map = AudioCacheMap.readFrom(in);
            }
            catch (FileNotFoundException e)
            {
                map = new AudioCacheMap();
            }
            catch (IOException | IllegalArgumentException e)
            {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.AudioCacheLoader.broadcast." + (map != null ? "LOADED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FILENAME", filename);
        if (map != null)
            broadcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUDIO_CACHE", map);
        sendBroadcast(broadcast);
    }
}
