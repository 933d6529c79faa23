/*
 * Runnable that removes dialog 3 and opens dialog 2 for an item with no looked-up details: it
 * fills the owner's track-info fields with only the item's title and description, sets the rest to
 * empty strings, refreshes the labels and marks track info as showing.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

final class Audio303022_ErrorRunnable
        implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.resetTrackViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackLabels();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio303022 owner;
    final AudioItem item;

    Audio303022_ErrorRunnable(Audio303022 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }
}
