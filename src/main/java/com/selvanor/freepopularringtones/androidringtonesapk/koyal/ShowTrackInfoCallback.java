/*
 * An InfoCallback that, once track info arrives, removes dialog 3, stops the owner's progress
 * task, fills the owner's track-info fields from the item and the info, and shows dialog 2.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

final class ShowTrackInfoCallback implements InfoCallback {
	final AudioItem item;
	final Audio303028 owner;

	ShowTrackInfoCallback(Audio303028 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.stopProgressTask();
		owner.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year set to empty strings.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.finalSetTrackInfo();
		// Set before showDialog, so the flag is already true when the dialog opens.
		owner.showingTrackInfo = true;
		owner.sendMainScreenTrackInfoRequest();
		owner.showDialog(2);
	}
}
