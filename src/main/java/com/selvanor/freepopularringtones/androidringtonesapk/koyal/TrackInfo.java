package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track; a missing tag is "", never null.
 */
final class TrackInfo
{
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year)
    {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    /**
     * Reads artist, album and year from a retriever whose data source is set; null when the track
     * has none of them.
     */
    static TrackInfo read(MediaMetadataRetriever retriever)
    {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (artist == null && album == null && year == null)
        {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }
}
