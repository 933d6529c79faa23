/*
 * Callback that fills the player's track-info fields from the item's title and description plus
 * the artist, album and year from the result. A null result blanks those three fields. Unlike
 * ShowTrackInfoTask, it refreshes the dialog after the fields are set, then removes dialog 3 and
 * opens dialog 2.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

final class TrackInfoCallback implements InfoCallback {

    final Audio303026 player;
    final AudioItem item;

    TrackInfoCallback(Audio303026 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo data) {
    	player.removeDialog(3);
        player.clearTrackInfo();
        player.trackInfoTitle = item.title;
        if (data != null) {
            player.trackInfoArtist = data.artist;
            player.trackInfoAlbum = data.album;
            player.trackInfoYear = data.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.fillTrackInfoFields();
        player.showingTrackInfo = true;
        player.refreshTrackInfoDialog();
        player.showDialog(2);
    }
}
