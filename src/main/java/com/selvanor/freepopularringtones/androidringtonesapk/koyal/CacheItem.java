package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

/**
 * One entry of the audio cache: its state, whether its file is downloaded, its stored position and
 * the absolute path of its file. The screens read the fields directly.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public int priority;
    public String path = "";

    /**
     * The neutral item returned for a uri that has no entry: NONE, not downloaded, no path.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
