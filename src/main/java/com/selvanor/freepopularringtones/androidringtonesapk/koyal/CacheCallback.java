package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import com.selvanor.freepopularringtones.androidringtonesapk.koyal.CacheItem.CacheState;

/**
 * The cache map's API, shared by AudioCacheMap and AudioCacheService. Entries are keyed by uri.
 */
public interface CacheCallback
{
    interface StatusListener
    {
        void onStatusChanged(String uri, CacheState state);
    }

    boolean contains(String uri);

    /**
     * True when the uri has an entry that is marked downloaded.
     */
    boolean isCached(String uri);

    CacheState getStatus(String uri);

    CacheItem getItem(String uri);

    String getPath(String uri);

    String getFileName(String uri);

    /**
     * Absolute path of the directory downloads go to.
     */
    String getCacheDirPath();

    /**
     * A new path in the cache directory, not used by any file, for the file downloaded from uri.
     */
    String allocatePath(String uri);

    void setStatusListener(StatusListener listener);

    void setPriority(String uri, int priority);

    void setStatusWithPriority(String uri, int priority, CacheState state);

    void setStatus(String uri, CacheState state);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);
}
