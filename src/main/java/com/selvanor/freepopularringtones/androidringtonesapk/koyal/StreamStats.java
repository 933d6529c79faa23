package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

/**
 * The numbers of a live stream's stats page (a server's 7.html:
 * CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE).
 */
final class StreamStats
{
    private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 when the stream is up, 0 when it is down. */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbps. */
    final int bitrate;
    private final String songTitle;

    StreamStats(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The stream's current song, or "" when it has none; never null. */
    String getSongTitle()
    {
        return songTitle;
    }

    /** The one "no stats" value; callers compare it by identity. */
    static StreamStats empty()
    {
        return EMPTY;
    }
}
