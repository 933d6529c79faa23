package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.os.Environment;

/**
 * Cache settings. Caching is off in this build: no screen binds the cache service, so downloaded
 * marks are not kept and queued tracks are not downloaded.
 */
public class AudioPreferences
{
    /**
     * True keeps a track's downloaded mark while its file exists; false clears every mark.
     */
    public static boolean isCachingEnabled()
    {
        return false;
    }

    /**
     * True re-requests the download of queued tracks.
     */
    public static boolean isAutoDownloadEnabled()
    {
        return false;
    }

    /**
     * The cache lives on external storage, which must be mounted.
     */
    public static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
