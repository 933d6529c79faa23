package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: its location (an asset name relative to the playlist's folder, or a
 * URL), its texts and its track type. Parcelable, so it travels in saved state and intents.
 */
public class AudioItem implements Parcelable
{
    /**
     * Track type, parsed from the screens' _track_types arrays: asset, url, stream or playlist.
     */
    public enum TrackType
    {
        ASSET, URL, STREAM, PLAYLIST;

        /**
         * Case-insensitive; a blank or unknown name gives ASSET, so a type is never null.
         */
        public static TrackType parse(String name)
        {
            if (name != null)
            {
                for (TrackType trackType : values())
                {
                    if (trackType.name().equals(name.trim().toUpperCase(Locale.ROOT)))
                    {
                        return trackType;
                    }
                }
            }
            return ASSET;
        }

        public boolean isLiveStream()
        {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType != null ? trackType : TrackType.ASSET;
    }

    /**
     * A stand-in that matches no item, not even another empty one.
     */
    public static AudioItem empty()
    {
        return new AudioItem(null, "", "", TrackType.ASSET);
    }

    public static boolean areSame(AudioItem item1, AudioItem item2)
    {
        return item1 != null && item1.matches(item2);
    }

    public boolean isAsset()
    {
        return trackType == TrackType.ASSET;
    }

    /**
     * True when the uri is a network (http or https) URL.
     */
    public boolean isRemote()
    {
        String lower = uri != null ? uri.toLowerCase(Locale.ROOT) : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean matches(AudioItem other)
    {
        return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description) && trackType == other.trackType;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
