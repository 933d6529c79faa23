package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

/**
 * A runnable that shows the track info dialog of Audio303039 with only
 * the item's title and description.
 */
final class ShowTrackRunnable implements Runnable {
	final Audio303039 audio;
	final AudioItem item;
	ShowTrackRunnable(Audio303039 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		// Remove the download dialog.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// Unlike Audio303039_AlbumArtCallback, the view is refreshed after clearing but before the fields
		// are set.
		audio.updateTrackInfoView();
		audio.trackInfoTitle = item.title;
		// Only the title and description are shown; the other fields stay blank.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.populateTrackInfo();
		audio.showingTrackInfo = true;
		// Show the track info dialog.
		audio.showDialog(2);
	}
}
