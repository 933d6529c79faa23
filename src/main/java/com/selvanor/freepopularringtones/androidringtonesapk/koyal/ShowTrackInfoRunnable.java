/*
 * A Runnable that shows dialog 2 for an item using only its title and description, with artist,
 * album, year and shoutcast fields blank. Unlike ShowTrackInfoCallback, it sends the main-screen
 * request before filling the fields.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

final class ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio303028 owner;

	ShowTrackInfoRunnable(Audio303028 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopProgressTask();
		owner.sendMainScreenTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.finalSetTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
