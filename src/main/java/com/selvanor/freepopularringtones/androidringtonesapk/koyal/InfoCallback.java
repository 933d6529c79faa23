package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

/**
 * Receives the tags read by AssetMetadataTask or FileMetadataTask, on the main thread.
 */
interface InfoCallback
{
    /** info is null when the track has no tags or cannot be read. */
    void onTrackInfo(TrackInfo info);
}
