package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index and repeat and shuffle modes. PlaylistExpander builds it
 * from the screens' track arrays; PlaylistLoader keeps it between runs as a JSON file in the app's
 * private files.
 */
public class Playlist
{
    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * How the screen set the list up.
     */
    public enum LoadMode
    {
        AUTOMATIC
    }

    /**
     * Why advance is called: the user asked for the next track, or the current one ended.
     */
    public enum AdvanceReason
    {
        MANUAL, TRACK_ENDED
    }

    public String id;
    public String title;
    /**
     * Assets folder of the tracks: the part of the id before '/', e.g. "Audio303016".
     */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * When the playlist was last saved (epoch ms); 0 if never.
     */
    public long lastModified;
    public boolean ignoreCache;
    // Descriptive texts the playlist managers carry over to the expanded playlist.
    public String url, author, description, trackType, source, category, iconName, language, sourceUrl;
    public String listingUrl, creator, genre, info, annotation, image, format, target, tag, publish;
    public String user, date, version;
    /**
     * JSON keys of those texts, in the order of getTexts and setTexts.
     */
    private static final String[] TEXT_KEYS = {"url", "author", "description", "trackType", "source", "category",
            "iconName", "language", "sourceUrl", "listingUrl", "creator", "genre", "info", "annotation", "image",
            "format", "target", "tag", "publish", "user", "date", "version"};

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    Playlist(String id, String title)
    {
        this.id = id;
        this.title = title;
        folder = id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : null;
    }

    /**
     * True when an entry of the arrays is a playlist to fetch and expand into tracks at run time.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId)
    {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the screens before they compare their list with the service's; a playlist keeps
     * no state that needs checking, so there is nothing to do.
     */
    public static void checkState()
    {
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index)
    {
        return index == currentIndex;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).matches(item))
            {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (uri != null && uri.equals(items.get(i).uri))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. A track that ended is repeated with ONE_TRACK; past the last track
     * the list wraps with ALL_TRACKS and otherwise stays put. Returns false when there is no next
     * track.
     */
    public boolean advance(AdvanceReason reason)
    {
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
        {
            return true;
        }
        if (currentIndex + 1 < items.size())
        {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && items.size() > 0)
        {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track; before the first one it wraps to the last with ALL_TRACKS and
     * otherwise stays on the first. Returns false when the list is empty.
     */
    public boolean previous()
    {
        if (currentIndex > 0)
        {
            currentIndex--;
        }
        else if (items.size() > 0)
        {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        return isValidIndex(currentIndex);
    }

    /**
     * Puts the tracks in a random order; the current track stays the current one.
     */
    public void shuffle()
    {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null)
        {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * True when the other playlist comes from the same source (the same id).
     */
    public boolean hasSameSource(Playlist other)
    {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True only for this very playlist object.
     */
    public boolean isEqualTo(Object other)
    {
        return this == other;
    }

    /**
     * True when the other playlist holds the same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other)
    {
        if (other == this)
        {
            return true;
        }
        if (other == null || other.size() != size())
        {
            return false;
        }
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).matches(other.items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    private JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        json.put("ignoreCache", ignoreCache);
        String[] texts = getTexts();
        for (int i = 0; i < texts.length; i++)
        {
            json.put(TEXT_KEYS[i], texts[i]);
        }
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items)
        {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("type", item.trackType.name());
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            tracks.put(track);
        }
        json.put("tracks", tracks);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException
    {
        Playlist playlist = new Playlist(json.getString("id"), json.optString("title", null));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.currentIndex = json.optInt("currentIndex", -1);
        playlist.lastModified = json.getLong("lastModified");
        playlist.ignoreCache = json.optBoolean("ignoreCache");
        String[] texts = new String[TEXT_KEYS.length];
        for (int i = 0; i < texts.length; i++)
        {
            texts[i] = json.optString(TEXT_KEYS[i], null);
        }
        playlist.setTexts(texts);
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++)
        {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                    track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            playlist.items.add(item);
        }
        return playlist;
    }

    private String[] getTexts()
    {
        return new String[] {url, author, description, trackType, source, category, iconName, language, sourceUrl,
                listingUrl, creator, genre, info, annotation, image, format, target, tag, publish, user, date, version};
    }

    private void setTexts(String[] texts)
    {
        url = texts[0];
        author = texts[1];
        description = texts[2];
        trackType = texts[3];
        source = texts[4];
        category = texts[5];
        iconName = texts[6];
        language = texts[7];
        sourceUrl = texts[8];
        listingUrl = texts[9];
        creator = texts[10];
        genre = texts[11];
        info = texts[12];
        annotation = texts[13];
        image = texts[14];
        format = texts[15];
        target = texts[16];
        tag = texts[17];
        publish = texts[18];
        user = texts[19];
        date = texts[20];
        version = texts[21];
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types. An
     * entry of type playlist is an M3U list at a URL whose entries become tracks; the build can
     * be cancelled from another thread.
     */
    public static class PlaylistExpander
    {
        public String id;
        public String title;
        /**
         * Set by the screens with activityClassName; nothing reads either, so build() leaves both out.
         */
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public long lastModified;
        public boolean ignoreCache;
        public String url, author, description, trackType, source, category, iconName, language, sourceUrl;
        public String listingUrl, creator, genre, info, annotation, image, format, target, tag, publish;
        public String user, date, version;

        private String[] files = new String[0];
        private String[] titles = files;
        private String[] descriptions = files;
        private String[] types = files;
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context)
        {
        }

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId)
        {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Index i of the four arrays describes track i.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * Returns null when cancelled or when a playlist entry cannot be read.
         */
        public Playlist build()
        {
            synchronized (this)
            {
                if (state == PlaylistLoader.LoaderState.CANCELLED)
                {
                    return null;
                }
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            Playlist playlist = new Playlist(id, title);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.lastModified = lastModified;
            playlist.ignoreCache = ignoreCache;
            playlist.setTexts(new String[] {url, author, description, trackType, source, category, iconName, language,
                    sourceUrl, listingUrl, creator, genre, info, annotation, image, format, target, tag, publish, user,
                    date, version});
            try
            {
                for (int i = 0; i < files.length && state != PlaylistLoader.LoaderState.CANCELLED; i++)
                {
                    String itemTitle = i < titles.length ? titles[i] : null;
                    String itemDescription = i < descriptions.length ? descriptions[i] : null;
                    AudioItem.TrackType itemType = AudioItem.TrackType.parse(i < types.length ? types[i] : null);
                    if (itemType == AudioItem.TrackType.PLAYLIST)
                    {
                        addListedTracks(playlist, files[i], itemDescription);
                    }
                    else
                    {
                        playlist.items.add(new AudioItem(files[i], itemTitle, itemDescription, itemType));
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                state = PlaylistLoader.LoaderState.FAILED;
                return null;
            }
            if (state == PlaylistLoader.LoaderState.CANCELLED)
            {
                return null;
            }
            state = PlaylistLoader.LoaderState.FINISHED;
            return playlist;
        }

        /**
         * Adds the entries of the M3U list at the URL as url tracks, titled by their #EXTINF lines.
         */
        private void addListedTracks(Playlist playlist, String listUrl, String itemDescription) throws IOException
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(listUrl).openStream(),
                    StandardCharsets.UTF_8));
            try
            {
                String itemTitle = null;
                String line;
                while ((line = reader.readLine()) != null && state != PlaylistLoader.LoaderState.CANCELLED)
                {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:"))
                    {
                        itemTitle = line.indexOf(',') > 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
                    }
                    else if (line.length() > 0 && !line.startsWith("#"))
                    {
                        playlist.items.add(new AudioItem(line, itemTitle, itemDescription, AudioItem.TrackType.URL));
                        itemTitle = null;
                    }
                }
            }
            finally
            {
                reader.close();
            }
        }

        public synchronized void cancel()
        {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending()
        {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Reads a playlist from, or saves one to, a JSON file in the app's private files.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Set to CANCELLED from the main thread to stop a load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was saved (epoch ms), as read by load or written by save.
         */
        public long lastModified;
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads and parses the file; FileNotFoundException when there is none. Unreadable content
         * leaves the loader failed, and a loader cancelled before it starts reads nothing.
         */
        public void load(Context context, String filename) throws IOException
        {
            if (state == LoaderState.CANCELLED)
            {
                return;
            }
            state = LoaderState.RUNNING;
            playlist = null;
            InputStream in = context.openFileInput(filename);
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0 && state != LoaderState.CANCELLED)
                {
                    bytes.write(buffer, 0, count);
                }
                if (state != LoaderState.CANCELLED)
                {
                    playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                    lastModified = playlist.lastModified;
                }
            }
            catch (JSONException | IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            finally
            {
                in.close();
                if (state == LoaderState.RUNNING)
                {
                    state = playlist != null ? LoaderState.FINISHED : LoaderState.FAILED;
                }
            }
        }

        /**
         * The playlist read by load.
         */
        public Playlist toPlaylist(Context context)
        {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException
        {
            state = LoaderState.RUNNING;
            lastModified = System.currentTimeMillis();
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try
            {
                out.write(playlist.toJson().put("lastModified", lastModified).toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.FINISHED;
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
            finally
            {
                out.close();
                if (state == LoaderState.RUNNING)
                {
                    state = LoaderState.FAILED;
                }
            }
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }
    }
}
