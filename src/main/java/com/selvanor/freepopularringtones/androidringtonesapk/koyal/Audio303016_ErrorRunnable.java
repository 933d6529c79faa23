/*
 * Shows dialog 2 for one AudioItem with only its title and description, after removing dialog 3.
 * Artist, album, year and shoutcast are cleared to empty strings.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

final class Audio303016_ErrorRunnable implements Runnable {
    final Audio303016   audio;
           final AudioItem item;

    Audio303016_ErrorRunnable(Audio303016 activity, AudioItem item) {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void run() {

        audio.removeDialog(3);

        audio.resetTrackInfo();

        // prepare dialog before showing it
        audio.prepareTrackInfoDialog();

        // Here the fields are set after prepareTrackInfoDialog, and updateTrackInfoViews below
        // pushes them into the views.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        audio.updateTrackInfoViews();

        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
}
