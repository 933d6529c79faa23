/*
 * Receives track info for one AudioItem and fills the activity's track-info fields from it, after
 * removing dialog 3, then shows dialog 2. The item supplies the title and description; the
 * TrackInfo supplies artist, album and year, which become empty strings when info is null.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

final class Audio303016_AlbumArtCallback implements InfoCallback {
    final Audio303016 audio;
    final AudioItem item;

    Audio303016_AlbumArtCallback(Audio303016 activity, AudioItem item) {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {

        audio.removeDialog(3);

        audio.resetTrackInfo();

        audio.trackInfoTitle = item.title;

        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        // Views are refreshed only after every field is set, and before prepareTrackInfoDialog
        // runs.
        audio.updateTrackInfoViews();

        audio.showingTrackInfo = true;

        // prepare dialog before showing it
        audio.prepareTrackInfoDialog();

        audio.showDialog(2);
    }
}
