/*
 * When track info arrives, swaps dialog 3 for dialog 2 after filling the outer activity's
 * track-info fields from the item and the info, then hides the progress indicator.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

/**
 * when track info is available
 */

final class Audio303030_AlbumArtCallback implements InfoCallback
{
    final Audio303030 outer;
    final AudioItem item;

    Audio303030_AlbumArtCallback(Audio303030 activity, AudioItem item)
    {
    	super();
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // The dialog is removed and clearTrackInfo runs before any info field is touched.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoDescription = item.description;
        // A null info still shows the dialog, with empty artist, album and year; the Shoutcast
        // field is always cleared.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoTitle = item.title;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.hideTrackInfoProgress();
        outer.showDialog(2);
    }
}
