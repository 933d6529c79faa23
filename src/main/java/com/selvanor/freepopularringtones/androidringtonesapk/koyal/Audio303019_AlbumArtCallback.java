/*
 * Callback that, once a TrackInfo lookup answers, fills the owning activity's track-info fields,
 * refreshes its labels and views, and replaces dialog 3 with dialog 2.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

final class Audio303019_AlbumArtCallback
        implements InfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings;
        // title and description come from the stored item either way.
        if (trackInfo == null)
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        } else
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackLabels();
        owner.showingTrackInfo = true;
        owner.resetTrackViews();
        owner.showDialog(2);
    }

    final Audio303019 owner;
    final AudioItem item;

    Audio303019_AlbumArtCallback(Audio303019 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }
}
