/*
 * Runnable that shows the track-info dialog for one item using only its title and description: it
 * removes dialog 3, clears and refreshes the player's fields, blanks artist, album, year and
 * shoutcast, then fills the fields and opens dialog 2.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

final class ShowTrackInfoTask implements Runnable {

    final Audio303026 player;
    final AudioItem item;

    ShowTrackInfoTask(Audio303026 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.clearTrackInfo();
        player.refreshTrackInfoDialog();
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.fillTrackInfoFields();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
