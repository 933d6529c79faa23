package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

/**
 * when track info is available
 */

final class Audio303030$17 implements InfoCallback
{
    final Audio303030 outer;
    final AudioItem item;

    Audio303030$17(Audio303030 audio303030, AudioItem audioitem0)
    {
    	super();
        outer = audio303030;
        item = audioitem0;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The dialog is removed and access$5100 runs before any info field is touched.
        outer.removeDialog(3);
        Audio303030.access$5100(outer);
        outer.infoLocation = item.location;
        // Missing track info leaves artist, album and year as empty strings rather than null.
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoTitle = item.title;
        Audio303030.access$4900(outer);
        // The flag is set only after every info field is filled, and showDialog(2) comes last.
        outer.trackInfoReady = true;
        Audio303030.access$5300(outer);
        outer.showDialog(2);
    }
}
