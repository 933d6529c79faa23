/*
 * Holds per-uri cache entries (state, downloaded flag, priority, file path) and moves them to the
 * private cache file through writeTo and readFrom, and across intents through writeToParcel and
 * CREATOR. Lookups on an unknown uri return defaults (NONE, false, "") without adding an entry.
 * Only the setters add entries, through getOrCreate. setStatus calls the listener while the map's
 * lock is still held.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.selvanor.freepopularringtones.androidringtonesapk.koyal.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: a map from uri to CacheItem. Its methods are synchronized, because the screens'
 * tasks call them on worker threads and the service's receivers on the main thread. The setters
 * create a missing entry. The status listener is kept in memory only; it is neither parcelled nor
 * saved.
 */
public class AudioCacheMap implements CacheCallback, Parcelable
{
    /**
     * This shared instance starts with no entries.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Written as the first int of the cache file. readFrom rejects any other value with an
     * IOException, which AudioCacheLoader turns into an ERROR broadcast.
     */
    private static final int FILE_VERSION = 1;

    private final Map<String, CacheItem> items = new HashMap<>();
    private StatusListener statusListener;

    /**
     * Not synchronized itself, so callers hold the lock. readFrom and CREATOR call it without the
     * lock, but only on a map they have just created.
     */
    private CacheItem getOrCreate(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized boolean contains(String uri)
    {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri)
    {
        CacheItem item = items.get(uri);
        // An entry that exists but is not marked downloaded still gives false.
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheState getStatus(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheState.NONE;
    }

    /**
     * Returns a copy, so a caller on another thread reads a consistent entry.
     */
    @Override
    public synchronized CacheItem getItem(String uri)
    {
        // A copy is returned even for an unknown uri, holding CacheItem.empty's values. Changes to
        // the copy never reach the map.
        CacheItem copy = CacheItem.empty();
        CacheItem item = items.get(uri);
        if (item != null)
        {
            copy.state = item.state;
            copy.downloaded = item.downloaded;
            copy.priority = item.priority;
            copy.path = item.path;
        }
        return copy;
    }

    @Override
    public synchronized String getPath(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    @Override
    public synchronized String getFileName(String uri)
    {
        CacheItem item = items.get(uri);
        // For example, the path ".../audio_cache/1_tone.mp3" gives "1_tone.mp3".
        return item != null && item.path.length() > 0 ? new File(item.path).getName() : "";
    }

    /**
     * The app's own folder on external storage (the service downloads only while it is mounted);
     * the map has no Context to ask for it.
     */
    @Override
    public String getCacheDirPath()
    {
        // Not synchronized, because it reads no map state.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.selvanor.freepopularringtones.androidringtonesapk.koyal/files/audio_cache").getAbsolutePath();
    }

    /**
     * Named after the uri's last segment; a number is put in front while that name is taken by a
     * file or by another entry.
     */
    @Override
    public synchronized String allocatePath(String uri)
    {
        // For example, "song 1.mp3" becomes "song_1.mp3". If that name is taken, the loop tries
        // "1_song_1.mp3", then "2_song_1.mp3", and so on.
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "audio";
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(getCacheDirPath(), name);
        // No entry is created here, so two calls made before setPath stores the first result can
        // return the same path.
        for (int i = 1; file.exists() || isPathUsed(file.getAbsolutePath()); i++)
            file = new File(getCacheDirPath(), i + "_" + name);
        return file.getAbsolutePath();
    }

    private boolean isPathUsed(String path)
    {
        // Entries whose path is null never match, since equals(null) is false.
        for (CacheItem item : items.values())
        {
            if (path.equals(item.path))
                return true;
        }
        return false;
    }

    @Override
    public synchronized void setStatusListener(StatusListener listener)
    {
        // Passing null stops notifications.
        statusListener = listener;
    }

    @Override
    public synchronized void setPriority(String uri, int priority)
    {
        getOrCreate(uri).priority = priority;
    }

    @Override
    public synchronized void setStatusWithPriority(String uri, int priority, CacheState state)
    {
        // The priority is stored before setStatus runs, so the listener already sees the new
        // priority. The nested synchronized call reuses the lock this thread already holds.
        getOrCreate(uri).priority = priority;
        setStatus(uri, state);
    }

    @Override
    public synchronized void setStatus(String uri, CacheState state)
    {
        getOrCreate(uri).state = state;
        // The listener runs on the calling thread with the map locked.
        if (statusListener != null)
            statusListener.onStatusChanged(uri, state);
    }

    @Override
    public synchronized void setPath(String uri, String path)
    {
        getOrCreate(uri).path = path;
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean downloaded)
    {
        getOrCreate(uri).downloaded = downloaded;
    }

    /**
     * The cache file: a version, the entry count, then per entry uri, path, state name,
     * downloaded and priority (the order writeToParcel uses).
     */
    synchronized void writeTo(DataOutputStream out) throws IOException
    {
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        // HashMap order, so the order of records in the file can change between saves. readFrom
        // does not depend on it.
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            // writeUTF throws UTFDataFormatException, an IOException, for a string longer than
            // 65535 encoded bytes.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.priority);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException
    {
        if (in.readInt() != FILE_VERSION)
            throw new IOException("Unknown cache file version");
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less gives an empty map.
        for (int count = in.readInt(); count > 0; count--)
        {
            // If a uri appears twice, the later record overwrites the earlier one's fields.
            CacheItem item = map.getOrCreate(in.readUTF());
            item.path = in.readUTF();
            // An unknown state name throws IllegalArgumentException, which AudioCacheLoader also
            // catches.
            item.state = CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.priority = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags)
    {
        // The field order must match createFromParcel exactly. The status listener is not written.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeString(item.state.name());
            // The flag is sent as 1 or 0, and createFromParcel reads any nonzero value as true.
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeInt(item.priority);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel source)
        {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = source.readInt(); count > 0; count--)
            {
                // As in readFrom, a repeated uri overwrites the earlier entry's fields.
                CacheItem item = map.getOrCreate(source.readString());
                item.path = source.readString();
                item.state = CacheState.valueOf(source.readString());
                item.downloaded = source.readInt() != 0;
                item.priority = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
